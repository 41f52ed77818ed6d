/*
 * Overrides only ViewPager's two touch entry points, wrapping each super call.
 */
package com.RalvaVex.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the photo viewer. A zoomed TouchImageView that can still pan answers
 * canScrollHorizontally, so ViewPager leaves that drag to the photo, and a pinch (a second finger)
 * is left to the photo too. After a pinch ViewPager can look up a pointer that has gone
 * (IllegalArgumentException); that event is dropped.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A second finger means a pinch, so the event is never intercepted and goes on to the
		// photo.
		if (ev.getPointerCount() > 1) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// false means the pager does not take this event; the next event is handled as usual.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The failed event counts as not consumed, instead of crashing the viewer.
			return false;
		}
	}
}
