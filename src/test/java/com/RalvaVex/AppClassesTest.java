/*
 * Drives FileExplorer, ViewPhotoActivity and SplashPageActivity under Robolectric, on files each
 * test creates in its own temporary folder. The tests check four things: the information dialog
 * for a video, the two-level sort popup, the photo viewer's double tap, drag and single tap, and
 * the splash screen's page indicator. openPhoneFolder opens FileExplorer on that folder as a phone
 * storage and waits, through AppTest.waitFor, until the list has loaded. The tests idle the main
 * looper explicitly so that work the screens post actually runs before each assertion.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.RalvaVex.elements.TouchImageView;
import com.RalvaVex.widgets.IconPageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {

	/**
	 * Each test gets a fresh empty root, so a listing holds only the files that test created and
	 * list sizes can be asserted exactly.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only work
	 * that is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Creates empty files in the temporary root and opens FileExplorer on it with the same extras
	 * the app passes. listFile and allItem are static, so tests read them through the class. The
	 * call returns only when the list has an adapter and isLoading is false, and it fails after 5
	 * s.
	 */
	private FileExplorer openPhoneFolder(String... names) throws Exception {
		for (String name : names) {
			tmp.newFile(name);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)
				.putExtra("fragmentType", "phone").putExtra("folderPath", tmp.getRoot().getPath())
				.putExtra("fileName", "Memory 1");
		FileExplorer a = Robolectric.buildActivity(FileExplorer.class, i).setup().get();
		AppTest.waitFor(() -> FileExplorer.listFile.getAdapter() != null && !a.isLoading, 5);
		return a;
	}

	/**
	 * A DOWN and an UP at the same point, 50 ms apart and sharing the down time t, make one tap;
	 * they go straight to the view and bypass its parents.
	 */
	private static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void fileExplorersOpenInNoteIsACustomDialogWithItsTitleAndButton() throws Exception {
		FileExplorer a = openPhoneFolder("clip.avi");
		ListView list = FileExplorer.listFile;
		// Position getHeaderViewsCount() is the first data row after any header views; clip.avi is
		// the only file, so it is that row.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// Runs the work the click posted, which shows the dialog.
		idle(0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.information), shadowOf(dialog).getTitle().toString());
		assertEquals(a.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// isShown also checks every parent for visibility, so the OK button is really on screen
		// inside the dialog, not just created.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
	}

	@Test
	public void sortPopupChoiceReachesFileExplorer() throws Exception {
		FileExplorer a = openPhoneFolder("a.txt", "b.txt");
		// The sort image opens a popup whose sort row opens a second popup listing the orders;
		// each popupRow taps one row of the popup on top.
		a.findViewById(R.id.imSort).performClick();
		AppTest.popupRow(a.getString(R.string.sort));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		AppTest.popupRow(a.getString(R.string.name_z_a));
		AppTest.waitFor(() -> !a.isLoading && FileExplorer.allItem.size() == 2, 5);

		// The defaults given to getBoolean and getInt differ from the expected values, so both
		// asserts pass only if the choice was written to preSort. Name Z-A stores INCREASING false
		// and KEY_SORT 0.
		assertFalse(FileExplorer.preSort.getBoolean(FileExplorer.INCREASING, true));
		assertEquals(0, FileExplorer.preSort.getInt(FileExplorer.KEY_SORT, 2));
		// With only a.txt and b.txt, descending name order puts b.txt first.
		assertEquals("b.txt", FileExplorer.allItem.get(0).getName());

		// a file changed at 14:15 is newer than one changed at 9:30 the same day
		LocalDateTime day = LocalDateTime.of(2024, 5, 6, 9, 30);
		// a.txt gets the later time on the same day, so newest first must flip the list. Both
		// times use the system zone, the zone the app is expected to format in.
		new File(tmp.getRoot(), "a.txt").setLastModified(day.withHour(14).withMinute(15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		new File(tmp.getRoot(), "b.txt").setLastModified(day.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		a.findViewById(R.id.imSort).performClick();
		AppTest.popupRow(a.getString(R.string.sort));
		AppTest.popupRow(a.getString(R.string.date_new_old));
		// The name check is part of the wait because allItem can still hold the earlier Z-A order
		// before the reload finishes.
		AppTest.waitFor(() -> !a.isLoading && FileExplorer.allItem.size() == 2
				&& FileExplorer.allItem.get(0).getName().equals("a.txt"), 5);
		// The expected string uses the same local time that was set on a.txt, with seconds shown
		// as 00.
		assertEquals("2024-05-06 14:15:00", FileExplorer.allItem.get(0).getLastModifyDate());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the viewer decodes on a worker thread
	public void photoZoomsKeepsItsDragAndASingleTapTogglesTheBars() throws Exception {
		// Two real 200×100 PNGs filled with blue give the viewer something to decode. Their names,
		// passed as fileList, give the pager two pages, so a drag could move it to page 1.
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (String name : new String[] { "one.png", "two.png" }) {
			Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.BLUE);
			try (FileOutputStream o = new FileOutputStream(new File(tmp.getRoot(), name))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			names.add(name);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class)
				.putExtra("fragmentType", "phone").putExtra("folderPath", tmp.getRoot().getPath())
				.putExtra("fileName", "one.png").putStringArrayListExtra("fileList", names);
		ViewPhotoActivity a = Robolectric.buildActivity(ViewPhotoActivity.class, i).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		// The pager tags each page's image view with its index followed by _image; page 0 shows
		// one.png.
		TouchImageView photo = (TouchImageView) pager.findViewWithTag("0_image");
		// Decoding happens off the main thread, so gestures are sent only after the drawable
		// exists.
		AppTest.waitFor(() -> photo.getDrawable() != null, 5);
		assertFalse(photo.isScaling());

		// double tap zooms in
		int x = photo.getWidth() / 2, y = photo.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the centre make a double tap; the 600 ms idle lets the zoom run
		// before isScaling is checked.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		idle(600);
		assertTrue(photo.isScaling());

		// a drag across the zoomed photo pans it and leaves the page where it is
		float[] before = new float[9], after = new float[9];
		photo.getImageMatrix().getValues(before);
		t = SystemClock.uptimeMillis();
		// The drag goes to the pager, not the photo. Ten moves of 20 px each carry it 200 px left.
		// The pager must stay on page 0 while value 2 of the matrix (its x translation) drops,
		// which means the zoomed image took the drag.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 10; k++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x - 20 * k, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 200, y, 0));
		idle(600);
		photo.getImageMatrix().getValues(after);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(after[2] < before[2]);

		// a single tap hides the viewer's bars
		assertEquals(View.VISIBLE, a.findViewById(R.id.popup_window_top).getVisibility());
		// After the tap, 600 ms of looper time lets the gesture handling decide it was a single
		// tap and hide both bars.
		tap(photo, x, y);
		idle(600);
		assertEquals(View.GONE, a.findViewById(R.id.popup_window_top).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bottomBarImageView).getVisibility());
	}

	@Test
	public void splashIndicatorMarksTheCurrentPageAndPassesChangesOn() {
		// showQuickTip is passed as the string "true", not as a boolean extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class)
				.putExtra("showQuickTip", "true");
		SplashPageActivity a = Robolectric.buildActivity(SplashPageActivity.class, i).setup().get();
		IconPageIndicator indicator = (IconPageIndicator) a.findViewById(R.id.indicator_splash);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager_splash);
		// The indicator holds one child per page of the pager's adapter, and the first child
		// starts selected.
		assertEquals(pager.getAdapter().getCount(), indicator.getChildCount());
		assertTrue(indicator.getChildAt(0).isSelected());
		TextView fifth = (TextView) pager.findViewWithTag("1_fifth_text");
		// Before page 1 is selected its fifth text does not yet read not_plugged, so the final
		// assert shows a change.
		assertNotEquals(a.getString(R.string.not_plugged), fifth.getText().toString());

		// setCurrentItem notifies the indicator, and idle(0) runs what follows: the indicator
		// moves its selection and forwards the change to the screen's listener.
		pager.setCurrentItem(1);
		idle(0);
		assertFalse(indicator.getChildAt(0).isSelected());
		assertTrue(indicator.getChildAt(1).isSelected());
		// the screen's own listener, reached through the indicator, fills in page 1
		assertEquals(a.getString(R.string.not_plugged), fifth.getText().toString());
	}
}
