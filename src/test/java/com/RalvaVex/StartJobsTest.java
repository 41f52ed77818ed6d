/*
 * Exercises the app's first screens under Robolectric: MainActivity's three tabs, the splash
 * walkthrough and its quick tip, the box tab's search, storage rows, eject and firmware upgrade,
 * and the settings tab's row enabling. Most tests go through launch, which commits the preference
 * and intent extras that let MainActivity skip the splash. They then wait on the main looper for
 * the box tab's background search. MainActivity.isFirmwareChecked is a static that carries over
 * between tests, so each test that depends on it sets it first. Tests that make the box hang or
 * vanish pair returnsAtOnce with waitFor, showing that the main thread never blocks and the
 * not-found dialog still appears.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 1-3 and 6-9 (launch, splash, quick tip, box tab, eject, firmware, settings), run as a user runs them. */
public class StartJobsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** MainActivity as the splash page opens it once the walkthrough was seen. */
	private ActivityController<MainActivity> launch(boolean togobox) {
		// The phone's system creates the backup service that MainActivity starts, on the main thread.
		Robolectric.buildService(ServiceAutoBackup.class).create();
		// Committed synchronously before the activity is built, so its onCreate already reads the
		// value.
		app.getSharedPreferences("TOGOBox_ref", 0).edit().putInt("showDialogIndex", 1).commit();
		// The extra is the string "true", the same form the splash screen sends, which the
		// first-run test asserts.
		Intent start = new Intent(app, MainActivity.class).putExtra("splash_has_been_shown", "true")
				.putExtra("isTogobox", togobox);
		return Robolectric.buildActivity(MainActivity.class, start).setup();
	}

	/** The phone's Wi-Fi is switched off (the host's part: no network at all). */
	private void wifiOff() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// An empty connection info is set before disabling, so nothing still reports a network or
		// gateway.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		wifi.setWifiEnabled(false);
	}

	/** The phone moves to a network whose gateway the app has not checked yet. */
	private String notFound() {
		// Returns the not-found dialog's text, which the tests compare with the shown message.
		return app.getString(R.string.please_check_tgb_with_blue_light);
	}

	private static String row(ListView list, int i) {
		// Builds a fresh row view with no convertView and reads its file-name text.
		return text(list.getAdapter().getView(i, null, list), R.id.tvFileName);
	}

	@Test
	public void launchShowsTheThreeTabs() throws Exception {
		// Set so no firmware dialog covers the tabs during this test.
		MainActivity.isFirmwareChecked = true;
		ActivityController<MainActivity> c = launch(false);
		MainActivity main = c.get();
		// MainActivity starts the backup service as it opens.
		assertEquals(ServiceAutoBackup.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Memory 1", row((ListView) main.findViewById(R.id.listView), 0));
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// Idling lets the newly selected tab build its views before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row((ListView) main.findViewById(R.id.listView2), 0).startsWith("SD"));
		waitFor(() -> !text(main.findViewById(android.R.id.content), R.id.tvBattery).isEmpty(), 15); // the tab's search is done
		main.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The settings tab's row 6 is About.
		assertEquals(main.getString(R.string.about), row((ListView) main.findViewById(R.id.listView), 6));
		// the screen and the box tab let go of the Wi-Fi locks they took
		c.pause().stop().destroy();
		// After destroy no Wi-Fi lock may remain held.
		assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void firstRunSplashFindsTheBoxAndSavesTheGuideChoice() throws Exception {
		// Only the preference is set, without the splash extras, so MainActivity opens the splash
		// page instead of the tabs.
		app.getSharedPreferences("TOGOBox_ref", 0).edit().putInt("showDialogIndex", 1).commit();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(SplashPageActivity.class.getName(), open.getComponent().getClassName());

		SplashPageActivity splash = Robolectric.buildActivity(SplashPageActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager_splash);
		// The pages are built and filled after the search, so the wait covers both the adapter and
		// the text of the tagged views.
		waitFor(() -> pager.getAdapter() != null && pager.findViewWithTag("1_fifth_text") != null
				&& splash.getString(R.string.plugged).equals(((TextView) pager.findViewWithTag("1_sixth_text")).getText().toString()), 10);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(splash.getString(R.string.plugged), ((TextView) pager.findViewWithTag("1_fifth_text")).getText().toString());
		assertTrue(((TextView) pager.findViewWithTag("1_fourth_text")).getText().toString().startsWith("Storage extended"));
		// the box's Wi-Fi is open: the warning and its Setup now button show
		View found = pager.findViewWithTag("0_first_btn");
		assertEquals(View.VISIBLE, found.getVisibility());
		found.performClick();
		assertEquals(SettingWiFiSecurity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// Jumps to the last of the eight pages without animation, where the start button is.
		pager.setCurrentItem(7, false);
		shadowOf(Looper.getMainLooper()).idle();
		View start = splash.findViewById(R.id.btn_splashpage_start);
		start.performClick();
		assertEquals(splash.getString(R.string.want_to_show_guide), message(dialog()));
		press(AlertDialog.BUTTON_NEUTRAL); // No
		// Answering No stores false, so the guide is not shown on later starts.
		assertFalse(app.getSharedPreferences("tgb_splash", 0).getBoolean("show_splash_page", true));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals("true", main.getStringExtra("splash_has_been_shown"));
		// The splash hands MainActivity the found box through the isTogobox extra.
		assertTrue(main.getBooleanExtra("isTogobox", false));
	}

	@Test
	public void splashShowsTheFoundBoxWithoutWaitingOnTheMainThread() throws Exception {
		searchDone();
		ActivityController<SplashPageActivity> c = Robolectric.buildActivity(SplashPageActivity.class).setup();
		SplashPageActivity splash = c.get();
		// get() waits for the task's result; "true" means the box was found.
		assertEquals("true", splash.tsk.get()); // found
		muteBox(); // then the box hangs before its Wi-Fi settings are read
		// Five seconds of looper time must pass without blocking while the Wi-Fi read hangs.
		returnsAtOnce(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)));
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager_splash);
		waitFor(() -> pager.getAdapter() != null, 10);
		// The first page still shows the connected message.
		assertEquals(splash.getString(R.string.congrats_tgb_is_connected), text(pager.getChildAt(0), R.id.firstTextView));
		c.pause();
	}

	@Test
	public void thirdFailedSearchOpensTheQuickTip() throws Exception {
		// Without Wi-Fi and without the box every search fails.
		wifiOff();
		box.stop();
		MainActivity main = launch(true).get();
		// The first two failures each show the not-found dialog and its Try again starts another
		// search.
		for (int i = 0; i < 2; i++) {
			waitFor(() -> dialog() != null, 5);
			assertEquals(main.getString(R.string.please_check_tgb_with_blue_light), message(dialog()));
			press(AlertDialog.BUTTON_POSITIVE); // Try again
		}
		// After the third failure MainActivity starts the quick tip instead of a dialog; peek
		// leaves the intent queued for the next line.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5);
		Intent tip = shadowOf(main).getNextStartedActivity();
		assertEquals("true", tip.getStringExtra("showQuickTip"));

		SplashPageActivity splash = Robolectric.buildActivity(SplashPageActivity.class, tip).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager_splash);
		// The quick tip has two pages, not the walkthrough's eight.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(splash.getString(R.string.tgb_not_found_please_check), text(pager.getChildAt(0), R.id.firstTextView));
		splash.findViewById(R.id.btn_splashpage_start).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** The box tab once its search has filled in the rows. */
	private ListView boxTab(MainActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.listView2);
		// Row 1 reads USB followed by a bracket only after the search filled the rows.
		waitFor(() -> row(list, 1).startsWith("USB ("), 15);
		return list;
	}

	@Test
	public void tryAgainLoadsTheBoxOnceItAnswers() throws Exception {
		MainActivity.isFirmwareChecked = true;
		searchDone(); // where the box was last seen
		wifiOff();
		MainActivity main = launch(true).get();
		waitFor(() -> notFound().equals(message(dialog())), 5);
		// Try again runs a new search, which must load the rows and battery once the box answers.
		press(AlertDialog.BUTTON_POSITIVE); // Try again
		boxTab(main);
		waitFor(() -> !text(main.findViewById(android.R.id.content), R.id.tvBattery).isEmpty(), 5);
	}

	@Test
	public void boxTabSearchesOffTheMainThread() throws Exception {
		MainActivity.isFirmwareChecked = true;
		joinWifi("127.0.0.1"); // where the app's discovery can listen
		ActivityController<MainActivity> c = launch(true);
		boxTab(c.get());
		// Pausing before muting means the resume below starts a fresh search that meets the hung
		// box.
		c.pause();
		muteBox();
		roam();
		returnsAtOnce(() -> {
			c.resume();
			shadowOf(Looper.getMainLooper()).idle();
		});
		// The not-found dialog must still follow once the hung search gives up.
		waitFor(() -> notFound().equals(message(dialog())), 40);
	}

	@Test
	public void firmwareCheckAsksTheBoxOffTheMainThread() throws Exception {
		MainActivity.isFirmwareChecked = false;
		View tab = launch(true).get().findViewById(android.R.id.content);
		// what the tab hands to the main thread runs, one step at a time, until its rows show
		for (int i = 0; i < 1000 && text(tab, R.id.tvBattery).isEmpty(); i++) {
			Thread.sleep(10);
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Waits up to ten seconds of real time for the next task to be posted to the main thread.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10); // then comes its firmware check
		// The box is muted just before that task runs, so the firmware check meets a hung box.
		muteBox();
		returnsAtOnce(() -> shadowOf(Looper.getMainLooper()).idle());
		// The flag is set even though the box never answered the check.
		assertTrue(MainActivity.isFirmwareChecked);
	}

	@Test
	public void boxTabShowsStorageAndBattery() throws Exception {
		box.battery = 77;
		MainActivity main = launch(true).get();
		ListView list = boxTab(main);
		// Both storage rows show a free size once the box's storage was read.
		assertTrue(row(list, 0).matches("SD \\(.+ free\\)"));
		assertTrue(row(list, 1).matches("USB \\(.+ free\\)"));
		waitFor(() -> "77%".equals(text(main.findViewById(android.R.id.content), R.id.tvBattery)), 5);
		// Tapping the USB row opens the file explorer with usb as its fragment type.
		tap(list, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FileExplorer.class.getName(), open.getComponent().getClassName());
		assertEquals("usb", open.getStringExtra("fragmentType"));
	}

	@Test
	public void boxTabFindsTheBoxOverMdnsWhenTheGatewayIsNotIt() throws Exception {
		// the box is a client on a home router's Wi-Fi, its own process, reachable only through what it announces
		box.stop();
		// The box runs in its own JVM with the test class path, so the app can only learn of it
		// through its announcements; error output is merged into the stream read below.
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path"), "box.Box",
				folder.getRoot().getPath(), "--mdns", "--web", "8080").redirectErrorStream(true).start();
		try {
			BufferedReader said = new BufferedReader(new InputStreamReader(other.getInputStream()));
			// Reads the box's output until a line ends with mDNS on.
			for (String line = ""; !line.endsWith("mDNS on"); line = said.readLine()) // up and announcing
				assertNotNull(line);
			joinWifi("127.0.0.1"); // the home router's network, not the box's own
			// Gives the connection a BSSID, as a router's network has.
			shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setBSSID("02:00:00:00:00:01");
			MainActivity main = launch(true).get();
			ListView list = (ListView) main.findViewById(R.id.listView2);
			// Up to 40 rounds, since discovery takes longer than the gateway search.
			waitFor(() -> row(list, 0).matches("SD \\(.+ free\\)") && row(list, 1).matches("USB \\(.+ free\\)"), 40);
			waitFor(() -> "100%".equals(text(main.findViewById(android.R.id.content), R.id.tvBattery)), 5);
			// The web URL the app stores points at port 8081 on loopback, learned from the
			// announcement.
			assertEquals("http://127.0.0.1:8081", Utilities.HostWebURL);
			// the box goes away: the tab's next search finds nothing and says so
			other.destroy();
			other.waitFor();
			// With the process gone the next search finds nothing and the not-found dialog shows.
			waitFor(() -> notFound().equals(message(dialog())), 40);
		} finally {
			// Runs again in finally so the process never outlives a failed assertion.
			other.destroy();
			other.waitFor();
			Device.DriveIP = "0.0.0.0"; // the box's CGI paths at :8080 are built anew by the next search
			Device.buildPathsAndAuth();
		}
	}

	@Test
	public void ejectSdThenUsb() throws Exception {
		MainActivity.isFirmwareChecked = true; // the firmware was checked earlier in this run
		MainActivity main = launch(true).get();
		ListView list = boxTab(main);
		for (int i = 0; i < 2; i++) {
			// The eject icon of row i, taken from a fresh row view.
			View eject = list.getAdapter().getView(i, null, list).findViewById(R.id.imvDetail);
			eject.performClick();
			// The icon hides as soon as it is clicked.
			assertEquals(View.GONE, eject.getVisibility());
			assertEquals(main.getString(i == 0 ? R.string.ejectd_sd_successfully : R.string.ejectd_usb_successfully),
					message(dialog()));
			press(AlertDialog.BUTTON_POSITIVE);
			// A final copy of i, since the lambda cannot capture the loop variable.
			final int r = i;
			waitFor(() -> row(list, r).contains(main.getString(R.string.not_plugged)), 10);
		}
		assertEquals(-1L, Device.getFreeSpace("card")); // the box reports both not plugged
		assertEquals(-1L, Device.getFreeSpace("usb"));
	}

	@Test
	public void firmwareUpgradeWaitsForBatteryThenUpdatesTheBox() throws Exception {
		MainActivity.isFirmwareChecked = false; // a fresh run of the app
		// 30% and not charging is the state that makes the first attempt refuse the update.
		box.battery = 30;
		box.charging = false;
		MainActivity main = launch(true).get();
		for (int pass = 0; pass < 2; pass++) {
			// Waits for a dialog whose view holds the firmware version field, since other dialogs
			// may show first.
			waitFor(() -> dialog() != null && shadowOf(dialog()).getView() != null
					&& shadowOf(dialog()).getView().findViewById(R.id.txt_firmware_version) != null, 20);
			assertEquals("1.0.12", text(shadowOf(dialog()).getView(), R.id.txt_firmware_version));
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(main.getString(R.string.begin_update_right_now), message(dialog()));
			press(AlertDialog.BUTTON_POSITIVE);
			if (pass == 0) { // refused: low battery, not charging
				assertTrue(text(shadowOf(dialog()).getView(), R.id.txt_baterry_level).contains("30%"));
				press(AlertDialog.BUTTON_NEGATIVE);
				// The battery is raised and the flag reset, so the check runs again and offers the
				// update a second time.
				box.battery = 100;
				MainActivity.isFirmwareChecked = false;
			}
		}
		// The reboot notice follows the update.
		waitFor(() -> main.getString(R.string.wg_c10_will_reboot).equals(message(dialog())), 20);
		assertEquals("1.0.12", Device.getFirmwareVersion());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen may sleep again
		press(AlertDialog.BUTTON_NEGATIVE);
		// Its negative button closes MainActivity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsRowsNeedTheBoxButHelpAndAbout() throws Exception {
		wifiOff();
		ActivityController<MainActivity> c = launch(false);
		MainActivity main = c.get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		// The settings tab searches, and without Wi-Fi the not-found dialog shows.
		waitFor(() -> dialog() != null, 5); // not found
		press(AlertDialog.BUTTON_POSITIVE);
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Without the box only rows 5 and 6, help and about, are enabled.
		for (int i = 0; i < 7; i++)
			assertEquals(i >= 5, list.getAdapter().isEnabled(i));
		tap(list, 6);
		assertEquals(SettingAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Wi-Fi is joined and turned on again; the pause and resume below start a new search.
		joinWifi("127.0.0.5");
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		c.pause().resume();
		// Row 0 turns enabled once the search finds the box.
		waitFor(() -> list.getAdapter().isEnabled(0), 15);
		// Rows 0 to 4 open these screens in this order.
		Class<?>[] screens = { SettingDevice.class, SettingWiFiSecurity.class, SettingInternetSetup.class,
				SettingStatus.class, SettingAutoBackup.class };
		for (int i = 0; i < screens.length; i++) {
			tap(list, i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// the box hangs, and an earlier request of the app to it is still under way: the tab's resume returns at once
		muteBox();
		Device.getWLANInfoWithTimeout(1); // gives up at once; its request goes on
		returnsAtOnce(() -> c.pause().resume());
		wifiOff(); // the search that follows the check then ends at once
		waitFor(() -> main.getString(R.string.please_check_tgb_with_blue_light).equals(message(dialog())), 15);
	}
}
