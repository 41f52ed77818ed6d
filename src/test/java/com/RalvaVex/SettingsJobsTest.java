/*
 * Drives the settings screens through Robolectric against a running Box server and checks both the
 * dialogs the screens show and the settings the box then reports through Device. The screens
 * covered are device name, Wi-Fi security, the internet overview, wired and wireless WAN, status
 * with reboot and factory default, help pages and about. Every test starts after searchDone in the
 * @Before, builds an activity, lets its background reads finish while the main looper is idled,
 * acts through clicks and dialog buttons, and reads the result back from the box. Several tests
 * then stop, mute or hang the box and wrap the user's action in returnsAtOnce. They then wait for
 * cannot_communicate, so a screen that blocks the main thread or stays silent fails. The helpers
 * later, confirmUntilDone, swipeLeft and shows hold the repeated long waits, gestures and view
 * searches.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import box.Box;

/** The settings tab's jobs (J21-J25, J27-J29), each run as a user runs it against the box stand-in. */
public class SettingsJobsTest extends AppTest {

	@Before
	public void boxFound() throws Exception {
		// The settings screens rely on the search the settings tab ran before; it is set as that
		// search sets it.
		searchDone();
	}

	/** As waitFor, with the main thread's clock a second ahead each step, past the screens' long delays. */
	private static void later(BooleanSupplier done, int steps) throws InterruptedException {
		// Stops as soon as done holds. Each pass sleeps 50 ms of real time so background threads
		// can advance, then moves the main looper one second ahead. With steps of 600 the screen
		// sees up to ten minutes of its own time in at most about 30 s of real time.
		for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Checked once more after the loop, so running out of steps fails the test instead of
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		// Casts to TextView, so the id must name a TextView or subclass in the activity's layout.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void setText(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** OK on the confirm, then the wait for the phone to rejoin, then Done: the screen closes with OK. */
	private static void confirmUntilDone(Activity a) throws InterruptedException {
		// The first OK confirms the save. The screen then waits on its own clock for the phone to
		// rejoin, which is why later gets 600 one-second steps before the done message must show.
		press(AlertDialog.BUTTON_POSITIVE);
		later(() -> a.getString(R.string.done).equals(message(dialog())), 600);
		press(AlertDialog.BUTTON_POSITIVE);
		// The result code is checked before isFinishing, so the assertion covers both that the
		// screen closes and how it closes.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void deviceIsRenamed() throws Exception {
		// setup runs create, start and resume; the name is read in the background, so the test
		// polls for it rather than reading it at once.
		SettingDevice dev = Robolectric.buildActivity(SettingDevice.class).setup().get();
		waitFor(() -> text(dev, R.id.tvName).equals("Box"), 10);
		// The web address shown is built from the loopback host the box is reached on.
		assertEquals("http://127.0.0.1", text(dev, R.id.tvGUI));

		dev.findViewById(R.id.layout_deviceName).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("  ");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dev.myProgress.isShowing()); // a blank name is not sent

		dev.findViewById(R.id.layout_deviceName).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("Den Box");
		press(AlertDialog.BUTTON_POSITIVE);
		// The rejoin message comes after the screen's delay, so later advances the main clock
		// instead of plain waitFor.
		later(() -> dev.getString(R.string.reestablish_wireless_lan_message_security).equals(message(dialog())), 60);
		// The negative button on the rejoin message closes the screen.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dev.isFinishing());

		ActivityController<SettingDevice> c = Robolectric.buildActivity(SettingDevice.class).setup();
		SettingDevice again = c.get();
		// A freshly opened screen shows the new name, so the rename reached the box and was not
		// only shown locally.
		waitFor(() -> text(again, R.id.tvName).equals("Den Box"), 10);

		// the screen is destroyed during the wait after a rename: nothing shows on it afterwards
		again.findViewById(R.id.layout_deviceName).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("Box");
		press(AlertDialog.BUTTON_POSITIVE);
		// Waits until the box holds the new name, so the destroy below lands inside the wait that
		// follows a rename.
		waitFor(() -> "Box".equals(Device.getWLANInfo().get("wl_ssid")), 10);
		c.pause().stop().destroy();
		// Twenty seconds of main-looper time runs every delayed step the destroyed screen had
		// posted; a null dialog afterwards shows none of them opened a window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(null, dialog());

		// the box hangs: OK on a new name returns at once, and the screen tells that the box does not answer
		SettingDevice hung = Robolectric.buildActivity(SettingDevice.class).setup().get();
		waitFor(() -> text(hung, R.id.tvName).equals("Box"), 10);
		// From here on the box holds an earlier request open, so the rename below can get no
		// answer.
		hangBox();
		hung.findViewById(R.id.layout_deviceName).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("Den Box");
		// Wrapped in returnsAtOnce, so a rename that waited on the network on the main thread
		// would fail the test.
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		// The failure must still reach the user as the cannot_communicate dialog.
		waitFor(() -> hung.getString(R.string.cannot_communicate).equals(message(dialog())), 15);
	}

