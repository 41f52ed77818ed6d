/*
 * Builds one ImageView per adapter page and keeps the view at the pager's current index selected.
 * setViewPager must be called first: it stores the pager, takes the pager's page-change slot and
 * builds the row, and the other calls read that pager. Page callbacks update the selection and are
 * then forwarded to the outside listener.
 */
package com.RalvaVex.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of one icon per page of its pager, with the current page's icon selected. It listens to
 * the pager and passes each page change on to the listener set with setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {

	ViewPager viewPager;
	ViewPager.OnPageChangeListener listener;

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// Any listener already on the pager is replaced, so others must register through
		// setOnPageChangeListener.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt from scratch so child i stands for page i, which markPage relies on.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// Four density-independent pixels, for example 8 px at density 2.0.
		int padding = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView icon = new ImageView(getContext());
			// Adapters without icons still get an empty icon for each page.
			if (adapter instanceof IconPagerAdapter) {
				icon.setImageResource(((IconPagerAdapter) adapter).getIconResId(i));
			}
			icon.setPadding(padding, 0, padding, 0);
			addView(icon);
		}
		markPage(viewPager.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		markPage(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * An index outside the children leaves none selected.
	 */
	void markPage(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void onPageSelected(int position) {
		markPage(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
