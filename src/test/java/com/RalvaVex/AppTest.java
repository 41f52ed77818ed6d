/*
 * Sets up the shared fixture for app-level tests. Before each test it starts a Box server over a
 * temporary folder that holds SD and USB folders, and it puts the shadow Wi-Fi on the box's
 * network. After each test it closes any sockets that took over the box's ports and stops the box.
 * Subclasses call searchDone before opening screens that need the box's host and ports. The static
 * helpers drive dialogs, popups and lists and wait for background work through the main looper.
 */
package com.RalvaVex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import box.Box;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

/**
 * The host's part for tests that run the app as a user does: the box stand-in on loopback at the
 * ports the app's gateway search uses (web 80, WebDAV 8081), serving an SD card and a USB drive, and
 * the phone's Wi-Fi joined to the box's network at 127.0.0.5, so that the gateway is 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The folder's root is the box's root, so files a test writes under sd or usb are what the box
	 * serves.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Box box;
	protected File sd, usb;
	/**
	 * Server sockets bound on the box's ports by muteBox or by subclasses. stopBox closes them
	 * before stopping the box, which frees the ports for the next test.
	 */
	final List<ServerSocket> muted = new ArrayList<ServerSocket>();

	@Before
	public void startBox() throws Exception {
		new File("/storage").mkdirs(); // a phone always has it; StorageOptions lists it
		sd = folder.newFolder("SD");
		usb = folder.newFolder("USB");
		box = new Box(folder.getRoot());
		// The box serves WebDAV on 8081 and its web pages on 80, the port values that searchDone
		// writes.
		box.start(8081, false, 80);
		joinWifi("127.0.0.5");
	}

	/** Leaves things as the app's gateway search does once it has found the box, for screens opened after it. */
	protected static void searchDone() throws Exception {
		// The activity is built but not set up, so only the static field gets a context and none
		// of its lifecycle runs. InetAddress.toString begins with "/" when there is no host name,
		// so substring(1) leaves the bare address. The host and ports are set before setBaseURI
		// and buildPathsAndAuth are called.
		MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get();
		WifiManager wifi = (WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE);
		Device.DriveIP = Utilities.HostName = Utilities.intToDefaultGateway(wifi.getConnectionInfo().getIpAddress())
				.toString().substring(1);
		Device.DriveWebPort = "80";
		Utilities.HostPort = "8081";
		Utilities.setBaseURI();
		Device.buildPathsAndAuth();
	}

	@After
	public void stopBox() throws Exception {
		for (ServerSocket s : muted)
			s.close();
		box.stop();
	}

	/** The box hangs: its web and WebDAV ports take connections and never answer. */
	protected void muteBox() throws Exception {
		// The box stops first so that both ports are free. The plain sockets are never accepted
		// from, so a client's connection sits in the backlog of 50 and no bytes ever arrive.
		box.stop();
		for (int port : new int[] { 80, 8081 })
			muted.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/** Runs a step on the main thread, as a tap does, and checks that it returns within a second, before a hung box's shortest wait: the box check reads for 1.5 s. */
	protected static void returnsAtOnce(Runnable step) {
		// nanoTime is monotonic, and 1_000_000_000 ns is one second.
		long start = System.nanoTime();
		step.run();
		assertTrue("the main thread waited", System.nanoTime() - start < 1_000_000_000L);
	}

	/** The phone joins the box's Wi-Fi with this address (0.0.0.0: Wi-Fi off). */
	protected static void joinWifi(String ip) throws Exception {
		// Builds the connection that joinWifi's callers and roam read: the given address, the SSID
		// Box and a fixed BSSID that roam later changes.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSSID("Box");
		shadowOf(info).setBSSID("02:00:00:00:00:00");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** The phone reaches the box through another access point, one whose gateway the app has not checked yet. */
	protected static void roam() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Only the BSSID changes; the address and SSID set by joinWifi stay, so the app sees a new
		// access point on the same network.
		shadowOf(wifi.getConnectionInfo()).setBSSID("02:00:00:00:00:02");
	}

	/** Lets background work run and delivers what it posts to the main thread, until done. */
	protected static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		// Each round sleeps 25 ms of real time, so background threads progress, then advances the
		// looper 25 ms to deliver what they posted. Ten seconds gives 400 rounds. The final assert
		// checks once more, so a condition met on the last round still passes.
		for (int i = 0; i < seconds * 40 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The dialog on top, if one shows. */
	protected static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null once the latest dialog has been dismissed, so callers can tell that no
		// dialog shows; message returns null for a null dialog.
		return d != null && d.isShowing() ? d : null;
	}

	protected static String message(AlertDialog d) {
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button of the dialog on top and lets its handler run. */
	protected static void press(int button) {
		// A dialog must be showing, because dialog() returns null otherwise. idle runs whatever
		// the button's handler posted.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the row of the popup menu on top that shows this title. */
	protected static void popupRow(String title) {
		// Every child of the popup's content is cast to TextView. Every row whose text matches is
		// clicked, and nothing happens when none matches.
		ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i)).getText().toString().equals(title))
				rows.getChildAt(i).performClick();
	}

	protected static void tap(ListView list, int row) {
		// Builds the row's view from the adapter and passes row as both position and id; the row
		// is an adapter position with no header offset added.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
