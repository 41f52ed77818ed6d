/*
 * Runs the local tab, the USB internet setup screen, the copy destination, renaming a photo and
 * the walkthrough through Robolectric, starting from the state searchDone leaves. Each test
 * follows the Intents a screen starts into the next screen. Results are read from the box, through
 * Device.getWANInfo or the sd folder, as well as from the views. The hang cases call muteBox and
 * wrap a step in returnsAtOnce, so the step must finish while the box does not answer.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The local tab, the USB internet screen and the joins between the other screens, run as a user runs them. */
public class ScreensTest extends AppTest {

	@Before
	public void findBox() throws Exception {
		searchDone();
	}

	/**
	 * True when the latest dialog's message equals the given string resource.
	 */
	private static boolean says(Activity a, int text) {
		return a.getString(text).equals(message(dialog()));
	}

	@Test
	public void localTabOpensTheTappedStorage() {
		// Written before MainActivity is built, so the screen finds it when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("TOGOBox_ref", 0).edit()
				.putInt("showDialogIndex", 1).commit();
		// as the splash page opens it when no box was found: the local tab is selected
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("splash_has_been_shown", "true").putExtra("isTogobox", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		// The first row should open the first storage path as "Memory 1" in a FileExplorer of
		// phone type.
		tap((ListView) main.findViewById(R.id.listView), 0);

		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FileExplorer.class.getName(), open.getComponent().getClassName());
		assertEquals("phone", open.getStringExtra("fragmentType"));
		assertEquals(StorageOptions.paths[0], open.getStringExtra("folderPath"));
		assertEquals("Memory 1", open.getStringExtra("fileName"));
	}

	/** The screen reads the box's WAN setting while its progress dialog shows. */
	private SettingInternetSetupUSB openUsb() throws Exception {
		SettingInternetSetupUSB usb = Robolectric.buildActivity(SettingInternetSetupUSB.class).setup().get();
		// The screen is ready only once its progress dialog closes.
		waitFor(() -> !usb.myProgress.isShowing(), 15);
		return usb;
	}

	/**
	 * Confirms the save, waits for "done", and dismisses it. Idling the main looper lets the
	 * finish run, and the box must then hold the expected WAN protocol.
	 */
	private void save(SettingInternetSetupUSB usb, String proto) throws Exception {
		usb.findViewById(R.id.btnSave).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> says(usb, R.string.done), 15);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(usb).getResultCode());
		assertTrue(usb.isFinishing());
		// what SettingStatus reads to show the USB connection's kind
		assertEquals(proto, Device.getWANInfo().get("wan_prototype"));
	}

	@Test
	public void usbScreenSetsEachModeOnTheBox() throws Exception {
		SettingInternetSetupUSB usb = openUsb();
		// Saving modem mode without an APN only asks for one, and the box keeps dhcp.
		usb.findViewById(R.id.btnModem).performClick();
		usb.findViewById(R.id.btnSave).performClick();
		assertTrue(says(usb, R.string.input_apn));
		assertEquals("dhcp", Device.getWANInfo().get("wan_prototype"));

		((EditText) usb.findViewById(R.id.edtAPN)).setText("internet");
		save(usb, "wwan");

		// Reopening reads the box again, which now holds wwan, so the modem section shows.
		usb = openUsb();
		// the box's current choice is shown
		assertEquals(View.VISIBLE, usb.findViewById(R.id.lnModem).getVisibility());
		usb.findViewById(R.id.btnAndroid).performClick();
		save(usb, "htc");

		usb = openUsb();
		usb.findViewById(R.id.btnIPhone).performClick();
		save(usb, "iphone");

		// a hung box: the screen opens at once
		muteBox();
		// Building the screen against a muted box must not hold the main thread.
		returnsAtOnce(() -> Robolectric.buildActivity(SettingInternetSetupUSB.class).setup());
	}

	@Test
	public void copyScreenShowsItsLoadingText() throws Exception {
		// Set before the screen is built, as an empty selection.
		SelectModeActivity.SelectedItems = new ArrayList<>();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CopyDestination.class)
				.putExtra("fragmentType", "card").putExtra("folderPath", Utilities.HostWebURL + Utilities.CARD_BASE);
		CopyDestination copy = Robolectric.buildActivity(CopyDestination.class, start).setup().get();
		ListView list = (ListView) copy.findViewById(R.id.lvFilesCopyDestination);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list, 1); // the box
		tap(list, 1); // its SD card
		// Tapping the card starts a load, and its progress dialog must show the loading text.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(copy.getString(R.string.loading), String.valueOf(shadowOf(loading).getMessage()));
	}

	@Test
	public void renamedPhotoLeavesNoCachedCopy() throws Exception {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(sd, "a.jpg"))) {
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
		// Showing the photo leaves exactly one file in the cache.
		assertEquals(1, cache.list().length);

		viewer.findViewById(R.id.menu_edit).performClick();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10); // the file's details are loaded
		edit.findViewById(R.id.layoutFileName).performClick();
		AlertDialog rename = dialog();
		((EditText) shadowOf(rename).getView()).setText("b");
		rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // its OK
		// The extension is kept, so "b" gives b.jpg. The cache must also be emptied.
		waitFor(() -> new File(sd, "b.jpg").exists() && cache.list().length == 0, 10);
	}

	@Test
	public void walkthroughOpensUntilDontShow() {
		// On a first start, MainActivity opens the walkthrough. Once "don't show" is tapped, the
		// MainActivity it starts goes to the splash page instead.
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

	@Test
	public void walkthroughLooksForTheBoxOffTheMainThread() throws Exception {
		// Both are set before the page is built. Running the main looper for 200 ms must not block
		// while the box does not answer.
		muteBox();
		roam();
		ExplanationPageActivity page = Robolectric.buildActivity(ExplanationPageActivity.class).setup().get();
		returnsAtOnce(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)));
		View root = page.getWindow().getDecorView();
		waitFor(() -> page.getString(R.string.explanation_title_1).equals(text(root, R.id.txt_splash_title)), 10);
		assertEquals(page.getString(R.string.explanation_detail_1_2), text(root, R.id.txt_splash_detail)); // no box
	}
}
