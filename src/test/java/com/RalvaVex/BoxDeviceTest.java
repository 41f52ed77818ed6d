/*
 * Tests Device's static calls against a Box server on ports the system picks. Before each test
 * Device and Utilities are wired as the gateway search leaves them. The box root has an SD folder
 * and no USB folder, which sets the expected storage answers. One test reads the box's status; the
 * other writes settings and reads them back.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import box.Box;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

/** Device's own calls against the box stand-in (stubs/box), running on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BoxDeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Box box;

	@Before
	public void startBox() throws Exception {
		new File(folder.getRoot(), "SD").mkdir(); // an SD card and no USB drive
		box = new Box(folder.getRoot());
		// Port 0 lets the system choose free ports; webPort and davPort read them back for the
		// host fields set below.
		box.start(0, false, 0);
		// Built without setup, so only the static activity field is filled.
		MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get();
		// As the gateway search does: the box is the gateway of the phone's address, 127.0.0.5 here.
		Device.DriveIP = Utilities.HostName = Utilities.intToDefaultGateway(0x0500007f).toString().substring(1);
		Device.DriveWebPort = String.valueOf(box.webPort());
		Utilities.HostPort = String.valueOf(box.davPort());
		Utilities.setBaseURI();
		Device.buildPathsAndAuth();
	}

	@After
	public void stopBox() throws Exception {
		box.stop();
	}

	@Test
	public void readsTheBoxStatus() {
		// battery and charging are fields of the box that it reports back, set directly so the
		// reads have known values.
		box.battery = 42;
		box.charging = false;
		assertTrue(Device.isTOGOBox());
		assertEquals(42, Device.getBaterryStatus());
		assertFalse(Device.isCharging());
		HashMap<String, Long> storage = Device.getStorageInfo();
		// card is 1 and usb is 0 because of the folders made in startBox. The absent USB drive
		// also gives getFreeSpace a result of -1.
		assertEquals(1L, (long) storage.get("card"));
		assertEquals(0L, (long) storage.get("usb"));
		assertTrue(storage.get("card_free") > 0 && storage.get("card_free") <= storage.get("card_total"));
		assertEquals(-1L, Device.getFreeSpace("usb"));

		// After the SD card is ejected, the box reports the card's status as 0.
		assertEquals("success", Device.ejectDevice("SD"));
		assertEquals(0, Device.getStatus("card"));
	}

	@Test
	public void aSettingAppliedIsReadBack() {
		// The quotes and the ampersand check that the SSID survives the trip to the box and back
		// unchanged.
		Device.setSSID("Den \"Box\" & Co");
		assertEquals("Den \"Box\" & Co", Device.getWLANInfo().get("wl_ssid"));
		Device.setWLAN("Den Box", "psk2", "secret123");
		assertEquals("psk2", Device.getWLANInfo().get("wl_security_mode"));

		// Nearby networks are added as caret-separated entries. Home is added second, so it is
		// index 1 of getAllWISP before it is joined.
		box.nearby.add("6^Cafe^aa:bb:cc:dd:ee:02^NONE^40^11b/g^none");
		box.nearby.add("11^Home^aa:bb:cc:dd:ee:01^WPA2PSK/AES^80^11b/g/n^above");
		HashMap<String, Object> home = Device.getAllWISP().get(1);
		Device.setWISPNew(home, "psk2", "c2VjcmV0MTIz", "aes");
		ArrayList<HashMap<String, Object>> aps = Device.getAllWISP();
		assertEquals("aa:bb:cc:dd:ee:01", aps.get(0).get("wisp_bssid")); // the joined network comes first
		assertEquals("wisp", Device.getInternetConnectionInfo().get("type"));
		assertNotNull(Device.getSavedWisp().get("aa:bb:cc:dd:ee:01"));
	}
}
