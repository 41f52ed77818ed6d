/*
 * Shows a swipeable splash and guide pager after probing the Wi-Fi default gateway for a box, then
 * hands off to MainActivity. onResume either builds the pages at once or shows the searching
 * dialog and calls searchDevice. searchDevice points Device and Utilities at the gateway and
 * starts a five-second probe. timeOutForSearchingDevice collects that result, fetches WLAN info
 * off the main thread, and posts didFinishSearchDevice, which builds the pages and, when a box was
 * found, starts queryStorageInfo polling every five seconds to refresh page 1 through
 * updateTextViewAtPage. The pauses counter is shared by these steps: work begun before a pause
 * drops its result.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.RalvaVex.adapter.AdapterSplashPage;
import com.RalvaVex.utils.DevTaskTp;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.RalvaVex.widgets.CustomViewPager;
import com.RalvaVex.widgets.PageIndicator;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class SplashPageActivity extends Activity {

	ProgressDialog bar;
	static int dk = 0;

	AdapterSplashPage mAdapter;
	PageIndicator mIndicator;
	CustomViewPager mPager;
	ProgressDialog searching;
	/**
	 * Mirror the values ViewPager passes to onPageScrollStateChanged, so the switch below can
	 * match on them.
	 */
	final int SCROLL_STATE_IDLE = 0;
	final int SCROLL_STATE_DRAGGING = 1;
	final int SCROLL_STATE_SETTING = 2;

	Button btn_start;
	
	Handler handler = new Handler(); 
	Handler queryHandler = new Handler();
	
	/**
	 * Probe task created by searchDevice, read by timeOutForSearchingDevice and cancelled in
	 * onPause and before each new search.
	 */
	DevTaskTp<String> tsk = null;
	/**
	 * Drawable ids of the pages; its length decides on which page the start button appears.
	 */
	int[] data;
	
	/**
	 * Written by the worker thread in queryStorageInfo and read on the main thread by
	 * updateTextViewAtPage; sizes are in KB, as passed to readableFileSizeFromKB.
	 */
	Long usbTotalSize = 0L;
	Long sdTotalSize = 0L;
	Long extendSize = 0L;
	/**
	 * Result of the latest search, forwarded to MainActivity as the "isTogobox" extra.
	 */
	boolean isTogobox = false;
	
	/**
	 * Index of the page whose tagged views show storage state; selecting it triggers a refresh.
	 */
	final int UPDATE_LAYOUT_AT_PAGE_1 = 1;
	/**
	 * Request code for the Wi-Fi security screen started by setupWiFiSecurity.
	 */
	final int BACK_FROM_SECURITY = 0;

	/**
	 * Set when the security screen returns RESULT_OK, so the next onResume restarts storage
	 * polling instead of searching again.
	 */
	boolean backFromSecurity = false;
	boolean showQuickTip = false;
	/**
	 * Set after the first quick-tip resume, so later resumes run a real search.
	 */
	boolean needToRetry = false;
	// Counts pauses; a search or storage query that began before a pause drops its result
	int pauses = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_page_activity);
		// lock -> portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mIndicator = (PageIndicator)findViewById(R.id.indicator_splash);
		mPager = (CustomViewPager) findViewById(R.id.pager_splash);

		// Shown in onResume while searching and cancelled in didFinishSearchDevice.
		searching = new ProgressDialog( this );
        searching.setMessage(this.getString(R.string.searching_devices));
        searching.setCancelable(true);
        searching.setCanceledOnTouchOutside(false);	

		btn_start = (Button) findViewById(R.id.btn_splashpage_start);
		btn_start.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_splash_button_pressed));
		
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In quick-tip mode the preference prompt is skipped and MainActivity opens
				// directly.
				if (showQuickTip) {
					finish();
					Intent intent = new Intent(SplashPageActivity.this, MainActivity.class);
					intent.putExtra("splash_has_been_shown", "true");
					intent.putExtra("isTogobox", isTogobox);
					startActivity(intent);
				} else {

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashPageActivity.this);          

					alertDialog.setMessage(R.string.want_to_show_guide);  

					alertDialog.setPositiveButton(R.string.yes, onClickListener);
					alertDialog.setNeutralButton(R.string.no, onClickListener);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			}
		});
		// The "showQuickTip" extra is a string; Boolean.valueOf accepts "true" in any case, and a
		// missing or other value leaves the flag false.
		Bundle b = getIntent().getExtras();
		if(b != null) {
			String flag = "false";
			if (b.getString("showQuickTip") != null){
				flag = b.getString("showQuickTip");
			}
			if (Boolean.valueOf(flag)) {
				showQuickTip = true;
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the probe and its pending timeout so no search result arrives after the pause.
		if(tsk != null) {
			tsk.cancel(true);
			handler.removeCallbacks(timeOutForSearchingDevice);
		}
		queryHandler.removeCallbacks(updateTextViewAtPage);
		queryHandler.removeCallbacks(queryStorageInfo);
		// Any worker thread started before this increment compares its captured round and discards
		// its result.
		pauses++;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case BACK_FROM_SECURITY:
			if(resultCode == RESULT_OK) {
				backFromSecurity = true;
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the security screen skips the search and only resumes storage polling.
		if(backFromSecurity) {
			backFromSecurity = false;
			queryHandler.post(queryStorageInfo);
		} else {
			// The first quick-tip resume shows the not-found pages without searching; needToRetry
			// then sends later resumes to a real search.
			if(showQuickTip && !needToRetry) {
				didFinishSearchDevice(false, null);
				needToRetry = true;
			} else {
				searching.show();
				SharedPreferences settings = getSharedPreferences("tgb_splash", Context.MODE_PRIVATE);
				boolean splashFlag = settings.getBoolean("show_splash_page", true);
				// The preference defaults to true; when it is false and no retry is pending, no
				// search starts.
				if(splashFlag || needToRetry) {
					searchDevice();
				}
			}
		}
	}

	/**
	 * The neutral ("no") button stores false for "show_splash_page" and the positive button stores
	 * true, then the activity closes and MainActivity starts with the same extras as the quick-tip
	 * path.
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int arg1) {
			boolean showGuide = true;
			
			switch(arg1){  
			case DialogInterface.BUTTON_NEUTRAL : 
				showGuide = false;
				break;  
			}

			SharedPreferences settings = getSharedPreferences("tgb_splash", Context.MODE_PRIVATE);
			settings.edit().putBoolean("show_splash_page", showGuide).commit();
			finish();
			Intent intent = new Intent(SplashPageActivity.this, MainActivity.class);
			intent.putExtra("splash_has_been_shown", "true");
			intent.putExtra("isTogobox", isTogobox);
			startActivity(intent);
		}
	};

	private void searchDevice() {
		WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);	    
		// An address of 0 means the station holds no IP, so it counts as not connected.
		int ip = wifi.getConnectionInfo().getIpAddress();
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || ip == 0) {
			// Wifi disabled or not connected
			didFinishSearchDevice(false, null);
		} else {
			try {
				InetAddress ipaddr = Utilities.intToDefaultGateway(ip);

				Device.DriveIP = ipaddr.toString().substring(1);
				Utilities.HostName = ipaddr.toString().substring(1);

				Device.DriveWebPort = "80";
				Utilities.HostPort = "8081";
				Utilities.setBaseURI();

				Device.buildPathsAndAuth();
				
				// Only one probe runs at a time; a still-running earlier task is cancelled first.
				if(tsk != null){
					tsk.cancel(true);
				}
				tsk = null;
				tsk = new DevTaskTp<String>();
				//short timeout for search
				Device.isTOGOBoxWithTimeout(tsk, 5000, false);
				
				// The check is posted with the same 5000 ms as the probe timeout.
				handler.postDelayed(timeOutForSearchingDevice, 5000);	
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main thread 5000 ms after the search starts, matching the search timeout, so
	 * get() normally returns at once. On interruption or an execution error the result stays
	 * "false". A found box's Wi-Fi settings are read on a background thread.
	 */
	Runnable timeOutForSearchingDevice = new Runnable() {
		public void run() {
			String result = "false";
			try {
				result = tsk.get();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Only "true" in any case counts as found; a null result gives false.
			final boolean found = Boolean.valueOf(result);
			// Captures the pause count so a result finished after a pause is dropped.
			final int round = pauses;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// WLAN info is fetched only for a found box, waiting up to 5000 ms.
					final HashMap<String, Object> hashMap = found ? Device.getWLANInfoWithTimeout(5000) : null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (round == pauses)
								didFinishSearchDevice(found, hashMap);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Quick-tip mode gets two pages and otherwise eight, with explanation_04 repeated three times;
	 * the first page differs between found and not found.
	 */
	private void didFinishSearchDevice(Boolean isTogobox, HashMap<String, Object> hashMap) {
		this.isTogobox = isTogobox;
		searching.cancel();
		boolean wifiSecureDisable = false;
		if(isTogobox){

			if(showQuickTip) {
				data = new int[]{
						R.drawable.splash_found, 
						R.drawable.splash_plug
				};
			} else {
				data = new int[]{
						R.drawable.splash_found, 
						R.drawable.splash_plug, 
						R.drawable.explanation_01, 
						R.drawable.explanation_02, 	
						R.drawable.explanation_03, 
						R.drawable.explanation_04, 
						R.drawable.explanation_04, 
						R.drawable.explanation_04
				};
			}
			
			// A box whose reported security mode is "disabled" makes the adapter show the
			// open-network state.
			if(hashMap != null && hashMap.get("wl_security_mode").toString().equals("disabled")) {
				wifiSecureDisable = true;
			}
			// Storage polling starts only when a box was found.
			queryHandler.post(queryStorageInfo);
			
		}else{

			if(showQuickTip) {
				data = new int[]{
						R.drawable.splash_not_found, 
						R.drawable.splash_plug
				};
			} else {
				data = new int[]{
						R.drawable.splash_not_found, 
						R.drawable.splash_plug, 
						R.drawable.explanation_01, 
						R.drawable.explanation_02, 	
						R.drawable.explanation_03, 
						R.drawable.explanation_04, 
						R.drawable.explanation_04, 
						R.drawable.explanation_04						
				};
			}
		}

		mAdapter = new AdapterSplashPage(this, data, isTogobox, wifiSecureDisable);
		mPager.setAdapter(mAdapter);
		// With at most eight pages, a limit of 15 keeps every page attached, which also lets
		// updateTextViewAtPage find page 1's views by tag.
		mPager.setOffscreenPageLimit(15); // 避免切換page時閃白圖, 調大一點
		mIndicator.setViewPager(mPager);			
		mIndicator.setCurrentItem(0);
		// The button stays hidden until the pager settles on the last page.
		btn_start.setVisibility(View.GONE);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == UPDATE_LAYOUT_AT_PAGE_1) {
					queryHandler.post(updateTextViewAtPage);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case SCROLL_STATE_IDLE:
					// drag finished
					if (mPager.getCurrentItem() >= data.length - 1)
					{
						btn_start.setVisibility(View.VISIBLE);
					}
					else
					{
						btn_start.setVisibility(View.INVISIBLE);
					}

					break;
				case SCROLL_STATE_DRAGGING:
					// set btn_start to "transparent" for interference when pages swipe
					btn_start.setVisibility(View.INVISIBLE);
					break;
				case SCROLL_STATE_SETTING:

					break;
				default:
					break;
				}      
			}
		});

		mPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {

			@Override
			public void onSwipeOutAtEnd() {

			}
		});
	}

	Runnable queryStorageInfo = new Runnable() {

		@Override
		public void run() {
			final int round = pauses;
			new Thread(new Runnable() {
				@Override
				public void run() {
						// The storage query runs on a worker thread; a null map leaves the
						// previous sizes in place.
						HashMap<String, Long> hashMap = Device.getStorageInfo();
						if(hashMap != null) {
							usbTotalSize = hashMap.get("usb_total");
							sdTotalSize = hashMap.get("card_total");
							// For example, usb 1000 and card 0 give extendSize 1000, which turns
							// on the capacity line.
							extendSize = usbTotalSize + sdTotalSize;
						}
						queryHandler.post(updateTextViewAtPage);
						// Rescheduling goes through the queue so the pause check runs on the main
						// thread, after the refresh above.
						queryHandler.post(new Runnable() {
							@Override
							public void run() {
								// after a pause, the resume has started the loop anew
								if (round == pauses)
									queryHandler.postDelayed(queryStorageInfo, 5*1000);
							}
						});
				}
			}).start();			
		}
	};

	Runnable updateTextViewAtPage = new Runnable() {

		@Override
		public void run() {

			// Views are found by tags built from the page index, such as "1_fifth_text".
			int position = 1;

			TextView fourthTextView = (TextView) mPager.findViewWithTag(String.valueOf(position) + "_fourth_text");
			TextView fifthTextView = (TextView) mPager.findViewWithTag(String.valueOf(position) + "_fifth_text");
			TextView sixthTextView = (TextView) mPager.findViewWithTag(String.valueOf(position) + "_sixth_text");
			Button btnGotoSDCard = (Button) mPager.findViewWithTag(String.valueOf(position) + "_first_btn");
			Button btnGotoUsb = (Button) mPager.findViewWithTag(String.valueOf(position) + "_second_btn");
			fifthTextView.setVisibility(View.VISIBLE);
			sixthTextView.setVisibility(View.VISIBLE);
			
			if (isTogobox) {
				// change view into storage info
				if(sdTotalSize > 0 || usbTotalSize > 0) {
					fourthTextView.setText(String.format(getString(R.string.storage_extended, Utilities.readableFileSizeFromKB(extendSize))));
				}
				// A present card shows plugged in plain white and hides its button; otherwise bold
				// red not-plugged text and a visible button.
				if(sdTotalSize > 0) {
					fifthTextView.setText(R.string.plugged);
					fifthTextView.setTypeface(null, Typeface.NORMAL); //取消Bold
					fifthTextView.setTextColor(Color.WHITE);
					btnGotoSDCard.setVisibility(View.GONE);
				} else {
					fifthTextView.setText(R.string.not_plugged);
					fifthTextView.setTypeface(null, Typeface.BOLD);
					fifthTextView.setTextColor(Color.RED);
					btnGotoSDCard.setVisibility(View.VISIBLE);
				}
				// The USB slot follows the same rule using usbTotalSize.
				if(usbTotalSize > 0) {
					sixthTextView.setText(R.string.plugged);
					sixthTextView.setTypeface(null, Typeface.NORMAL);
					sixthTextView.setTextColor(Color.WHITE);
					btnGotoUsb.setVisibility(View.GONE);
				} else {
					sixthTextView.setText(R.string.not_plugged);
					sixthTextView.setTypeface(null, Typeface.BOLD);
					sixthTextView.setTextColor(Color.RED);
					btnGotoUsb.setVisibility(View.VISIBLE);
				}
			} else {
				// change view into storage info
				fourthTextView.setVisibility(View.GONE);
				fifthTextView.setText(R.string.not_plugged);
				fifthTextView.setTypeface(null, Typeface.BOLD);
				fifthTextView.setTextColor(Color.RED);
				sixthTextView.setText(R.string.not_plugged);
				sixthTextView.setTypeface(null, Typeface.BOLD);
				sixthTextView.setTextColor(Color.RED);
			}
		}
	};

	/**
	 * Stops storage polling before opening the security screen; a RESULT_OK return makes onResume
	 * restart it.
	 */
	public void setupWiFiSecurity(){
		// Cancel handler to query storage info
		queryHandler.removeCallbacks(updateTextViewAtPage);
		queryHandler.removeCallbacks(queryStorageInfo);
		Intent intent = new Intent(this, SettingWiFiSecurity.class);
		startActivityForResult(intent, BACK_FROM_SECURITY);
	}
}
