/*
 * Builds the pages of a ViewPager that walks through illustrated setup steps. Each page inflates
 * one layout, decodes a raw-resource image chosen by position, and fills five text views with
 * strings picked by the adapter's type and the page position. The Wi-Fi DHCP gateway and the
 * current SSID are read from WifiManager each time a page is built, and some step texts include
 * them. The screen width, less a 20dp margin, sets the width and horizontal shift of the step
 * texts. Pages are added to the pager when created and removed when destroyed.
 */
package com.RalvaVex.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.RalvaVex.R;
import com.RalvaVex.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;

public class FragmentAdapterArt extends PagerAdapter implements IconPagerAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * Raw resource ids indexed by page position; the array's length is the page count.
	 */
	int myImageList[];
	/**
	 * Selects which set of texts instantiateItem writes. It defaults to 0, WIRELESS_NAME.
	 * HOW_TO_USE_TGB, or any value without a case, leaves the inflated texts unchanged.
	 */
	int type = 0;

	final int WIRELESS_NAME = 0;
	final int NETWORK_NEIGHBOR = 1;
	final int WEB_ACCESS = 2;
	final int HOW_TO_USE_TGB = 3;
	final int WHAT_TGB_CAN_DO = 4;

	/**
	 * Holds a single drawable, so getIconResId returns it for every page.
	 */
	protected static final int[] ICONS = new int[] { R.drawable.poitn, };

	public FragmentAdapterArt(Context context) {
		this.context = context;
	}

	public FragmentAdapterArt(Context context, int[] myImageList) {
		this.context = context;
		this.myImageList = myImageList;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Same as the two-argument constructor, but also sets the text set, which matches against the
	 * constants above.
	 */
	public FragmentAdapterArt(Context context, int[] myImageList, int type) {
		this.context = context;
		this.myImageList = myImageList;
		this.type = type;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return myImageList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check against the root returned by instantiateItem; the cast needs the
		// adapter_device_help root to be a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	/**
	 * The context must be an Activity, because the display is fetched through its window manager.
	 * setTranslationX calls run only when Utilities.isSupportTranslation returns true.
	 */
	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View viewLayout = inflater.inflate(R.layout.adapter_device_help,
				container, false);
		ImageView imageView = (ImageView) viewLayout
				.findViewById(R.id.imageView);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The stream is closed right after decoding. A decode that fails gives a null bitmap, and
		// the image view shows nothing.
		InputStream stream = context.getResources()
				.openRawResource(myImageList[position]);
		Bitmap originalBitmap = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageView.setImageBitmap(originalBitmap);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 20dp in pixels, plus 0.5 so the later int casts round. At density 2.0 this is 40.5.
		float dp = 20f;
		float fpixels = metrics.density * dp;
		float pixels = fpixels + 0.5f;

		TextView firstTextView = (TextView) viewLayout
				.findViewById(R.id.firstTextView);
		TextView secondTextView = (TextView) viewLayout
				.findViewById(R.id.secondTextView);
		TextView thirdTextView = (TextView) viewLayout
				.findViewById(R.id.thirdTextView);
		TextView fourthTextView = (TextView) viewLayout
				.findViewById(R.id.fourthTextView);
		TextView fifthTextView = (TextView) viewLayout
				.findViewById(R.id.fifthTextView);

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		// setTextSize takes sp here, so tablets get headings at 26 and detail text at 18.
		if (Utilities.isTablet(context)) {
			firstTextView.setTextSize(26f);
			secondTextView.setTextSize(18f);
			thirdTextView.setTextSize(26f);
			fourthTextView.setTextSize(18f);
			fifthTextView.setTextSize(18f);

		}
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpinfo = manager.getDhcpInfo();
		// Masking each shift with 0xff keeps every octet in 0-255 even when the int is negative;
		// 0x0101A8C0 formats as 192.168.1.1.
		int gateway = dhcpinfo.gateway;
		// The gateway address is stored with its first octet in the lowest byte
		String gatewayStr = String.format("%d.%d.%d.%d", (gateway & 0xff),
				(gateway >> 8 & 0xff), (gateway >> 16 & 0xff),
				(gateway >> 24 & 0xff));

		switch (type) {
		case WIRELESS_NAME:
			switch (position) {
			case 0: {
				firstTextView.setText(R.string.wireless_name);
				firstTextView.setGravity(Gravity.RIGHT);
				secondTextView.setText(R.string.connecting_device_via_lan);
				secondTextView.setGravity(Gravity.RIGHT);
				// On a 1080px display at density 2.0, the shift is 540 - 40.5, cast to 499. The
				// fourth text gets the same width, so it ends at 998.
				thirdTextView.setText(R.string.step1);
				if (Utilities.isSupportTranslation()) {
					thirdTextView.setTranslationX((int) (display.getWidth()
							/ 2 - pixels));
				}
				fourthTextView.setText(R.string.goto_wifi_setting_page);
				fourthTextView
						.setWidth((int) (display.getWidth() / 2 - pixels));
				if (Utilities.isSupportTranslation()) {
					fourthTextView.setTranslationX((int) (display.getWidth()
							/ 2 - pixels));
				}
			}
				break;
			case 1: {
				firstTextView.setVisibility(View.GONE);
				secondTextView.setVisibility(View.GONE);
				thirdTextView.setText(R.string.step2);
				if (Utilities.isSupportTranslation()) {
					thirdTextView.setTranslationX((int) (display.getWidth()
							/ 3 - pixels));
				}
				WifiInfo wifiInfo = manager.getConnectionInfo();
				// getSSID may wrap the name in double quotes, so they are stripped before the name
				// goes into the string.
				fourthTextView.setText(String.format(
						context.getString(R.string.connect_to_tgb),
						wifiInfo.getSSID().replace("\"", "")));

				if (Utilities.isSupportTranslation()) {
					fourthTextView.setTranslationX((int) (display.getWidth()
							/ 3 - pixels));
				}
			}
				break;
			}

			break;

		case NETWORK_NEIGHBOR:
			switch (position) {
			case 0: {
				firstTextView.setText(R.string.network_neighbor);
				firstTextView.setGravity(Gravity.RIGHT);
				secondTextView.setText(R.string.access_contents_on_tgb);
				secondTextView.setGravity(Gravity.RIGHT);
				thirdTextView.setText(R.string.step1);
				if (Utilities.isSupportTranslation()) {
					thirdTextView.setTranslationX((int) (display.getWidth()
							/ 5 - pixels));
				}
				fourthTextView.setText(R.string.connect_pc_via_lan);
				// The width is four fifths of the display less the margin, and the shift is one
				// fifth less it. At 1080px and density 2.0 that gives 823 and 175, again ending at
				// 998.
				fourthTextView.setWidth((int) (display.getWidth() * 4 / 5 - pixels));
				if (Utilities.isSupportTranslation()) {
					fourthTextView.setTranslationX((int) (display.getWidth()
							/ 5 - pixels));
				}
			}
				break;
			case 1: {
				firstTextView.setText(R.string.for_windows);
				secondTextView.setVisibility(View.GONE);
				thirdTextView.setText(R.string.step2);
				// No width or translation is set on this page, so the texts keep their layout
				// positions. The gateway string fills the format placeholder.
				fourthTextView.setText(String.format(
						context.getString(R.string.file_manager),
						gatewayStr));
			}

				break;
			case 2: {
				firstTextView.setText(R.string.for_mac);
				secondTextView.setVisibility(View.GONE);
				thirdTextView.setText(R.string.step2);
				fourthTextView
						.setText(String.format(
								context.getString(R.string.finder_go_connect_to_server),
								gatewayStr));

			}
				break;

			}

			break;
		case WEB_ACCESS:
			switch (position) {
			case 0: {
				firstTextView.setText(R.string.wireless_management);
				firstTextView.setGravity(Gravity.RIGHT);
				secondTextView.setText(R.string.setup_with_browser);
				secondTextView.setGravity(Gravity.RIGHT);
				thirdTextView.setText(R.string.step1);
				if (Utilities.isSupportTranslation()) {
					thirdTextView.setTranslationX((int) (display.getWidth()
							/ 5 - pixels));
				}
				fourthTextView.setText(R.string.connect_pc_via_lan);
				fourthTextView.setWidth((int) (display.getWidth() * 4 / 5 - pixels));
				if (Utilities.isSupportTranslation()) {
					fourthTextView.setTranslationX((int) (display.getWidth()
							/ 5 - pixels));
				}
			}
				break;
			case 1: {
				firstTextView.setText(R.string.for_web);
				secondTextView.setVisibility(View.GONE);
				thirdTextView.setText(R.string.step2);
				fourthTextView.setText(String.format(
						context.getString(R.string.use_browser),
						gatewayStr));
				// This is the only page that fills the fifth text; the other pages leave its
				// inflated text as it is.
				fifthTextView.setText(R.string.default_password);
			}

				break;
			case 2: {
				firstTextView.setText(R.string.for_access);
				secondTextView.setVisibility(View.GONE);
				thirdTextView.setText(R.string.step2);
				fourthTextView.setText(String.format(
						context.getString(R.string.use_browser_then_choose_folder),
						gatewayStr));
			}
				break;

			}

			break;
		case WHAT_TGB_CAN_DO:
			// Hides all five texts so only the image shows, whatever the position.
			firstTextView.setVisibility(View.GONE);
			secondTextView.setVisibility(View.GONE);
			thirdTextView.setVisibility(View.GONE);
			fourthTextView.setVisibility(View.GONE);
			fifthTextView.setVisibility(View.GONE);
			break;
		}

		((ViewPager) container).addView(viewLayout);
		// The same root is added to the pager and returned as the page key, which isViewFromObject
		// and destroyItem depend on.
		return viewLayout;
	}

	/**
	 * Removes the root that instantiateItem added; the object is that view itself.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}

	@Override
	public int getIconResId(int position) {
		// The modulo wraps any non-negative position into ICONS, so with one entry every page gets
		// poitn.
		return ICONS[position % ICONS.length];
	}

}
