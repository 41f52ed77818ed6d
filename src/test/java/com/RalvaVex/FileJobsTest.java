/*
 * Runs the app's file jobs end to end against the Box server. Browsing, opening, renaming,
 * deleting and copying are each checked, along with how the screens cope with a box that answers
 * oddly or fails part way. boxFound runs searchDone and sets the cache path before each test. The
 * helpers open screens with the extras the app uses, then wait for a load to finish: the list's
 * adapter object is replaced and isLoading is false. Confirm dialogs differ by screen, with the
 * negative button as OK in EditActivity and SelectModeActivity and the positive button in the
 * new-folder dialog.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.RalvaVex.adapter.AdapterFileExplorer;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.devsmart.android.ui.HorizontalListView;

import box.Box;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-14: browse, open, edit, select and delete, copy and move, against the box on loopback. */
public class FileJobsTest extends AppTest {
	private android.app.Application app;
	/**
	 * Web URLs of the card and USB roots on the box; they are the folderPath of card and usb
	 * screens.
	 */
	private String sdUrl, usbUrl;

	/** As the box tab's search leaves it before these screens open. */
	@Before
	public void boxFound() throws Exception {
		app = RuntimeEnvironment.getApplication();
		searchDone();
		sdUrl = Utilities.HostWebURL + Utilities.CARD_BASE;
		usbUrl = Utilities.HostWebURL + Utilities.USB_BASE;
		// The cache goes under the app's external cache directory, so a downloaded copy lands at a
		// path a test can check.
		Utilities.RalvaVex_CACHE = app.getExternalCacheDir().getAbsolutePath() + Utilities.RalvaVex_CACHE_NAME;
	}

