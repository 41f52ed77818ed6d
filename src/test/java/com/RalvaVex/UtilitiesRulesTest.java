package com.RalvaVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.RalvaVex.utils.Utilities;

/** The rules the settings, file and player screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void ipNetmaskAndCidr() {
		assertTrue(Utilities.checkValidIp("192.168.1.254"));
		assertTrue(Utilities.checkValidIp("")); // the DNS fields may stay empty
		for (String bad : new String[] { "256.1.1.1", "1.2.3", "1.2.3.4.5", "1..3.4", "a.b.c.d", "1.2.3.4." })
			assertFalse(bad, Utilities.checkValidIp(bad));
		for (int cidr = 0; cidr <= 32; cidr++)
			assertEquals(cidr, Utilities.convertNetmaskToCIDR(Utilities.convertCIDRToNetmask(cidr)));
		assertEquals("255.255.255.0", Utilities.convertCIDRToNetmask(24));
		assertEquals("255.255.240.0", Utilities.convertCIDRToNetmask(20));
		assertEquals(24, Utilities.convertNetmaskToCIDR("255.255.255.0"));
		for (String bad : new String[] { "255.0.255.0", "255.255.255.1", "255.255.256.0", "" })
			assertEquals(bad, -1, Utilities.convertNetmaskToCIDR(bad));
	}

	@Test
	public void wifiKeys() {
		assertEquals("", Utilities.valid_wl_sec_wep_key("abcde", context));
		assertEquals("", Utilities.valid_wl_sec_wep_key("abcdefghijklm", context));
		for (String bad : new String[] { "abcd", "abcdef", "abcdefghijkl", "abcdefghijklmn", "abcd\u00e9" })
			assertNotEquals(bad, "", Utilities.valid_wl_sec_wep_key(bad, context));
		assertEquals(context.getString(R.string.password) + " (" + context.getString(R.string.wep_hint) + ")",
				Utilities.valid_wl_sec_wep_key("abc", context));
		assertEquals("", Utilities.valid_wl_sec_wpa_psk_key("12345678", context));
		assertEquals("", Utilities.valid_wl_sec_wpa_psk_key(repeat('k', 63), context));
		for (String bad : new String[] { "1234567", repeat('k', 64), "pass word\u00e9" })
			assertNotEquals(bad, "", Utilities.valid_wl_sec_wpa_psk_key(bad, context));
		assertEquals(context.getString(R.string.password_illegal), Utilities.valid_wl_sec_wpa_psk_key("pass\tword", context));
		// The key field drops what no key may hold.
		assertEquals("ab c", Utilities.alphabetFilter.filter("a\u00e9b c\u4e2d", 0, 6, new SpannableString(""), 0, 0).toString());
	}

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void fileNames() {
		assertTrue(Utilities.checkValidName("My photos #1 (2014).jpg"));
		for (String c : new String[] { "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\u0001" })
			assertFalse(c, Utilities.checkValidName("a" + c + "b"));
	}

	@Test
	public void firmwareVersions() throws Exception {
		assertTrue(Utilities.compareFirmwareVersion("1.0.12", "1.0.9") > 0);
		assertTrue(Utilities.compareFirmwareVersion("1.1", "1.0.12") > 0);
		assertTrue(Utilities.compareFirmwareVersion("1.0.12.1", "1.0.12") > 0);
		assertTrue(Utilities.compareFirmwareVersion("1.0.9", "1.0.12") < 0);
		assertEquals(0, Utilities.compareFirmwareVersion("1.0.12", "1.0.12"));
		assertTrue(Utilities.compareFirmwareVersion("1.0.12", "") <= 0); // no box answered
		// The bundled image is found where the upgrade reads it after copying the assets.
		String version = Utilities.getCurrentFirmwareVersion(context.getAssets());
		Utilities.copyFolderFromAssets(context.getAssets(), folder.getRoot().getPath(), "firmware");
		assertTrue(new File(folder.getRoot(), "firmware/" + version + ".bin").isFile());
	}

	@Test
	public void timeAndSizeText() {
		assertEquals("00:00", Utilities.formatTime(999));
		assertEquals("01:05", Utilities.formatTime(65000));
		assertEquals("59:59", Utilities.formatTime(3599000));
		assertEquals("1:02:05", Utilities.formatTime(3725000L));
		assertEquals("0", Utilities.readableFileSize(0)); // a folder: the size row is hidden
		assertEquals("1,023 B", Utilities.readableFileSize(1023));
		assertEquals("1 KB", Utilities.readableFileSize(1024));
		assertEquals("1.5 MB", Utilities.readableFileSize(1572864));
		assertEquals("2 GB", Utilities.readableFileSizeFromKB(2097152));
	}

	@Test
	public void copiesAPhoneFolderWithProgress() throws Exception {
		File from = folder.newFolder("from", "Album");
		byte[] photo = new byte[300000];
		new Random(1).nextBytes(photo);
		Files.write(new File(from, "a b.jpg").toPath(), photo);
		new File(from, "Empty").mkdir();
		File to = folder.newFolder("to");
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		TextView percent = new TextView(context);

		assertEquals(1, Utilities.copyInternalWithProgress(from.getParent(), to.getPath(), "Album", new TextView(context),
				percent, bar, new Handler(Looper.getMainLooper()), false));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(photo, Files.readAllBytes(new File(to, "Album/a b.jpg").toPath()));
		assertTrue(new File(to, "Album/Empty").isDirectory());
		assertEquals(100, bar.getProgress());
		assertEquals("100%", percent.getText().toString());
	}
}
