/*
 * Shows a four-page image walkthrough locked to portrait, rewriting the title and detail text as
 * pages are selected and revealing the two choice buttons only on the last page. On each resume,
 * loadContent runs a background thread: getSSID points the shared Device and Utilities host
 * settings at the Wi-Fi gateway and keeps the network name only when Device.isTOGOBox() holds,
 * then getExtraSpace sums attached storage. The stringSSID and extraSpace fields carry those
 * results from that thread to the page texts. Either button saves a choice in the "TOGOBox_ref"
 * preferences, finishes this screen and starts MainActivity.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.RalvaVex.widgets.CustomViewPager;
import com.RalvaVex.widgets.FragmentAdapterArt;
import com.RalvaVex.widgets.PageIndicator;

import java.net.InetAddress;
import java.util.HashMap;

public class ExplanationPageActivity extends Activity {

	Button btn_ok, btn_dontshow;
	LinearLayout layout_explain;
	ProgressDialog bar;
	PageIndicator mIndicator;
	CustomViewPager mPager;
	FragmentAdapterArt mAdapter;
	TextView txt_title, txt_detail;
	int[] data;

	static int dk = 0;

	/**
	 * "0" means no attached storage was found, and page 1 then shows its second detail string
	 * instead of a size.
	 */
	String extraSpace = "0";
	/**
	 * Empty means Wi-Fi is off or no matching box answered. It is written by loadContent's
	 * background thread and read on the UI thread.
	 */
	String stringSSID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_page_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mIndicator = (PageIndicator) findViewById(R.id.indicator_splash);
		mPager = (CustomViewPager) findViewById(R.id.pager_splash);
		btn_ok = (Button) findViewById(R.id.btn_expage_ok);
		btn_dontshow = (Button) findViewById(R.id.btn_expage_dontshow);

		layout_explain = (LinearLayout) findViewById(R.id.layout_explain);
		layout_explain.setVisibility(View.VISIBLE);

		txt_title = (TextView) findViewById(R.id.txt_splash_title);
		txt_detail = (TextView) findViewById(R.id.txt_splash_detail);

		// The texts start blank because onPageSelected does not fire for the first page; page 0 is
		// filled by loadContent's posted update after onResume.
		txt_title.setText("");
		txt_detail.setText("");

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is finished before MainActivity starts, so back from there does not
				// return here. -1 is nonzero, so MainActivity.showDialogIndex skips the
				// walkthrough next time, just as it does for the 1 stored by the other button.
				finish();
				setDontShowDialogChecked(-1);
				Intent mainpage = new Intent(ExplanationPageActivity.this,
						MainActivity.class);
				startActivity(mainpage);
			}
		});
		btn_dontshow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				setDontShowDialogChecked(1);
				Intent mainpage = new Intent(ExplanationPageActivity.this,
						MainActivity.class);
				startActivity(mainpage);
			}
		});

		data = new int[] { R.drawable.explanation_01, R.drawable.explanation_02,
				R.drawable.explanation_03, R.drawable.explanation_04 };

		mAdapter = new FragmentAdapterArt(ExplanationPageActivity.this, data);
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		// A limit of 15 is above the four pages, so every page stays loaded once created.
		mPager.setOffscreenPageLimit(15);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				// the buttons are only shown on the last page
				if (mPager.getCurrentItem() == data.length - 1) {
					btn_ok.setVisibility(View.VISIBLE);
					btn_dontshow.setVisibility(View.VISIBLE);
				} else {
					btn_ok.setVisibility(View.INVISIBLE);
					btn_dontshow.setVisibility(View.INVISIBLE);
				}

				String titleText = "";
				String detailText = "";
				// The switch uses the pager's current item, not the position argument. Cases 0 to
				// 3 match the four drawables, and any other index leaves both texts empty.
				switch (mPager.getCurrentItem()) {
				case 0:
					titleText = getResources().getString(
							R.string.explanation_title_1);
					if (!stringSSID.equals("")) {
						detailText = getResources().getString(
								R.string.explanation_detail_1_1);
						// "#value" in the resource string is replaced by the stored network name,
						// for example a gateway network found by getSSID.
						detailText = detailText.replace("#value", stringSSID);
					} else {
						detailText = getResources().getString(
								R.string.explanation_detail_1_2);
					}
					break;
				case 1:
					titleText = getResources().getString(
							R.string.explanation_title_2);
					// This is the same "0" sentinel that loadContent stores when no name or no
					// storage was found.
					if (!extraSpace.equals("0")) {
						detailText = getResources().getString(
								R.string.explanation_detail_2_1);
						detailText = detailText.replace("#value", extraSpace);
					} else {
						detailText = getResources().getString(
								R.string.explanation_detail_2_2);
					}
					break;
				case 2:
					titleText = getResources().getString(
							R.string.explanation_title_3);
					detailText = getResources().getString(
							R.string.explanation_detail_3_1);
					break;
				case 3:
					titleText = getResources().getString(
							R.string.explanation_title_4);
					detailText = getResources().getString(
							R.string.explanation_detail_4_1);
					break;
				}

				txt_title.setText(titleText);
				txt_detail.setText(detailText);

			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(final int arg0) {
			}

		});

	}

	@Override
	protected void onResume() {
		// Runs 150 ms after each resume. The Wi-Fi and box lookup therefore repeats every time
		// the activity returns to the foreground.
		btn_ok.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadContent();
			}
		}, 150);
		super.onResume();
	}

	/**
	 * The lookup runs on a background thread; only page 0 text is refreshed, on the UI thread.
	 * Page 1 reads extraSpace when it is selected, so it shows whatever value was loaded before
	 * that.
	 */
	private void loadContent() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// getSSID touches the network and the Wi-Fi service, which is why this work is off
				// the UI thread.
				stringSSID = getSSID();
				if (stringSSID.equals("")) {
					extraSpace = "0";
				} else {
					// Storage is only queried once a box network was found; otherwise the size
					// stays "0".
					extraSpace = getExtraSpace();
				}

				// The views may only be changed on the UI thread, so the text update is posted
				// back through a view.
				btn_ok.post(new Runnable() {

					@Override
					public void run() {
						// Only page 0 is refreshed, and only if it is showing. Other pages pick up
						// the new values on their next selection.
						if (mPager.getCurrentItem() == 0) {

							String titleText = getResources().getString(
									R.string.explanation_title_1);

							String detailText = "";
							if (!stringSSID.equals("")) {
								detailText = getResources().getString(
										R.string.explanation_detail_1_1);
								detailText = detailText.replace("#value", stringSSID);
							} else {
								detailText = getResources().getString(
										R.string.explanation_detail_1_2);
							}

							txt_title.setText(titleText);
							txt_detail.setText(detailText);

						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sums the total of each storage whose flag equals 1, in KB as readableFileSizeFromKB expects.
	 * For example, usb=1 with usb_total=2048 and card=0 gives 2048 KB, which is formatted. The
	 * "usb" and "card" keys must be present because their Long values are unboxed for the
	 * comparison.
	 */
	private String getExtraSpace() {
		HashMap<String, Long> deviceStorage = Device.getStorageInfo();
		long TOGOBoxSize = 0;

		if (deviceStorage.get("usb") == 1)
			TOGOBoxSize += deviceStorage.get("usb_total");
		if (deviceStorage.get("card") == 1)
			TOGOBoxSize += deviceStorage.get("card_total");

		if (TOGOBoxSize == 0) {
			return "0";
		}

		return Utilities.readableFileSizeFromKB(TOGOBoxSize);

	}

	/**
	 * Returns "" at once when Wi-Fi is disabled or there is no IP address (0). Otherwise it
	 * derives the gateway from the int address, stores it and fixed ports in the shared Device and
	 * Utilities fields, rebuilds the URI, paths and auth, and only then asks Device.isTOGOBox().
	 * Those settings stay changed even when the check fails or throws. An exception is printed,
	 * and "" is returned.
	 */
	private String getSSID() {
		String SSID = "";
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress();

		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || intaddr == 0) {
			return SSID;
		}

		try {
			InetAddress defaultGateway = Utilities.intToDefaultGateway(intaddr);

			Device.DriveIP = Utilities.HostName = defaultGateway.toString().substring(1);
			Device.DriveWebPort = "80";
			Utilities.HostPort = "8081";
			Utilities.setBaseURI();
			Device.buildPathsAndAuth();
			if (Device.isTOGOBox()) {
				SSID = wifi.getConnectionInfo().getSSID();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return SSID;
	}

	/**
	 * showSplashIndex is set true for either choice. commit writes synchronously, so the value is
	 * stored before MainActivity reads it.
	 */
	private void setDontShowDialogChecked(int OpenExStatus) {
		SharedPreferences settings = getSharedPreferences("TOGOBox_ref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("showDialogIndex", OpenExStatus);
		editor.putBoolean("showSplashIndex", true);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the walkthrough without saving a choice, so it is shown again on the next
		// MainActivity start.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
