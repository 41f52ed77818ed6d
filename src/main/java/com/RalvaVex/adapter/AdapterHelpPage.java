/*
 * Builds the pages of a help slideshow for a ViewPager, with one page per raw image id in
 * myImageList. Each page inflates adapter_help_page and decodes that position's raw image into the
 * second image view. It also sets a title, a caption and the placement of the first image view
 * according to the page position. Where Utilities.isSupportTranslation holds, the first image is
 * shifted by dp offsets converted to pixels, with larger offsets and a 1.5x size on tablets.
 * Otherwise it is hidden on pages 0 to 5.
 */
package com.RalvaVex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.RalvaVex.R;
import com.RalvaVex.utils.Utilities;
import com.RalvaVex.widgets.IconPagerAdapter;

import java.io.IOException;
import java.io.InputStream;

public class AdapterHelpPage extends PagerAdapter implements IconPagerAdapter {

	Context context;
	LayoutInflater inflater;
	int type = 0;
	final int WIRELESS_NAME = 0, NETWORK_NEIGHBOR = 1,
			WEB_ACCESS = 2, HOW_TO_USE_TGB = 3, WHAT_TGB_CAN_DO = 4;
	int[] myImageList;

	/**
	 * Holds a single icon, so getIconResId returns it for every page index.
	 */
	protected static final int[] ICONS = new int[] { R.drawable.poitn, };

	public AdapterHelpPage(Context context) {
		this.context = context;
	}

	public AdapterHelpPage(Context context, int[] myImageList) {
		this.context = context;
		this.myImageList = myImageList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public AdapterHelpPage(Context context, int[] myImageList, int type) {
		this.context = context;
		this.myImageList = myImageList;
		this.type = type;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// The number of image ids given decides how many pages the pager shows.
		return myImageList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by identity. The inflated root must be a RelativeLayout, since this
		// cast and the one in destroyItem throw ClassCastException otherwise.
		return view == ((RelativeLayout) object);
	}

	@Override
	@SuppressLint("NewApi")
	public Object instantiateItem(ViewGroup container, final int position) {

		// black background for the pager
		container.setBackgroundColor(Color.BLACK);

		// inflate layout
		View viewLayout = inflater.inflate(R.layout.adapter_help_page,
				container, false);

		final TextView firstTextView = (TextView) viewLayout
				.findViewById(R.id.firstTextView);
		final TextView secondTextView = (TextView) viewLayout
				.findViewById(R.id.secondTextView);

		// On tablets the title and caption are enlarged to 28 and 20 scaled pixels.
		if (Utilities.isTablet(context)) {
			firstTextView.setTextSize(28);
			secondTextView.setTextSize(20);
		}

		// first imageView
		final ImageView firstImageView = (ImageView) viewLayout
				.findViewById(R.id.firstImageView);

		if (Utilities.isSupportTranslation()) {
			firstImageView.setTranslationY(convertDpToPx(75));
			if (Utilities.isTablet(context)) {
				firstImageView.setTranslationY(convertDpToPx(100));
				// On tablets the first image is resized to 1.5 times its drawable's intrinsic
				// size, so a 40 by 60 pixel drawable gets a 60 by 90 layout.
				firstImageView.getLayoutParams().height = (int) (firstImageView
						.getDrawable().getIntrinsicHeight() * 1.5);
				firstImageView.getLayoutParams().width = (int) (firstImageView
						.getDrawable().getIntrinsicWidth() * 1.5);
			}
		}

		// second imageView
		ImageView secondImageView = (ImageView) viewLayout
				.findViewById(R.id.secondImageView);
		secondImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The stream is closed right after decoding. A failure to close is only printed, and the
		// decoded bitmap is still used.
		InputStream is = context.getResources().openRawResource(
				myImageList[position]);
		Bitmap originalBitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		secondImageView.setImageBitmap(originalBitmap);

		if (Utilities.isSupportTranslation()) {
			secondImageView.setTranslationY(convertDpToPx(35));
		}

		// Each known position sets its own texts and horizontal shift, and the tablet value
		// replaces the phone value. Case 1 adds no horizontal shift, and case 5 also moves the
		// image down. Without translation support the first image is hidden instead. Positions
		// above 5 keep the layout's own texts.
		switch (position) {
		case 0:
			firstTextView.setText(R.string.local);
			secondTextView.setText(R.string.view_content_in_phone);
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(-90));
				if (Utilities.isTablet(context))
					firstImageView.setTranslationX(convertDpToPx(-140));
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			break;
		case 1:
			firstTextView.setText(R.string.togobox);
			secondTextView.setText(R.string.view_content_in_tgb);
			if (!Utilities.isSupportTranslation())
				firstImageView.setVisibility(View.GONE);
			break;
		case 2:
			firstTextView.setText(R.string.setting);
			secondTextView.setText(R.string.setup_network_of_tgb);
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(100));
				if (Utilities.isTablet(context))
					firstImageView.setTranslationX(convertDpToPx(160));
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			break;
		case 3:
			firstTextView.setText(R.string.navigation);
			secondTextView.setText(R.string.tap_home_icon);
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(-100));
				if (Utilities.isTablet(context))
					firstImageView.setTranslationX(convertDpToPx(-150));
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			break;
		case 4:
			firstTextView.setText(R.string.operation);
			secondTextView.setText(R.string.file_operation);

			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(110));
				if (Utilities.isTablet(context))
					firstImageView.setTranslationX(convertDpToPx(170));
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			break;
		case 5:
			firstTextView.setText(R.string.detail);
			secondTextView.setText(R.string.check_detail_of_file);
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(115));
				firstImageView.setTranslationY(convertDpToPx(130));
				if (Utilities.isTablet(context)) {
					firstImageView.setTranslationX(convertDpToPx(180));
					firstImageView.setTranslationY(convertDpToPx(180));
				}
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			break;
		}

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on
	 *         device density
	 */
	private float convertDpToPx(int dp) {
		// Multiplies by the screen density and adds 0.5 without truncating, so 75 dp at density
		// 2.0 gives 150.5 pixels.
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		float px = dp * (displayMetrics.density);
		return px + 0.5f;
	}

	@Override
	public int getIconResId(int index) {
		// The modulo keeps any index inside ICONS; with its single entry, index 4 maps to 4 % 1 =
		// 0.
		return ICONS[index % ICONS.length];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
