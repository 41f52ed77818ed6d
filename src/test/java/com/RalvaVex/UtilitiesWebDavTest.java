/*
 * Runs the Utilities file jobs against a Box serving a temporary folder with SD and USB subfolders
 * on loopback, then checks each result straight on disk. Each test starts a fresh Box on free
 * ports in startBox and points the static Utilities and Device host fields at it. stopBox shuts it
 * down, so no test sees another's files or server. The progress bar and percent text are shared
 * fields, and their final state is read only after the main looper has been drained.
 */
package com.RalvaVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.Box;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

/** The file jobs on the box's SD card and USB drive, against the box stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesWebDavTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private Box box;
	private File sd, usb, phone;
	private String sdUrl, usbUrl;
	/**
	 * Filled from Random(1) in startBox, so every run writes the same 300000 bytes, and each copy
	 * is compared with it byte for byte.
	 */
	private final byte[] photo = new byte[300000];
	/**
	 * Shared by the progress tests; assertFullProgress reads its final state.
	 */
	private final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
	private final TextView percent = new TextView(context);

	@Before
	public void startBox() throws Exception {
		File root = folder.newFolder("box");
		sd = new File(root, "SD");
		usb = new File(root, "USB");
		// mkdirs also creates SD. USB is made empty, which lets a test delete it later to act as a
		// pulled drive.
		new File(sd, "My dir/Sub").mkdirs();
		usb.mkdir();
		new Random(1).nextBytes(photo);
		// The space, '+' and '#' in the name make every job percent-encode the path; an unencoded
		// '#' would end the URL path there.
		Files.write(new File(sd, "My dir/a b+#.jpg").toPath(), photo);
		phone = folder.newFolder("phone");
		box = new Box(root);
		// Port 0 for the WebDAV side and for the one web side lets the OS pick free ports, and
		// mDNS stays off.
		box.start(0, false, 0);
		MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get(); // Device reads the Wi-Fi through it
		Utilities.HostName = Device.DriveIP = "127.0.0.1";
		// Files go to the WebDAV port and settings pages to the web port, because Box serves them
		// on separate servers.
		Utilities.HostPort = String.valueOf(box.davPort());
		Device.DriveWebPort = String.valueOf(box.webPort());
		Utilities.setBaseURI();
		sdUrl = Utilities.HostWebURL + Utilities.CARD_BASE;
		usbUrl = Utilities.HostWebURL + Utilities.USB_BASE;
	}

	@After
	public void stopBox() throws Exception {
		box.stop();
	}

	private void assertFullProgress() {
		// Runs what the job posted to the main looper through handler(); before this the views can
		// still show earlier values.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, bar.getProgress());
		assertEquals("100%", percent.getText().toString());
	}

	private Handler handler() {
		return new Handler(Looper.getMainLooper());
	}

	@Test
	public void listsAFolderAsTheBrowserReadsIt() throws Exception {
		// As FileExplorer and CopyDestination do: the folder's own href comes first and is cut from
		// the decoded child hrefs; its encoded form is what DataFile compares hrefs with.
		MultiStatusResponse[] responses = Utilities.findMethod(Utilities.encode(sdUrl + "/My dir"), true);
		// The folder itself plus its two children, Sub and the photo. Box lists one level for any
		// Depth other than 0.
		assertEquals(3, responses.length);
		// Only the requested folder's own href ends in '/', so its decoded form is the prefix to
		// cut from each child.
		assertEquals(Utilities.encode(sdUrl + "/My dir/"), responses[0].getHref());
		String first = URLDecoder.decode(responses[0].getHref(), "UTF-8");
		for (int i = 1; i < 3; i++) {
			DavPropertySet set = responses[i].getProperties(200);
			// For example, when first is the decoded ".../SD/My dir/", the child ".../SD/My
			// dir/Sub" leaves "Sub".
			String name = URLDecoder.decode(responses[i].getHref(), "UTF-8").substring(first.length());
			if (name.equals("Sub")) {
				assertEquals("httpd/unix-directory", Utilities.getContentType(set));
			} else {
				assertEquals("a b+#.jpg", name);
				assertFalse(Utilities.getContentType(set).equals("httpd/unix-directory"));
				assertEquals("300000", Utilities.getSize(set));
				// Box sends an HTTP date, and getLastModified turns it into this year-first form.
				assertTrue(Utilities.getLastModified(set).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			}
		}
		// Box lists children sorted by path, and 'S' sorts before 'a', which matches this order.
		assertEquals(Arrays.asList("Sub", "a b+#.jpg"), Utilities.fastGetSubFiles(sdUrl + "/My dir"));
		// Names outside ASCII are sent as UTF-8, and an encoded URL passes through unchanged.
		String encoded = Utilities.encode(sdUrl + "/\u00fc+100%");
		// 'ü' becomes its UTF-8 bytes C3 BC, '+' becomes 2B and '%' becomes 25, while ASCII
		// letters and '/' stay as they are.
		assertEquals(sdUrl + "/%C3%BC%2B100%25", encoded);
		assertEquals(encoded, Utilities.encode(encoded));
		assertTrue(Utilities.isSdAvailable());
		// File.delete removes only an empty folder, which USB still is. Box then reports the drive
		// as gone, because plugged requires the folder to exist.
		usb.delete(); // the USB drive taken out
		assertFalse(Utilities.isUsbAvailable());
		// Box's PROPFIND on a file reports a content type other than the folder type, so this is
		// false.
		assertFalse(Utilities.isDirectory(sdUrl + "/My dir/a b+#.jpg"));
	}

	@Test
	public void makesAFolder() {
		// The leading '#' checks that createFolder encodes the new name too.
		Utilities.createFolder(sdUrl + "/My dir", "#New folder");
		assertTrue(new File(sd, "My dir/#New folder").isDirectory());
		assertTrue(Utilities.isDirectory(sdUrl + "/My dir/#New folder"));
	}

	@Test
	public void uploadsAPhoneFolderWithProgress() throws Exception {
		new File(phone, "Album").mkdir();
		Files.write(new File(phone, "Album/b c.jpg").toPath(), photo);
		assertEquals(1, Utilities.uploadWithProcess(phone.getPath(), usbUrl, "Album", "usb", new ArrayList<String>(),
				new TextView(context), percent, bar, handler(), false));
		assertArrayEquals(photo, Files.readAllBytes(new File(usb, "Album/b c.jpg").toPath()));
		assertFullProgress();
	}

	@Test
	public void backupUploadReportsToTheBackupScreen() throws Exception {
		Files.write(new File(phone, "d.jpg").toPath(), photo);
		// processPercent is static, so a value left by another test could let the 100 check pass
		// even if this upload reported nothing.
		ServiceAutoBackup.processPercent = 0;
		assertEquals(1, Utilities.uploadBackupWithProcess(phone.getPath(), sdUrl, "d.jpg", "card",
				new ArrayList<String>(), 0, 0, null, handler()));
		assertArrayEquals(photo, Files.readAllBytes(new File(sd, "d.jpg").toPath()));
		assertEquals(100f, ServiceAutoBackup.processPercent, 0.01f);
	}

	@Test
	public void downloadsABoxFolderWithProgress() throws Exception {
		assertEquals(1, Utilities.downloadWithProcessAndCheck(sdUrl, phone.getPath(), "My dir", new TextView(context),
				percent, bar, handler(), false));
		assertArrayEquals(photo, Files.readAllBytes(new File(phone, "My dir/a b+#.jpg").toPath()));
		assertTrue(new File(phone, "My dir/Sub").isDirectory());
		assertFullProgress();
	}

	@Test
	public void renames() throws Exception {
		// The old name needs encoding but the new one does not, and both must reach Box as one
		// MOVE.
		assertTrue(Utilities.rename(sdUrl + "/My dir/a b+#.jpg", sdUrl + "/My dir/c d.jpg"));
		assertArrayEquals(photo, Files.readAllBytes(new File(sd, "My dir/c d.jpg").toPath()));
		assertFalse(new File(sd, "My dir/a b+#.jpg").exists());
	}

	@Test
	public void movesToTheOtherStorage() throws Exception {
		// Box first tries Files.move and falls back to copying and then deleting a folder, so
		// either way the SD source must be gone.
		assertTrue(Utilities.move(sdUrl + "/My dir", usbUrl + "/My dir", new ArrayList<String>()));
		assertArrayEquals(photo, Files.readAllBytes(new File(usb, "My dir/a b+#.jpg").toPath()));
		assertFalse(new File(sd, "My dir").exists());
	}

	@Test
	public void copiesToTheOtherStorage() throws Exception {
		// Unlike move, copy leaves the source in place, which the last assertion checks.
		assertEquals(1, Utilities.copy(sdUrl, usbUrl, "My dir", "usb", new ArrayList<String>()));
		assertArrayEquals(photo, Files.readAllBytes(new File(usb, "My dir/a b+#.jpg").toPath()));
		assertTrue(new File(sd, "My dir/a b+#.jpg").exists());
	}

	@Test
	public void deletes() {
		// Box deletes the whole tree, so a folder that still holds a file and a subfolder goes in
		// one call.
		assertTrue(Utilities.delete(sdUrl + "/My dir"));
		assertFalse(new File(sd, "My dir").exists());
		// Checks the deletion through the server as well as on disk.
		assertFalse(Utilities.existsFile(sdUrl + "/My dir"));
	}
}
