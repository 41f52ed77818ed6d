/*
 * Builds a PopupWindow whose content is a LinearLayout and turns each added ActionItem into a
 * TextView row. Each row's click closes the popup and then calls the listener directly, so
 * setOnActionItemClickListener must run before a row can be clicked. show places the popup under
 * the anchor.
 */
package com.RalvaVex.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu shown under an anchor view, one row per ActionItem. A click on a row reports the
 * row's position and action id to the listener and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	Context context;
	LinearLayout track;
	PopupWindow window;
	OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		// The last argument makes the popup focusable, so it takes key events and back closes it.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.rgb(0x33, 0x33, 0x33)));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// The row's index at the moment it is added (first row 0, second 1); it and actionId are
		// captured per row, so each click reports its own.
		final int pos = track.getChildCount();
		final int actionId = action.actionId;
		float density = context.getResources().getDisplayMetrics().density;

		TextView row = new TextView(context);
		row.setText(action.title);
		row.setTextColor(Color.WHITE);
		row.setTextSize(16f);
		// 16dp sideways and 10dp up and down in pixels: at density 2.0 that is 32 and 20.
		row.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the pressed colour must come
		// before the empty set, which matches every state.
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(0x33, 0x99, 0xcc)));
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		row.setBackgroundDrawable(background);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes before the listener runs, so anything the listener opens is not
				// left under it.
				window.dismiss();
				listener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		track.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The popup takes the anchor's window token, so an application context is enough to build it.
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
