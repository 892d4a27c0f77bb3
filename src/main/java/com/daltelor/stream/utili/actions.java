/*
 * String constants naming intent actions; callers build an Intent from one, as the tests here do
 * with SHOW_CHECKIN for Checkin, and with SHOW_EVENTS plus id, name and type extras for Eventi.
 */
package com.daltelor.stream.utili;

/**
 * Intent actions that start the app's components; each one matches an intent filter in the
 * manifest.
 */
public class actions {
	/**
	 * Shared prefix, so each action is the package name, a dot and the constant's own name; for
	 * example, SHOW_HOME is com.daltelor.stream.SHOW_HOME. Changing the prefix changes every value
	 * the manifest's filters must match.
	 */
	private static final String P = "com.daltelor.stream.";

	public static final String SHOW_HOME = P + "SHOW_HOME";
	public static final String SHOW_PROFILE = P + "SHOW_PROFILE";
	public static final String SHOW_FRIENDS = P + "SHOW_FRIENDS";
	public static final String PICK_FRIEND = P + "PICK_FRIEND";
	public static final String PICK_FRIENDS = P + "PICK_FRIENDS";
	public static final String SHOW_CERCA = P + "SHOW_CERCA";
	public static final String SHOW_GROUPS = P + "SHOW_GROUPS";
	public static final String SHOW_LIKES = P + "SHOW_LIKES";
	/**
	 * Singular and plural pairs such as SHOW_EVENT and SHOW_EVENTS are separate actions with
	 * separate values, so they must not be swapped.
	 */
	public static final String SHOW_EVENT = P + "SHOW_EVENT";
	public static final String SHOW_EVENTS = P + "SHOW_EVENTS";
	public static final String SHOW_NOTE = P + "SHOW_NOTE";
	public static final String SHOW_NOTES = P + "SHOW_NOTES";
	public static final String SHOW_MESSAGE = P + "SHOW_MESSAGE";
	public static final String SHOW_MESSAGES = P + "SHOW_MESSAGES";
	public static final String SHOW_ALBUM = P + "SHOW_ALBUM";
	public static final String SHOW_FOTO = P + "SHOW_FOTO";
	public static final String SHOW_VIDEO = P + "SHOW_VIDEO";
	public static final String SHOW_POST = P + "SHOW_POST";
	public static final String SHOW_NOTIFICATIONS = P + "SHOW_NOTIFICATIONS";
	public static final String SHOW_CHECKIN = P + "SHOW_CHECKIN";
	public static final String SHOW_CHECKINS = P + "SHOW_CHECKINS";
	public static final String SHOW_PUBBL_MESS = P + "SHOW_PUBBL_MESS";
	public static final String SHOW_SEND_XMPPMSG = P + "SHOW_SEND_XMPPMSG";
	public static final String SHOW_LOGIN = P + "SHOW_LOGIN";
	public static final String SHOW_PREFERENZE = P + "SHOW_PREFERENZE";
	public static final String BACKSERVICE = P + "BACKSERVICE";
}
