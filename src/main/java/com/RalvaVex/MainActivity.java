/*
 * Hosts the three-tab main screen. onCreate starts ServiceAutoBackup, sets the cache, help and
 * thumbnail paths when storage options exist, and takes a Wi-Fi lock. It then lets showDialogIndex
 * choose between the walkthrough, the splash page or building the tab bar. Each tab selection
 * replaces android.R.id.content with a fresh fragment. onDestroy pauses playing media and releases
 * the lock, and the static activity and appContext fields expose the latest instance to other
 * code.
 */
package com.RalvaVex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.StorageOptions;
import com.RalvaVex.fragment.FragmentLocal;
import com.RalvaVex.fragment.FragmentRemote;
import com.RalvaVex.fragment.FragmentSetting;
import com.RalvaVex.utils.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

public class MainActivity extends SherlockFragmentActivity {

	ActionBar actionbar;
	Fragment main_fragment;
	/**
	 * Set in onCreate and used as the intent context by showDialogIndex and showQuickTip.
	 */
	public static MainActivity activity;
	public static boolean isFirmwareChecked = false;

	public static Context appContext;

	SharedPreferences settings;
	CustomAlertDialogBuilder dlIndex;
	/**
	 * Set true when back sends the app home, and reset in onResume.
	 */
	static boolean back = false;

	static ActionBar.Tab tabLocal, tabRemote, tabSetting;
	WifiManager.WifiLock wifiLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		appContext = this;

		FragmentManager fragMgr = getSupportFragmentManager();
		fragMgr.executePendingTransactions();
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.commit();

		Intent i = new Intent(getApplicationContext(), ServiceAutoBackup.class);
		getApplicationContext().startService(i);

