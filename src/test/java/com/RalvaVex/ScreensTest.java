package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.RalvaVex.elements.StorageOptions;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import box.Box;

/** The local tab, the USB internet screen and the joins of issue 11, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Box box;

	@Before
	public void startBox() throws Exception {
		new File(folder.getRoot(), "SD").mkdir();
		box = new Box(folder.getRoot());
		box.start(0, false, 0);
		// The phone is on the box's Wi-Fi at 127.0.0.5; the gateway search makes the box 127.0.0.1.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf(info).setSSID("Box");
		shadowOf(info).setBSSID("02:00:00:00:00:00");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get();
		Device.DriveIP = Utilities.HostName = Utilities.intToDefaultGateway(
				((WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE))
						.getConnectionInfo().getIpAddress()).toString().substring(1);
		Device.DriveWebPort = String.valueOf(box.webPort());
		Utilities.HostPort = String.valueOf(box.davPort());
		Utilities.setBaseURI();
		Device.setStrictMode();
	}

	@After
	public void stopBox() throws Exception {
		box.stop();
	}

	private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean latestSays(Activity a, int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && a.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	private static void tap(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void localTabOpensTheTappedStorage() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TOGOBox_ref", 0).edit()
				.putInt("showDialogIndex", 1).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("tgb_splash", 0).edit()
				.putBoolean("show_splash_page", false).commit();
		// Extras without "isTogobox" select the local tab.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("x", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		tap((ListView) main.findViewById(R.id.listView), 0);

		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FileExplorer.class.getName(), open.getComponent().getClassName());
		assertEquals("phone", open.getStringExtra("fragmentType"));
		assertEquals(StorageOptions.paths[0], open.getStringExtra("folderPath"));
		assertEquals("Memory 1", open.getStringExtra("fileName"));
	}

	private SettingInternetSetupUSB openUsb() {
		return Robolectric.buildActivity(SettingInternetSetupUSB.class).setup().get();
	}

	private void save(SettingInternetSetupUSB usb, String proto) throws Exception {
		usb.findViewById(R.id.btnSave).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> latestSays(usb, R.string.done), 15);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(usb).getResultCode());
		assertTrue(usb.isFinishing());
		// what SettingStatus reads to show the USB connection's kind
		assertEquals(proto, Device.getWANInfo().get("wan_prototype"));
	}

	@Test
	public void usbScreenSetsEachModeOnTheBox() throws Exception {
		SettingInternetSetupUSB usb = openUsb();
		usb.findViewById(R.id.btnModem).performClick();
		usb.findViewById(R.id.btnSave).performClick();
		assertTrue(latestSays(usb, R.string.input_apn));
		assertEquals("dhcp", Device.getWANInfo().get("wan_prototype"));

		((EditText) usb.findViewById(R.id.edtAPN)).setText("internet");
		save(usb, "wwan");

		usb = openUsb();
		// the box's current choice is shown
		assertEquals(View.VISIBLE, usb.findViewById(R.id.lnModem).getVisibility());
		usb.findViewById(R.id.btnAndroid).performClick();
		save(usb, "htc");

		usb = openUsb();
		usb.findViewById(R.id.btnIPhone).performClick();
		save(usb, "iphone");
	}

	@Test
	public void copyScreenShowsItsLoadingText() throws Exception {
		SelectModeActivity.SelectedItems = new ArrayList<>();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CopyDestination.class)
				.putExtra("fragmentType", "card").putExtra("folderPath", Utilities.HostWebURL + Utilities.CARD_BASE);
		CopyDestination copy = Robolectric.buildActivity(CopyDestination.class, start).setup().get();
		ListView list = (ListView) copy.findViewById(R.id.lvFilesCopyDestination);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list, 1); // the box
		tap(list, 1); // its SD card
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(copy.getString(R.string.loading), String.valueOf(shadowOf(loading).getMessage()));
	}

	@Test
	public void renamedPhotoLeavesNoCachedCopy() throws Exception {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "SD/a.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Utilities.RalvaVex_CACHE = RuntimeEnvironment.getApplication().getExternalCacheDir().getAbsolutePath()
				+ Utilities.RalvaVex_CACHE_NAME;
		File cache = new File(Utilities.RalvaVex_CACHE, "PhotoView");

		// as FileExplorer opens a photo on the box's SD card
		Intent view = new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class)
				.putExtra("folderPath", Utilities.HostWebURL + Utilities.CARD_BASE).putExtra("fileName", "a.jpg")
				.putExtra("fragmentType", "card")
				.putStringArrayListExtra("fileList", new ArrayList<>(Arrays.asList("a.jpg")));
		ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
		View page = viewer.findViewById(R.id.viewPager);
		waitFor(() -> ((ImageView) page.findViewWithTag("0_image")).getDrawable() != null, 10); // the photo shows
		assertEquals(1, cache.list().length);

		viewer.findViewById(R.id.menu_edit).performClick();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10); // the file's details are loaded
		edit.findViewById(R.id.layoutFileName).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("b");
		rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // its OK
		waitFor(() -> new File(folder.getRoot(), "SD/b.jpg").exists() && cache.list().length == 0, 10);
	}

	@Test
	public void walkthroughOpensUntilDontShow() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent walkthrough = shadowOf(main).getNextStartedActivity();
		assertEquals(ExplanationPageActivity.class.getName(), walkthrough.getComponent().getClassName());

		ExplanationPageActivity page = Robolectric.buildActivity(ExplanationPageActivity.class, walkthrough)
				.setup().get();
		page.findViewById(R.id.btn_expage_dontshow).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals(SplashPageActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
