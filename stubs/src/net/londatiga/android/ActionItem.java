/*
 * Stand-in for the quick action library's menu entry (stubs/, see README).
 */
package net.londatiga.android;

public class ActionItem {
	final int actionId;
	final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
