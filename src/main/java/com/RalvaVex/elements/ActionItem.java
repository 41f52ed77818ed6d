/*
 * A fixed pair of id and title that QuickAction.addActionItem reads to build one row; the icon
 * argument is not kept.
 */
package com.RalvaVex.elements;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction popup. actionId is handed back to the click listener. Every caller
 * passes no icon.
 */
public class ActionItem {

	final int actionId;
	final String title;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
	}
}
