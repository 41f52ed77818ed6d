/*
 * Stand-in for the outside library class com.devsmart.android.ui.HorizontalListView, which no
 * registry serves. Written from the app's callers (FileExplorer and CopyDestination's path bar):
 * an AdapterView that lays its adapter's views out in one row, reports a tapped view's position
 * to the OnItemClickListener, and scrolls sideways on a drag or through scrollTo(int).
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// Scroll offset asked for; clamped to the row's width at each layout.
	private int mNextX = 0;
	private float mDownX, mLastX;
	private boolean mDragging = false;
	private final int mTouchSlop;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		fillViews();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Scrolls the row so that x pixels are off its left edge, at most up to the row's end. */
	public void scrollTo(int x) {
		// Applied at the next layout, when the row's new width and children are known.
		mNextX = x;
		// Unlike the library, which animates to x with a Scroller, this stub jumps there in one
		// step.
		requestLayout();
	}

	/** Makes one child per adapter item, in adapter order. */
	private void fillViews() {
		// Every item gets a new view with no convertView reused, unlike the library, which makes
		// only the visible ones and recycles those scrolled away.
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int rowWidth = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A child that matches its parent gets the row's full height; others wrap within it.
			int childHeightSpec;
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
			}
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			rowWidth += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(rowWidth, widthMeasureSpec),
				resolveSize(rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		applyScroll();
	}

	/** Clamps mNextX between the row's start and the last child's right edge, and scrolls there. */
	private void applyScroll() {
		int rowWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
		int maxX = Math.max(0, rowWidth - getWidth());
		mNextX = Math.max(0, Math.min(mNextX, maxX));
		super.scrollTo(mNextX, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The row takes every touch: a drag scrolls it and a tap picks a crumb.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (mDragging) {
					// The row moves only while the finger moves; this stub has no fling, unlike
					// the library, which keeps scrolling after a quick swipe.
					mNextX += (int) (mLastX - ev.getX());
					applyScroll();
				}
				mLastX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					// Touch coordinates are the view's; children sit at row coordinates.
					int x = (int) ev.getX() + getScrollX();
					for (int i = 0; i < getChildCount(); i++) {
						View child = getChildAt(i);
						if (x >= child.getLeft() && x < child.getRight()) {
							performItemClick(child, i, mAdapter.getItemId(i));
							break;
						}
					}
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return true;
		}
		return super.onTouchEvent(ev);
	}
}