	/** The box hangs, and an earlier request of the app to it is still under way, ahead of the app's next ones. */
	private void hangBox() throws Exception {
		// Requests after this point queue behind the one left open on the next line.
		muteBox();
		Device.getWLANInfoWithTimeout(1); // gives up at once; its request goes on
	}

	@Test
	public void wifiSecurityIsSet() throws Exception {
		SettingWiFiSecurity sec = Robolectric.buildActivity(SettingWiFiSecurity.class).setup().get();
		Spinner mode = (Spinner) sec.findViewById(R.id.spSecMode);
		// The mode spinner moves only once the box's settings were read, so polling it is the wait
		// for the read.
		waitFor(() -> mode.getSelectedItemPosition() == 3, 10); // the box's network is open
		mode.setSelection(0); // WPA2-PSK
		setText(sec, R.id.etPassword, "secret123");
		setText(sec, R.id.etRetypePassword, "secret321");
		// Password and retype differ, so the error dialog shows and nothing is sent.
		sec.findViewById(R.id.btSaveWifiSecurity).performClick();
		assertEquals(sec.getString(R.string.retype_password_not_same), message(dialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		// The box still reports disabled, which proves the mismatched save did not reach it.
		assertEquals("disabled", Device.getWLANInfo().get("wl_security_mode"));

		setText(sec, R.id.etPassword, "secret123 "); // the same key, typed with a space after it both times
		setText(sec, R.id.etRetypePassword, "secret123 ");
		sec.findViewById(R.id.btSaveWifiSecurity).performClick();
		// The rejoin message follows a delay on the main clock, hence later with 60 one-second
		// steps.
		later(() -> sec.getString(R.string.reestablish_wireless_lan_message_security).equals(message(dialog())), 60);
		// Spinner position 0 is saved on the box as psk2.
		assertEquals("psk2", Device.getWLANInfo().get("wl_security_mode"));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(sec.isFinishing());

		// the tablet turns during the wait after a save: nothing shows on the screen it replaced
		ActivityController<SettingWiFiSecurity> c = Robolectric.buildActivity(SettingWiFiSecurity.class).setup();
		SettingWiFiSecurity turned = c.get();
		// Saving needs the network name, so the test waits until the screen has read it.
		waitFor(() -> turned.ssidName.equals("Box"), 10);
		((Spinner) turned.findViewById(R.id.spSecMode)).setSelection(3);
		turned.findViewById(R.id.btSaveWifiSecurity).performClick();
		// Position 3 saves disabled; the test waits for the box to show it so the recreate below
		// falls inside the post-save wait.
		waitFor(() -> "disabled".equals(Device.getWLANInfo().get("wl_security_mode")), 10);
		// recreate replaces the activity as a rotation does; the old instance is the one whose
		// delayed steps run next.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// No dialog from the replaced screen may appear after its delays ran.
		assertEquals(null, dialog());

		// the box did not answer while the screen opened, and does when the user saves: the name never read is not sent
		box.stop();
		SettingWiFiSecurity blind = Robolectric.buildActivity(SettingWiFiSecurity.class).setup().get();
		Thread.sleep(2000); // both reads are refused at once
		// Idling delivers the failed reads' results to the screen before the box comes back.
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh Box on the same folder answers again before the user saves.
		box = new Box(folder.getRoot());
		box.start(8081, false, 80);
		((Spinner) blind.findViewById(R.id.spSecMode)).setSelection(3);
		// The save runs with a network name that was never read.
		blind.findViewById(R.id.btSaveWifiSecurity).performClick();
		waitFor(() -> blind.getString(R.string.cannot_communicate).equals(message(dialog())), 10);
		// The box keeps its name, so the screen refused to save instead of sending an empty or
		// stale name.
		assertEquals("Box", Device.getWLANInfo().get("wl_ssid"));

		// the box hangs: saving, and opening the screen, return at once
		press(AlertDialog.BUTTON_NEGATIVE);
		// After recreate the controller returns the replacing activity, not the one built at the
		// start.
		SettingWiFiSecurity shown = c.get(); // the screen that replaced the turned one, with the box's name read
		waitFor(() -> shown.ssidName.equals("Box"), 10);
		hangBox();
		// Both the save and the opening of another screen are wrapped in returnsAtOnce while the
		// box hangs.
		returnsAtOnce(() -> shown.findViewById(R.id.btSaveWifiSecurity).performClick());
		waitFor(() -> shown.getString(R.string.cannot_communicate).equals(message(dialog())), 15);
		returnsAtOnce(() -> Robolectric.buildActivity(SettingWiFiSecurity.class).setup());
	}

	@Test
	public void internetOverviewShowsTheActiveLink() throws Exception {
		ActivityController<SettingInternetSetup> c = Robolectric.buildActivity(SettingInternetSetup.class).setup();
		SettingInternetSetup setup = c.get();
		ListView list = (ListView) setup.findViewById(R.id.listView);
		// The adapter is set only once the load ends; three rows means the overview was filled.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10);
		View wired = list.getAdapter().getView(0, null, list);
		assertEquals(setup.getString(R.string.wired_internet), ((TextView) wired.findViewById(R.id.txt_name)).getText().toString());
		// The wired row shows the connecting state as its value.
		assertEquals(setup.getString(R.string.connecting), ((TextView) wired.findViewById(R.id.txt_value)).getText().toString());
		// Row 1 is built from a layout without a value field, so findViewById returns null there.
		assertEquals(null, list.getAdapter().getView(1, null, list).findViewById(R.id.txt_value));
		// scrolled: the list hands back another row's view to reuse
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals(setup.getString(R.string.connecting), ((TextView) reused.findViewById(R.id.txt_value)).getText().toString());
		reused = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
		assertEquals(setup.getString(R.string.wireless_internet), ((TextView) reused.findViewById(R.id.txt_name)).getText().toString());

		// Tapping row 1 opens the wireless setup screen.
		tap(list, 1);
		Intent wisp = shadowOf(setup).getNextStartedActivity();
		assertEquals(SettingInternetSetupWISP.class.getName(), wisp.getComponent().getClassName());
		// An OK result from the wireless screen closes the overview as well.
		shadowOf(setup).receiveResult(wisp, Activity.RESULT_OK, null);
		assertTrue(setup.isFinishing());
		c.pause(); // stops its refresh timer
	}

	@Test
	public void internetOverviewLeftWhileTheBoxHangs() throws Exception {
		muteBox();
		ActivityController<SettingInternetSetup> c = Robolectric.buildActivity(SettingInternetSetup.class).setup();
		// Real time is measured from here because the load runs on its own thread, not on the
		// looper clock.
		long start = System.nanoTime();
		c.get().findViewById(R.id.btBackInternetSetup).performClick(); // the user leaves at once
		c.pause();
		// the load started on opening gives up after three tries of 1.5 s
		waitFor(() -> System.nanoTime() - start > 7_000_000_000L, 10);
		assertEquals(null, message(dialog())); // no failure shown on the closed screen
	}

	/** The screen reads the box's WAN setting while its progress dialog shows. */
	private SettingInternetSetupEthernet openEthernet() throws Exception {
		SettingInternetSetupEthernet eth = Robolectric.buildActivity(SettingInternetSetupEthernet.class).setup().get();
		// The progress dialog closes once the WAN read ends, whether it succeeded or failed.
		waitFor(() -> !eth.myProgress.isShowing(), 15);
		return eth;
	}

	@Test
	public void wiredInternetIsSetEachWay() throws Exception {
		SettingInternetSetupEthernet eth = openEthernet();
		eth.findViewById(R.id.btnStatic).performClick();
		// The last field is 300, above the 255 an address part can hold, so the save stops at
		// ip_not_valid.
		setText(eth, R.id.edtIPAddress, "192.168.8.300");
		setText(eth, R.id.edtNetmask, "255.255.255.0");
		setText(eth, R.id.edtGateway, "192.168.8.1");
		setText(eth, R.id.edtDNS1, "192.168.8.1");
		eth.findViewById(R.id.btnSave).performClick();
		assertEquals(eth.getString(R.string.ip_not_valid), message(dialog()));
		// The negative button dismisses the error and leaves the screen open for a corrected
		// address.
		press(AlertDialog.BUTTON_NEGATIVE);
		setText(eth, R.id.edtIPAddress, "192.168.8.20");
		eth.findViewById(R.id.btnSave).performClick();
		confirmUntilDone(eth);
		assertEquals("static", Device.getWANInfo().get("wan_prototype"));

		// Each mode is checked on a newly opened screen, so what it shows comes from the box, not
		// from the last screen's fields.
		SettingInternetSetupEthernet pppoe = openEthernet();
		assertEquals("192.168.8.20", text(pppoe, R.id.edtIPAddress)); // read back from the box
		assertEquals("255.255.255.0", text(pppoe, R.id.edtNetmask));
		pppoe.findViewById(R.id.btnPPPoE).performClick();
		setText(pppoe, R.id.edtUsername, "user");
		setText(pppoe, R.id.edtPassword, "pass");
		pppoe.findViewById(R.id.btnSave).performClick();
		confirmUntilDone(pppoe);
		assertEquals("pppoe", Device.getWANInfo().get("wan_prototype"));

		SettingInternetSetupEthernet dhcp = openEthernet();
		// The screen opened after the PPPoE save shows the PPPoE fields, so it restores the saved
		// mode.
		assertEquals(View.VISIBLE, dhcp.findViewById(R.id.lnPPPoE).getVisibility());
		dhcp.findViewById(R.id.btnDHCP).performClick();
		dhcp.findViewById(R.id.btnSave).performClick();
		confirmUntilDone(dhcp);
		assertEquals("dhcp", Device.getWANInfo().get("wan_prototype"));
	}

	@Test
	public void wiredInternetWaitsForAHungBoxOffTheMainThread() throws Exception {
		muteBox();
		roam();
		// A one-slot array lets the lambda below store the activity, since a lambda can only
		// capture effectively final locals.
		SettingInternetSetupEthernet[] eth = new SettingInternetSetupEthernet[1];
		returnsAtOnce(() -> eth[0] = Robolectric.buildActivity(SettingInternetSetupEthernet.class).setup().get());
		waitFor(() -> !eth[0].myProgress.isShowing(), 15);
		// With no answer to the WAN read the screen shows the DHCP fields.
		assertEquals(View.VISIBLE, eth[0].findViewById(R.id.lnDHCP).getVisibility());

		eth[0].findViewById(R.id.btnSave).performClick();
		// The confirm's OK sends the save; it must return while the request hangs.
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> eth[0].getString(R.string.cannot_communicate).equals(message(dialog())), 15);
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button on cannot_communicate closes the screen.
		assertTrue(eth[0].isFinishing());
	}

	private SettingInternetSetupWISP openWisp() throws Exception {
		SettingInternetSetupWISP wisp = Robolectric.buildActivity(SettingInternetSetupWISP.class).setup().get();
		// Two rows means the nearby networks were read; callers add exactly two entries to
		// box.nearby first.
		waitFor(() -> wisp.lv.getAdapter().getCount() == 2, 15);
		return wisp;
	}

	@Test
	public void wirelessInternetJoinsAndForgets() throws Exception {
		// Entries are added before the screen opens, since the scan is read when it opens.
		box.nearby.add("6^Cafe^aa:bb:cc:dd:ee:02^NONE^40^11b/g^none");
		box.nearby.add("11^Home^aa:bb:cc:dd:ee:01^WPA2PSK/AES^80^11b/g/n^above");
		SettingInternetSetupWISP wisp = openWisp();
		// The button reads Disconnected while no wireless uplink is joined.
		assertEquals("Disconnected", text(wisp, R.id.btConnectWISP));

		tap(wisp.lv, 1);
		((EditText) shadowOf(dialog()).getView()).setText("abc");
		press(AlertDialog.BUTTON_POSITIVE);
		// The short key is refused with a toast that holds the password label and its hint; no
		// request is sent.
		assertEquals(wisp.getString(R.string.password) + " (" + wisp.getString(R.string.wpa_hint) + ")", ShadowToast.getTextOfLatestToast());
		tap(wisp.lv, 1);
		((EditText) shadowOf(dialog()).getView()).setText("secret123");
		press(AlertDialog.BUTTON_POSITIVE);
		confirmUntilDone(wisp);
		// The stored name is compared after trim().
		assertEquals("Home", Device.getWANInfo().get("wan_wisp_ssid").toString().trim());

		SettingInternetSetupWISP again = openWisp();
		// The joined network is now in row 0 and shows the connecting state.
		View home = again.lv.getAdapter().getView(0, null, again.lv);
		assertEquals("Home", ((TextView) home.findViewById(R.id.br_txt_wifi)).getText().toString().trim());
		assertEquals(again.getString(R.string.connecting), ((TextView) home.findViewById(R.id.br_txt_status)).getText().toString());
		tap(again.lv, 0);
		press(AlertDialog.BUTTON_POSITIVE); // Forget
		press(AlertDialog.BUTTON_POSITIVE); // OK
		// As in confirmUntilDone, the forget is followed by the rejoin wait on the main clock.
		later(() -> again.getString(R.string.done).equals(message(dialog())), 600);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		// After forgetting, the box holds an empty name for the wireless uplink.
		assertEquals("", Device.getWANInfo().get("wan_wisp_ssid"));
	}

	@Test
	public void wirelessInternetWaitsForAHungBoxOffTheMainThread() throws Exception {
		box.nearby.add("6^Cafe^aa:bb:cc:dd:ee:02^NONE^40^11b/g^none");
		box.nearby.add("11^Home^aa:bb:cc:dd:ee:01^WPA2PSK/AES^80^11b/g/n^above");
		SettingInternetSetupWISP wisp = openWisp();
		muteBox();
		roam();
		// Read once, so each wait below compares against the same text.
		String noAnswer = wisp.getString(R.string.cannot_communicate);

		tap(wisp.lv, 0); // join the open network
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> noAnswer.equals(message(dialog())), 15);
		press(AlertDialog.BUTTON_NEGATIVE);

		// Marking row 1 as Saved in the screen's own list makes its tap offer Forget without
		// asking the hung box first.
		wisp.wispList.get(1).put("wisp_status", "Saved");
		tap(wisp.lv, 1);
		press(AlertDialog.BUTTON_POSITIVE); // Forget
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> noAnswer.equals(message(dialog())), 15);
		press(AlertDialog.BUTTON_NEGATIVE);