	/**
	 * Creating the parent folders first lets a name such as Docs/z.txt make the Docs folder. The
	 * file is returned so a caller can set its time.
	 */
	private static File file(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** As FragmentLocal and FragmentRemote open a storage. */
	private FileExplorer explore(String type, String path) throws Exception {
		Intent i = new Intent(app, FileExplorer.class).putExtra("fragmentType", type).putExtra("folderPath", path)
				.putExtra("fileName", "Root");
		FileExplorer a = Robolectric.buildActivity(FileExplorer.class, i).setup().get();
		// searchProgress is also waited on, so no progress dialog is left over the list when a
		// test starts tapping.
		waitFor(() -> FileExplorer.listFile.getAdapter() != null && !a.isLoading && !a.searchProgress.isShowing(), 10);
		return a;
	}

	private static List<String> names(List<DataFile> items) {
		List<String> n = new ArrayList<String>();
		for (DataFile d : items)
			n.add(d.getName());
		return n;
	}

	/** Taps the row and waits for what it loads. */
	private static void tapRow(FileExplorer a, String name) throws Exception {
		// The adapter is captured before the click because the load replaces it. The name must be
		// in allItem, since indexOf gives -1 otherwise.
		ListAdapter before = FileExplorer.listFile.getAdapter();
		FileExplorer.listFile.performItemClick(null,
				names(FileExplorer.allItem).indexOf(name) + FileExplorer.listFile.getHeaderViewsCount(), 0);
		reloaded(a, before);
	}

	private static void reloaded(FileExplorer a, ListAdapter before) throws Exception {
		waitFor(() -> FileExplorer.listFile.getAdapter() != before && !a.isLoading, 10);
	}

	@Test
	public void browsesTheBoxSortsByDateAndRefreshes() throws Exception {
		file(sd, "a.txt", "a");
		file(sd, "Docs/z.txt", "z").setLastModified(1_600_000_000_000L);
		file(sd, "Docs/m.txt", "m").setLastModified(1_500_000_000_000L);
		file(sd, ".hidden", "h");
		FileExplorer a = explore("card", sdUrl);
		// The hidden file is left out of the listing.
		assertEquals(List.of("Docs", "a.txt"), names(FileExplorer.allItem));

		tapRow(a, "Docs");
		HorizontalListView crumbs = (HorizontalListView) a.findViewById(R.id.listPath);
		// The two crumbs are the root and Docs.
		assertEquals(2, crumbs.getAdapter().getCount());
		a.findViewById(R.id.imSort).performClick();
		popupRow(a.getString(R.string.sort));
		// The adapter is captured between the two popup taps because the second tap starts the
		// reload.
		ListAdapter before = FileExplorer.listFile.getAdapter();
		popupRow(a.getString(R.string.date_new_old));
		reloaded(a, before);
		// z.txt was given the later time, so newest first lists z.txt then m.txt.
		assertEquals(List.of("z.txt", "m.txt"), names(FileExplorer.allItem));

		// a file put on the box shows after a pull down
		file(sd, "Docs/fresh.txt", "f");
		before = FileExplorer.listFile.getAdapter();
		long t = SystemClock.uptimeMillis();
		// A DOWN near the top, a move to y 300 and an UP at 600 over 300 ms make a pull down,
		// which refreshes the list. fresh.txt has the current time, so date order puts it first.
		FileExplorer.listFile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		FileExplorer.listFile.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 50, 300, 0));
		FileExplorer.listFile.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 600, 0));
		reloaded(a, before);
		assertEquals(List.of("fresh.txt", "z.txt", "m.txt"), names(FileExplorer.allItem));

		before = FileExplorer.listFile.getAdapter();
		// Crumb 0 is the root. The crumb count updates apart from the list, so it is waited for
		// separately.
		crumbs.performItemClick(null, 0, 0);
		reloaded(a, before);
		waitFor(() -> crumbs.getAdapter().getCount() == 1, 5);
		assertTrue(names(FileExplorer.allItem).contains("a.txt"));
	}

	@Test
	public void opensABoxFileFromItsCachedCopyOnceDownloaded() throws Exception {
		file(sd, "notes.txt", "first words");
		file(sd, "README", "no extension");
		FileExplorer a = explore("card", sdUrl);
		// A file with no extension gets the cannot-open dialog and no download.
		FileExplorer.listFile.performItemClick(null, names(FileExplorer.allItem).indexOf("README") + 1, 0);
		assertEquals(a.getString(R.string.cannot_open_this_file), message(dialog()));
		dialog().dismiss();

		// Downloads of card files go to the cache path followed by CARD_BASE and the file name.
		File cached = new File(Utilities.RalvaVex_CACHE + Utilities.CARD_BASE, "notes.txt");
		FileExplorer.listFile.performItemClick(null, names(FileExplorer.allItem).indexOf("notes.txt") + 1, 0);
		// The download runs in the background and ends by starting the viewer, so the test waits
		// for that start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(cached), view.getData());
		assertEquals("first words", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));

		// same size as on the box: opened at once, without a new download
		Files.write(cached.toPath(), "FIRST WORDS".getBytes("UTF-8"));
		FileExplorer.listFile.performItemClick(null, names(FileExplorer.allItem).indexOf("notes.txt") + 1, 0);
		assertEquals(Uri.fromFile(cached), shadowOf(a).getNextStartedActivity().getData());
		assertEquals("FIRST WORDS", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
	}

	/** Taps a video that another app plays, presses OK on the note before it, and returns the URI handed over. */
	private static Uri openVideo(FileExplorer a, String name) {
		FileExplorer.listFile.performItemClick(null, names(FileExplorer.allItem).indexOf(name) + 1, 0);
		// idle shows the note that comes before a video; its OK button then starts the other app.
		shadowOf(Looper.getMainLooper()).idle();
		press(AlertDialog.BUTTON_POSITIVE);
		return shadowOf(a).getNextStartedActivity().getData();
	}

	@Test
	public void handsAVideoToAnotherAppByAUriItCanOpen() throws Exception {
		File phone = folder.newFolder("phone");
		File clip = file(phone, "clip.mkv", "v");
		file(sd, "my clip.mkv", "v");
		assertEquals(Uri.fromFile(clip), openVideo(explore("phone", phone.getPath()), "clip.mkv"));
		// A phone video goes out as a file URI. A box video goes out as its web URL with the space
		// percent-encoded, not as a cached copy.
		assertEquals(Uri.parse(sdUrl + "/my%20clip.mkv"), openVideo(explore("card", sdUrl), "my clip.mkv"));
	}

	@Test
	public void showsDetailsRefusesABadNameAndDeletesOnTheBox() throws Exception {
		File report = file(sd, "report.txt", "12345");
		Intent i = new Intent(app, EditActivity.class).putExtra("fragmentType", "card").putExtra("folderPath", sdUrl)
				.putExtra("fileName", "report.txt");
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
		// The screen loads the file's details in the background behind a dialog; once the dialog
		// closes, the fields are filled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
		assertEquals("report.txt", ((TextView) edit.findViewById(R.id.filename)).getText().toString());
		// 12345 is 5 bytes.
		assertEquals("5 B", ((TextView) edit.findViewById(R.id.txtsize)).getText().toString());
		assertFalse(((TextView) edit.findViewById(R.id.txtlastmodified)).getText().toString().isEmpty());

		edit.findViewById(R.id.layoutFileName).performClick();
		AlertDialog rename = dialog();
		// The rename box starts with the name without its extension.
		assertEquals("report", ((EditText) shadowOf(rename).getView()).getText().toString());
		((EditText) shadowOf(rename).getView()).setText("q3:final");
		press(AlertDialog.BUTTON_NEGATIVE); // its OK
		assertEquals(edit.getString(R.string.illigal_name), message(dialog()));
		dialog().dismiss();
		assertTrue(report.exists());

		edit.findViewById(R.id.deleteFile).performClick();
		press(AlertDialog.BUTTON_NEGATIVE); // its OK
		// Deleting finishes the screen with RESULT_OK and the operation Delete in the result.
		waitFor(() -> edit.isFinishing(), 10);
		assertFalse(report.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Delete", shadowOf(edit).getResultIntent().getStringExtra("Operation"));
	}

	private static void rename(EditActivity edit, String name) {
		edit.findViewById(R.id.layoutFileName).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(name);
		press(AlertDialog.BUTTON_NEGATIVE); // its OK
	}

	@Test
	public void aRenameThatFailsClosesItsProgressAndSaysSo() throws Exception {
		// the file went from the phone folder after the screen opened
		File phone = folder.newFolder("phone");
		File gone = file(phone, "gone.txt", "g");
		Intent i = new Intent(app, EditActivity.class).putExtra("fragmentType", "phone").putExtra("folderPath", phone.getPath())
				.putExtra("fileName", "gone.txt");
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
		// The file is removed after the screen has read it, so the rename itself fails.
		gone.delete();
		rename(edit, "kept");
		waitFor(() -> edit.getString(R.string.could_not_rename).equals(message(dialog())), 10);
		assertFalse(edit.myProgress.isShowing());

		// the box went away
		file(sd, "report.txt", "12345");
		i = new Intent(app, EditActivity.class).putExtra("fragmentType", "card").putExtra("folderPath", sdUrl)
				.putExtra("fileName", "report.txt");
		EditActivity onBox = Robolectric.buildActivity(EditActivity.class, i).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
		// The box stops after the details have loaded, so only the rename meets the dead box; the
		// progress must close in both cases.
		box.stop();
		rename(onBox, "final");
		waitFor(() -> onBox.getString(R.string.cannot_communicate).equals(message(dialog())), 10);
		assertFalse(onBox.myProgress.isShowing());
	}

	private SelectModeActivity select(FileExplorer a) {
		a.findViewById(R.id.imSort).performClick();
		popupRow(a.getString(R.string.select_file));
		// The select row makes FileExplorer start SelectModeActivity; the test builds it from that
		// intent.
		return Robolectric.buildActivity(SelectModeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void deletesSeveralSelectedFilesOnTheBox() throws Exception {
		for (String n : new String[] { "a.txt", "b.txt", "c.txt" })
			file(sd, n, n);
		SelectModeActivity s = select(explore("card", sdUrl));
		s.findViewById(R.id.btDelete).performClick();
		// Delete with nothing checked only shows a toast.
		assertEquals(s.getString(R.string.no_file_check), ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) s.findViewById(R.id.lvEditFiles);
		// Rows 0 and 2 are a.txt and c.txt, so b.txt alone is left.
		tap(list, 0);
		tap(list, 2);
		s.findViewById(R.id.btDelete).performClick();
		assertEquals(s.getString(R.string.files_will_be_deleted), message(dialog()));
		press(AlertDialog.BUTTON_NEGATIVE); // its OK
		waitFor(() -> s.getString(R.string.done).equals(message(dialog())), 10);
		assertEquals(List.of("b.txt"), List.of(sd.list()));
		// Pressing the done dialog's button finishes the screen.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
	}

	/** Selects everything in a folder and opens Copy or Move, as the user does from FileExplorer. */
	private CopyDestination copyFrom(String type, String path, boolean move) throws Exception {
		SelectModeActivity s = select(explore(type, path));
		s.findViewById(R.id.btSelectAll).performClick();
		s.findViewById(move ? R.id.btMove : R.id.btCopy).performClick();
		// CopyDestination is built from the intent SelectModeActivity started, with every file of
		// the folder selected.
		return Robolectric.buildActivity(CopyDestination.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	/** Taps rows of the destination list: an int is a row, a name is a folder in the list. */
	private static void go(CopyDestination c, Object... rows) throws Exception {
		for (Object row : rows) {
			ListAdapter before = c.listFiles.getAdapter();
			// Each tap waits for its own load before the next one. When the last list is not an
			// AdapterFileExplorer, the wait continues until one shows.
			tap(c.listFiles, row instanceof Integer ? (Integer) row : names(c.allItem).indexOf(row));
			waitFor(() -> c.listFiles.getAdapter() != before && !c.isLoading, 10);
		}
		if (!(c.listFiles.getAdapter() instanceof AdapterFileExplorer))
			waitFor(() -> c.listFiles.getAdapter() instanceof AdapterFileExplorer && !c.isLoading, 10);
	}

	private static void newFolder(CopyDestination c, String name) throws Exception {
		ListAdapter before = c.listFiles.getAdapter();
		c.btnNewFolder.performClick();
		((EditText) shadowOf(dialog()).getView()).setText(name);
		// The folder dialog is confirmed with the positive button; the test then waits for the
		// list and goes into the new folder.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> c.listFiles.getAdapter() != before && !c.isLoading, 10);
		go(c, name);
	}

	private static void here(CopyDestination c) throws Exception {
		// The copy is allowed up to 30 s. The result must be RESULT_OK and the wake lock must be
		// released.
		c.btOK.performClick();
		waitFor(() -> c.getString(R.string.done).equals(message(dialog())), 30);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void copiesAndMovesBetweenPhoneAndBox() throws Exception {
		File phone = folder.newFolder("phone"), memory = Environment.getExternalStorageDirectory();
		file(phone, "p1.txt", "one");
		file(phone, "p2.txt", "two");
		file(sd, "s1.txt", "three");

		// phone to phone, into a new folder; a blank name is refused first
		CopyDestination c = copyFrom("phone", phone.getPath(), false);
		// Rows 0 then 1 reach the phone's memory, where mine is made.
		go(c, 0, 1);
		c.btnNewFolder.performClick();
		// OK on an empty name is refused with a message instead of making a folder.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(c.getString(R.string.please_input_folder_name), message(dialog()));
		dialog().dismiss();
		newFolder(c, "mine");
		here(c);
		assertEquals("two", new String(Files.readAllBytes(new File(memory, "mine/p2.txt").toPath())));
		// A copy leaves both source files on the phone.
		assertEquals(2, phone.list().length);

		// upload, moving: the phone's copies go
		go(c = copyFrom("phone", phone.getPath(), true), 1, 1);
		here(c);
		assertEquals(0, phone.list().length);
		assertEquals("one", new String(Files.readAllBytes(new File(sd, "p1.txt").toPath())));

		// box to box, moving into a new folder on the USB drive
		go(c = copyFrom("card", sdUrl, true), 1, 2);
		newFolder(c, "fromSD");
		here(c);
		assertEquals(0, sd.list().length);
		assertEquals(3, new File(usb, "fromSD").list().length);

		// download the folder to the phone
		go(c = copyFrom("usb", usbUrl, false), 0, 1);
		here(c);
		assertEquals("three", new String(Files.readAllBytes(new File(memory, "fromSD/s1.txt").toPath())));
		assertTrue(new File(usb, "fromSD/s1.txt").exists());

		// and box files into a phone folder, while the progress dialog shows (as on a busy phone,
		// the copy thread's first step waits for it), with the percent to the end
		CopyDestination d = copyFrom("usb", usbUrl + "/fromSD", false);
		go(d, 0, 1, "mine");
		// Holding progressCount's monitor while OK is clicked keeps the copy thread from starting
		// its work until the percent view is on screen; leaving the block lets it run.
		synchronized (d.progressCount) {
			d.btOK.performClick();
			waitFor(() -> d.txtPercent.isAttachedToWindow(), 10);
		}
		waitFor(() -> d.getString(R.string.done).equals(message(dialog())), 30);
		assertEquals("three", new String(Files.readAllBytes(new File(memory, "mine/s1.txt").toPath())));
		assertEquals(View.VISIBLE, d.txtPercent.getVisibility());
		assertEquals("100%", d.txtPercent.getText().toString());
	}

	/**
	 * The box's web pages as before, and on its WebDAV port a server that lists every folder with
	 * an entry that has no status, then a.txt.
	 */
	private HttpServer entryWithoutStatus() throws Exception {
		// The box restarts with its WebDAV port set to 0, so 8081, the HostPort searchDone set, is
		// free for the server below.
		box.stop();
		box = new Box(folder.getRoot());
		box.start(0, false, 80);
		HttpServer dav = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081), 0);
		dav.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// The request body is read before answering. self is the requested folder's web URL
			// and starts the href of every entry.
			String self = Utilities.HostWebURL + ex.getRequestURI().getRawPath().replaceAll("/*$", "/");
			String ok = "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
			// Three entries follow: the folder itself, odd with no propstat and no status, and
			// a.txt as text/plain.
			byte[] b = ("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>" + self
					+ "</D:href><D:propstat><D:prop><D:getcontenttype>httpd/unix-directory</D:getcontenttype></D:prop>" + ok
					+ "<D:response><D:href>" + self + "odd</D:href></D:response><D:response><D:href>" + self
					+ "a.txt</D:href><D:propstat><D:prop><D:getcontenttype>text/plain</D:getcontenttype></D:prop>" + ok
					+ "</D:multistatus>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
			// 207 is the WebDAV multi-status code, sent with the exact body length.
			ex.sendResponseHeaders(207, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		dav.start();
		return dav;
	}

	@Test
	public void listsABoxFolderPastAnEntryWithoutStatus() throws Exception {
		File phone = folder.newFolder("phone");
		file(phone, "p1.txt", "one");
		// CopyDestination opens before the server swap, while it only lists the phone.
		CopyDestination c = copyFrom("phone", phone.getPath(), false);
		HttpServer dav = entryWithoutStatus();
		try {
			explore("card", sdUrl);
			assertEquals(List.of("a.txt"), names(FileExplorer.allItem));
			// Rows 1 then 1 reach the card through the swapped server, so CopyDestination must
			// also list past odd.
			go(c, 1, 1);
			assertTrue(names(c.allItem).contains("a.txt"));
		} finally {
			dav.stop(0);
		}
	}

	@Test
	public void copyDestinationLeavesAFolderThatWentAway() throws Exception {
		File phone = folder.newFolder("phone");
		file(phone, "p1.txt", "one");
		new File(Environment.getExternalStorageDirectory(), "gone").mkdirs();
		CopyDestination c = copyFrom("phone", phone.getPath(), false);
		go(c, 0, 1);
		// The folder is deleted after the memory list has been read, so the tap reaches a folder
		// that no longer exists.
		new File(Environment.getExternalStorageDirectory(), "gone").delete();
		go(c, "gone");
		assertEquals(1, c.allItem.size()); // up one level
	}

	@Test
	public void copyThroughTheDocumentPickerLetsGoOfTheScreen() throws Exception {
		File phone = folder.newFolder("phone");
		file(phone, "p1.txt", "one");
		CopyDestination c = copyFrom("phone", phone.getPath(), false);
		go(c, 0, 1);
		// as the picker hands back the document the user made
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ap1.txt");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(picked, written);
		// Calls the result handler directly with the copy request code, as the picker's return
		// would.
		c.onActivityResult(c.ACTIVITY_RESULT_FOR_COPY_FILE, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> c.getString(R.string.done).equals(message(dialog())), 30);
		assertEquals("one", written.toString("UTF-8"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aThumbnailCutShortInDownloadIsNotKeptAsTheCachedImage() throws Exception {
		// The box sends half of a picture and then drops the connection.
		box.stop();
		// The socket is added to muted, so stopBox closes it. It takes the WebDAV port, where the
		// thumbnail request arrives.
		java.net.ServerSocket server = new java.net.ServerSocket(8081, 50, InetAddress.getLoopbackAddress());
		muted.add(server);
		Thread cut = new Thread(() -> {
			try (java.net.Socket s = server.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
				// Reads the request up to its blank line.
				while (!in.readLine().isEmpty())
					;
				// The header promises 4000 bytes and only 2000 follow. After 500 ms, SO_LINGER 0
				// makes the close reset the connection.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4000\r\n\r\n".getBytes("UTF-8"));
				s.getOutputStream().write(new byte[2000]);
				s.getOutputStream().flush();
				Thread.sleep(500);
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		});
		cut.start();
		// As the box's file list asks for a picture's thumbnail.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		com.RalvaVex.elements.ThumbnailsLoader loader = new com.RalvaVex.elements.ThumbnailsLoader(list, "");
		android.widget.ImageView icon = new android.widget.ImageView(list);
		icon.setTag("image");
		loader.DisplayImage(sdUrl + "/a.png", sdUrl, "card", list, icon);
		// The server thread has ended and the loader thread is waiting again, so the loader has
		// finished with the cut download.
		waitFor(() -> !cut.isAlive() && ((Thread) loader.photoLoaderThread).getState() == Thread.State.WAITING, 10);
		assertFalse(new File(app.getCacheDir(), "SDa.png").exists()); // no storage card: the cache is the app's own
	}
}
