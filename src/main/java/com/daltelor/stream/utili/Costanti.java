/*
 * Shared constants: profile type codes, notification type codes and fixed string keys.
 */
package com.daltelor.stream.utili;

public class Costanti {

	public final static String FB_APP_ID = "YOUR_FB_APP_ID";
	
	/**
	 * Codici relativi alla tipologia di profilo 
	 */
	public static final int PROFILE_TYPE_UNKNOW = 0;
	public static final int PROFILE_TYPE_USER = 1;
	public static final int PROFILE_TYPE_PAGE = 2;
	public static final int PROFILE_TYPE_GROUP = 3;
	public static final int PROFILE_TYPE_EVENT = 4;

	//TYPES
	public static final int NOTIF_TYPE_FRIEND_REQ = -1;
	/**
	 * Only general notifications take zero; friend requests and permission errors use distinct
	 * negative codes.
	 */
	public static final int NOTIF_TYPE_GENERAL_NOTIF = 0;
	public static final int NOTIF_TYPE_PERM_ERR = -2;
	
	public final static String FB_PERMISSION = "permission";
	/**
	 * A value must be read back with the same key constant it was stored under.
	 */
	public final static String SESSION_KEY = "facebook-session";
	public final static String ACC_TOK = "access_token";
	public final static String MY_ID = "myid";
	public final static String MY_NAME = "myname";
}
