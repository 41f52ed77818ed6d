/*
 * Only the constructor differs from AlertDialog.Builder: it fixes the theme argument, so the
 * setters and show() behave as in the platform builder.
 */
package com.RalvaVex.elements;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog builder: every dialog gets the same light Holo look, whatever the theme of the
 * screen that opens it. Callers chain the inherited AlertDialog.Builder setters.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);
	}
}
