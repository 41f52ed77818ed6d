/*
 * Calls its listener when a drag that ends on the last page moved left by more than the touch
 * slop. Every event still goes on to ViewPager, so normal paging is unchanged.
 */
package com.RalvaVex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that tells its listener when the user drags on past the last page.
 */
public class CustomViewPager extends ViewPager {

	public interface OnSwipeOutListener {
		void onSwipeOutAtEnd();
	}

	OnSwipeOutListener swipeOutListener;
	float startX;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener) {
		swipeOutListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recorded here too, since a child view that takes the down event keeps it from reaching
		// onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startX = ev.getX();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			break;
		// For example, with a slop of 16 px, a drag from x 500 to x 480 gives 20 and fires the
		// listener.
		case MotionEvent.ACTION_UP:
			// A leftward drag on the last page has no page to go to.
			if (swipeOutListener != null && getAdapter() != null
					&& getCurrentItem() == getAdapter().getCount() - 1
					&& startX - ev.getX() > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				swipeOutListener.onSwipeOutAtEnd();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