		// Marking row 0 connected makes its tap ask the box for live details, which must not block
		// the main thread.
		wisp.wispList.get(0).put("wisp_status", wisp.getString(R.string.connected));
		returnsAtOnce(() -> tap(wisp.lv, 0)); // its live details
		// More rounds here than above: the details request is given longer before the failure must
		// show.
		waitFor(() -> noAnswer.equals(message(dialog())), 30);
	}

	@Test
	public void statusRebootAndFactoryDefault() throws Exception {
		// With 42 and not charging the battery row must read as 42% followed by the not-charging
		// text.
		box.battery = 42;
		box.charging = false;
		// With the USB drive ejected the USB row must read N/A.
		Device.ejectDevice("USB");
		// The name is changed first so the factory default can be seen setting it back to Box.
		Device.setSSID("Den Box");
		Robolectric.setupService(ServiceAutoBackup.class); // the app's start runs it; Android creates it
		SettingStatus status = Robolectric.buildActivity(SettingStatus.class).setup().get();
		waitFor(() -> !text(status, R.id.tvStatusBattery).isEmpty(), 10);
		assertEquals("42% (" + status.getString(R.string.not_charging) + ")", text(status, R.id.tvStatusBattery));
		assertEquals(status.getString(R.string.wired_internet) + " (dhcp)", text(status, R.id.tvStatusInternetConnection));
		// The SD row holds a slash once its sizes were read.
		assertTrue(text(status, R.id.tvStatusSD).contains("/"));
		assertEquals("N/A", text(status, R.id.tvStatusUSB));

		status.findViewById(R.id.btnReboot).performClick();
		waitFor(() -> status.getString(R.string.reboot_tgb).equals(message(dialog())), 10);
		press(AlertDialog.BUTTON_POSITIVE);
		// The confirm's OK sends the reboot and the screen then shows its waiting message.
		waitFor(() -> status.getString(R.string.rebooting_togobox_please_wait).equals(message(dialog())), 10);
		assertEquals(1L, (long) Device.getStorageInfo().get("usb")); // the reboot brought the USB drive back
		press(AlertDialog.BUTTON_NEGATIVE);
		// Robolectric only records the kill, so the test goes on
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Cleared so the check after the factory default proves its own kill, not the reboot's.
		ShadowProcess.clearKilledProcesses();

		status.findViewById(R.id.btnDefault).performClick();
		waitFor(() -> status.getString(R.string.default_tgb).equals(message(dialog())), 10);
		press(AlertDialog.BUTTON_POSITIVE);
		// The factory default asks twice; the second dialog's negative button is its Confirm.
		assertEquals(status.getString(R.string.confirm_default_tgb), message(dialog()));
		press(AlertDialog.BUTTON_NEGATIVE); // Confirm
		waitFor(() -> status.getString(R.string.restore_all_togobox_settings_to_default).equals(message(dialog())), 10);
		// The name set to Den Box above is back to Box, so the reset reached the box.
		assertEquals("Box", Device.getWLANInfo().get("wl_ssid"));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// the box stops answering after the screen's check for it: the screen warns that it cannot reach it
		box.stop();
		SettingStatus gone = Robolectric.buildActivity(SettingStatus.class).setup().get();
		// The new screen's check finds no box and shows cannot_communicate.
		waitFor(() -> gone.getString(R.string.cannot_communicate).equals(message(dialog())), 10);

		// the box hangs: the reboot's OK, and then a button while the reboot's request is under way, return at once
		muteBox(); // the buttons' check remembers the box it saw a moment ago
		// The earlier status screen is still open and its check remembers the box, so the reboot
		// is offered although the box no longer answers.
		status.findViewById(R.id.btnReboot).performClick();
		waitFor(() -> status.getString(R.string.reboot_tgb).equals(message(dialog())), 10);
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> status.getString(R.string.rebooting_togobox_please_wait).equals(message(dialog())), 15);
		// A second button pressed while the reboot request hangs must also return at once.
		returnsAtOnce(() -> status.findViewById(R.id.btnDefault).performClick());
		waitFor(() -> status.getString(R.string.cannot_communicate).equals(message(dialog())), 15);
	}

	private static void swipeLeft(View v) {
		// Builds a drag at mid-height from 80% to 20% of the width: five moves of 12% each, 10 ms
		// apart, then the lift at 60 ms. For a width of 1000 the moves land at 680, 560, 440, 320
		// and 200.
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2, w = v.getWidth();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.12f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
		// One second of looper time lets the pager finish settling on the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Searches the page depth first and matches text by contains, so a line that only holds the
	 * address still counts.
	 */
	private static boolean shows(ViewGroup page, String s) {
		for (int i = 0; i < page.getChildCount(); i++) {
			View v = page.getChildAt(i);
			if (v instanceof ViewGroup ? shows((ViewGroup) v, s) : v instanceof TextView && ((TextView) v).getText().toString().contains(s))
				return true;
		}
		return false;
	}

	@Test
	public void helpPagesSwipeAndClose() {
		Setting_Help menu = Robolectric.buildActivity(Setting_Help.class).setup().get();
		tap((ListView) menu.findViewById(R.id.listView), 0);
		// The help screen is built from the intent the menu recorded, so its extras choose which
		// pages show.
		SettingHelp howTo = Robolectric.buildActivity(SettingHelp.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(6, howTo.mPager.getAdapter().getCount());
		swipeLeft(howTo.mPager);
		assertEquals(1, howTo.mPager.getCurrentItem());
		// The page indicator marks its second child as selected after one swipe.
		assertTrue(((ViewGroup) howTo.mIndicator).getChildAt(1).isSelected());
		howTo.layoutBack.performClick();
		assertTrue(howTo.isFinishing());

		// the device screen's network share row: the Mac page tells the box's address
		SettingDevice dev = Robolectric.buildActivity(SettingDevice.class).setup().get();
		// The network share row opens the help screen with its own set of pages.
		dev.findViewById(R.id.layout_Samba).performClick();
		SettingHelp share = Robolectric.buildActivity(SettingHelp.class, shadowOf(dev).getNextStartedActivity()).setup().get();
		swipeLeft(share.mPager);
		swipeLeft(share.mPager);
		assertEquals(2, share.mPager.getCurrentItem());
		// After two swipes the third page is shown and its text holds the loopback address the box
		// is reached on.
		assertTrue(shows(share.mPager, "127.0.0.1"));
	}

	@Test
	public void aboutClearsTheCache() throws Exception {
		Utilities.createCacheFolder(RuntimeEnvironment.getApplication()); // as the app's start does
		File photo = new File(Utilities.RalvaVex_CACHE, "PhotoView/a.jpg");
		photo.getParentFile().mkdirs();
		// setLength gives the file 3 × 1024 × 1024 = 3,145,728 bytes without writing them, which
		// the about screen reports as 3 MB.
		try (RandomAccessFile f = new RandomAccessFile(photo, "rw")) {
			f.setLength(3 * 1024 * 1024);
		}
		SettingAbout about = Robolectric.buildActivity(SettingAbout.class).setup().get();
		assertEquals("3 MB", text(about, R.id.tvInfoCache));
		about.findViewById(R.id.btClearCache).performClick();
		// Clearing removes the whole cache folder, not only the photo, and the size then reads 0
		// MB.
		assertEquals("0 MB", text(about, R.id.tvInfoCache));
		assertFalse(new File(Utilities.RalvaVex_CACHE).exists());
	}
}
