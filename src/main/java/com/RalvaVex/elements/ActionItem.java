package com.RalvaVex.elements;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction popup. actionId is handed back to the click listener.
 */
public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