		StorageOptions.determineStorageOptions();
		// The paths are only set when at least one storage option exists; otherwise the Utilities
		// values are left unchanged.
		if (StorageOptions.count != 0) {
			Utilities.RalvaVex_CACHE = getExternalCacheDir()
					.getAbsolutePath() + Utilities.RalvaVex_CACHE_NAME;
			Utilities.RalvaVex_HELP = getExternalCacheDir().getAbsolutePath()
					+ Utilities.RalvaVex_HELP_NAME;

			File file = new File(Utilities.RalvaVex_CACHE);
			if (file.exists() == false) {
				file.mkdirs();
			}

			File fileHelp = new File(Utilities.RalvaVex_HELP);
			if (fileHelp.exists() == false) {
				fileHelp.mkdirs();
			}

			Utilities.RalvaVex_THUMBNAILS = Utilities.RalvaVex_CACHE
					+ Utilities.RalvaVex_THUMBNAILS_NAME;

			// Converts 52 dp to pixels and adds one, truncating the float. For example, a density
			// of 2.0 gives 104 + 1 = 105 px.
			Utilities.THUMBNAIL_SIZE = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 52, getResources()
							.getDisplayMetrics()) + 1;
		}

		// Tablets keep the orientation they choose, and phones are locked to portrait.
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// wifiLock- keeps wifi awake while the device sleeps
		WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is acquired only if it is not already held, and onDestroy releases it.
		wifiLock = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, "My Tag");
		if (wifiLock != null && !wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		showDialogIndex();
		
	}

	private void loadActionBar() {
		// Settings for ActionBar
		actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.show();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Belows are defining ActionBar tabs with their icons

		tabLocal = actionbar.newTab().setIcon(R.drawable.bar_l_local);
		tabRemote = actionbar.newTab().setIcon(R.drawable.bar_m_togobox);
		tabSetting = actionbar.newTab().setIcon(R.drawable.bar_r_setting);

		// Listeners with tabs ,Also setting up the fragment for the intended
		// tabs

		tabLocal.setTabListener(new MyTabsListener());
		tabRemote.setTabListener(new MyTabsListener());
		tabSetting.setTabListener(new MyTabsListener());

		// Clearing first keeps a repeated call from adding the tabs twice.
		actionbar.removeAllTabs();

		// With no extras, or with isTogobox true, the remote tab starts selected; false selects
		// the local tab. Adding a tab with true fires its onTabSelected, which loads that
		// fragment.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			boolean isTogoBox = b.getBoolean("isTogobox");
			if (isTogoBox) {
				actionbar.addTab(tabLocal, false);
				actionbar.addTab(tabRemote, true);
				actionbar.addTab(tabSetting, false);
			} else {
				actionbar.addTab(tabLocal, true);
				actionbar.addTab(tabRemote, false);
				actionbar.addTab(tabSetting, false);
			}
		} else {
			actionbar.addTab(tabLocal, false);
			actionbar.addTab(tabRemote, true);
			actionbar.addTab(tabSetting, false);
		}
	}


	private class MyTabsListener implements ActionBar.TabListener {
		public FragmentTransaction fragmentTransaction;

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Reselecting the local tab rebuilds it, so storage is read again. Reselecting the
			// other tabs does nothing.
			if (tab.getPosition() == 0) {
				onTabSelected(tab, ft);
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// Positions follow the add order: 0 is local, 1 is remote and 2 is settings. Each
			// selection creates a new fragment, so the previous one's state is not kept, and the
			// icons are swapped so only the selected tab shows its highlighted image.
			if (tab.getPosition() == 0) {

				/* refresh storage */
				StorageOptions.determineStorageOptions();

					FragmentLocal frag = new FragmentLocal();
					tabLocal.setIcon(R.drawable.bar_l_local_al);
					tabRemote.setIcon(R.drawable.bar_m_togobox);
					tabSetting.setIcon(R.drawable.bar_r_setting);
					ft.replace(android.R.id.content, frag);

			}
			if (tab.getPosition() == 1) {
				FragmentRemote frag = new FragmentRemote();
				tabLocal.setIcon(R.drawable.bar_l_local);
				tabRemote.setIcon(R.drawable.bar_m_togobox_al);
				tabSetting.setIcon(R.drawable.bar_r_setting);
				ft.replace(android.R.id.content, frag);
			}
			if (tab.getPosition() == 2) {
				FragmentSetting frag = new FragmentSetting();
				tabLocal.setIcon(R.drawable.bar_l_local);
				tabRemote.setIcon(R.drawable.bar_m_togobox);
				tabSetting.setIcon(R.drawable.bar_r_setting_al);
				ft.replace(android.R.id.content, frag);
			}

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back sends the app to the home screen
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			back = true;
			// Returning false without calling super keeps this activity alive behind the home
			// screen instead of finishing it.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onResume() {
		back = false;
		try {
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	private void showDialogIndex() {
		// The walkthrough comes first until its OK or "don't show" has saved a choice. It then
		// opens MainActivity again.
		if (getDontShowDialogChecked() == 0) {
			startActivity(new Intent(activity, ExplanationPageActivity.class));
			return;
		}
		SharedPreferences settings = getSharedPreferences("tgb_splash",
				Context.MODE_PRIVATE);

		// show_splash_page defaults to true, so the splash page is used unless it was turned off.
		boolean checked = settings.getBoolean("show_splash_page", true);

		boolean splashHasBeenShown = false;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.getString("splash_has_been_shown") != null) {
				// Boolean.valueOf is true only for "true", ignoring case, so any other string
				// counts as not shown.
				splashHasBeenShown = Boolean.valueOf(b
						.getString("splash_has_been_shown"));
			} else {
				splashHasBeenShown = false;
			}
		}
		// If it is enabled and not yet shown, SplashPageActivity is opened and no tabs are built
		// here; otherwise the tabs load now.
		if (checked) {
			if (splashHasBeenShown) {
				loadActionBar();
			} else {
				Intent splashPageIntent = new Intent(activity,
						SplashPageActivity.class);
				startActivity(splashPageIntent);
			}
		} else {
			loadActionBar();
		}

	}

	/**
	 * Writes the same keys and values as the walkthrough's own version.
	 */
	private void setDontShowDialogChecked(int OpenExStatus) {
		SharedPreferences settings = getSharedPreferences("TOGOBox_ref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("showDialogIndex", OpenExStatus);
		editor.putBoolean("showSplashIndex", true);
		editor.commit();
	}

	private int getDontShowDialogChecked() {
		SharedPreferences settings = getSharedPreferences("TOGOBox_ref",
				Context.MODE_PRIVATE);
		return settings.getInt("showDialogIndex", 0);
	}

	private boolean getDontShowSplashPageChecked() {
		SharedPreferences settings = getSharedPreferences("TOGOBox_ref",
				Context.MODE_PRIVATE);
		return settings.getBoolean("showSplashIndex", false);
	}

	@Override
	protected void onDestroy() {
		// ServiceMediaPlayer.mediaPlayer must be non-null here. Playback is paused and its
		// notification removed only while it is playing.
		if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
			ServiceMediaPlayer.pauseMediaPlayer();
			ServiceMediaPlayer.removeDefaultNotification(MainActivity.this);
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		super.onDestroy();
	}

	public void showQuickTip() {
		Intent splashPageIntent = new Intent(activity,
				SplashPageActivity.class);
		// The flag is passed as the string "true", not a boolean extra.
		splashPageIntent.putExtra("showQuickTip", "true");
		startActivity(splashPageIntent);
	}
}
