/*
 * Drives the photo viewer, the music and video players and the auto backup settings through
 * Robolectric, against the box the shared test base serves, and checks both what each screen shows
 * and what ends up in the box's SD folder. Each viewer is built from an Intent made by open, which
 * names the file to show first and the ordered list the screen steps through. Tracks and clips are
 * also registered with ShadowMediaPlayer under the same encoded URL the app streams from, so the
 * shadow player can prepare them. The hang cases pair muteBox with leaveAfter: the tap must return
 * while the box is silent, and once leaveAfter closes the muted sockets the pending request ends
 * and the error path can be checked. Any service a test builds is kept in service and destroyed
 * after the test.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 15-20: the photo, music and video players and auto backup, against the box on loopback. */
public class MediaJobsTest extends AppTest {
	/**
	 * The Robolectric application, fetched again before each test; it is the Context for every
	 * Intent, preference file and system service used here.
	 */
	private android.app.Application app;
	/**
	 * The last service a test built. A test that starts a second one destroys the first before
	 * replacing this reference, so endService only ever has one left to end.
	 */
	private ServiceController<? extends Service> service;
	/**
	 * Root of the box's SD card as a web URL; every viewer receives it as folderPath, and playable
	 * builds its media keys from it.
	 */
	private String sdUrl;

	/** As the box tab's search leaves it before these screens open. */
	@Before
	public void boxFound() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs before sdUrl is read, so the URL is built from the state the search leaves.
		searchDone();
		sdUrl = Utilities.HostWebURL + Utilities.CARD_BASE;
		// Points the app's cache root into this application's external cache directory, so cached
		// copies of box files land in the test's own storage.
		Utilities.RalvaVex_CACHE = app.getExternalCacheDir().getAbsolutePath() + Utilities.RalvaVex_CACHE_NAME;
	}

	/** The system ends a service that the app started, as its process ends. */
	@After
	public void endService() {
		// Stays null when a test starts no service, as in the photo and video tests.
		if (service != null)
			service.destroy();
	}

	/**
	 * The extras a viewer reads: folderPath is the box SD URL, fileName and name give the file
	 * shown first, fragmentType "card" marks box storage, and fileList holds the names in the
	 * order the screen steps through them. For example, open(X, "b.jpg", "a.jpg", "b.jpg",
	 * "c.jpg") opens b.jpg, which the counter shows as 2/3.
	 */
	private Intent open(Class<?> screen, String name, String... names) {
		return new Intent(app, screen).putExtra("folderPath", sdUrl).putExtra("fileName", name).putExtra("name", name)
				.putExtra("fragmentType", "card").putStringArrayListExtra("fileList", new ArrayList<>(Arrays.asList(names)));
	}

	/**
	 * Writes a real, decodable 8×8 JPEG. The backup test also uses it for .txt and .mp4 names,
	 * where only the file's presence and length count.
	 */
	private static void photo(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The phone's media player knows each track or clip the app streams from the box. */
	private void playable(String... names) {
		// The key must match the data source the player is actually given, which is the encoded
		// full URL sdUrl + "/" + name; otherwise the shadow player cannot prepare the track.
		// MediaInfo gives a 60000 ms duration and a 100 ms preparation delay.
		for (String n : names)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utilities.encode(sdUrl + "/" + n)),
					new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	/** Taps delete and waits for the confirmation, shown once the box has said the storage is not read-only. */
	private static void delete(Activity screen, String name) throws Exception {
		// Clicks the menu item directly, as a tap on it would.
		screen.findViewById(R.id.menu_delete).performClick();
		asksToDelete(screen, name);
	}

	private static void asksToDelete(Activity screen, String name) throws Exception {
		// The expected text is will_be_deleted with "#s" replaced by the file name; for example,
		// "b.jpg" fills the placeholder in the prompt.
		waitFor(() -> screen.getString(R.string.will_be_deleted).replace("#s", name).equals(message(dialog())), 10);
	}

	/** The box hangs as delete is tapped and drops the question 4 s later: the tap returns at once all the same. */
	private void deleteWhileTheBoxHangs(Activity screen, String name) throws Exception {
		// Muting comes before the tap, so the check the tap starts meets a box that does not
		// answer.
		muteBox();
		// This thread closes the muted sockets 4000 ms after it starts.
		Thread drop = leaveAfter(4);
		returnsAtOnce(() -> screen.findViewById(R.id.menu_delete).performClick());
		// Joining first makes the dialog wait below start timing only once the sockets are closed,
		// not from the tap.
		drop.join();
		asksToDelete(screen, name);
	}

	@Test
	public void photoViewerStepsThroughBoxPhotosAndDeletesOne() throws Exception {
		// Three real JPEGs on the box's card, so each page has an image to decode.
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" })
			photo(new File(sd, n));
		// b.jpg is second in the list, so the counter should first read 2/3.
		ActivityController<ViewPhotoActivity> shown = Robolectric
				.buildActivity(ViewPhotoActivity.class, open(ViewPhotoActivity.class, "b.jpg", "a.jpg", "b.jpg", "c.jpg"))
				.setup();
		ViewPhotoActivity viewer = shown.get();
		View screen = viewer.getWindow().getDecorView();
		waitFor(() -> text(screen, R.id.countfile).equals("2/3"), 5);
		View pager = viewer.findViewById(R.id.viewPager);
		long t = SystemClock.uptimeMillis();
		// The drag starts at three quarters of the pager's width and half its height. Each of the
		// ten moves, 20 ms apart, steps x back by a tenth, so the last move reaches 0 at t+200.
		// For a width of 400, x runs 300, 270, 240 and so on down to 0, a leftward drag over three
		// quarters of the page that the pager takes as "next".
		int x = pager.getWidth() * 3 / 4, y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 10; k++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x - x * k / 10, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0)); // a swipe to the next
		// After the swipe the last photo shows: 3/3, c.jpg.
		waitFor(() -> text(screen, R.id.countfile).equals("3/3") && text(screen, R.id.filename).equals("c.jpg"), 5);
		viewer.findViewById(R.id.btPreImageView).performClick();
		waitFor(() -> text(screen, R.id.countfile).equals("2/3"), 5);
		viewer.findViewById(R.id.btNextImageView).performClick();
		viewer.findViewById(R.id.btNextImageView).performClick(); // already the last: it stays
		waitFor(() -> text(screen, R.id.countfile).equals("3/3"), 5);
		viewer.findViewById(R.id.btPreImageView).performClick();
		waitFor(() -> text(screen, R.id.countfile).equals("2/3"), 5);

		// Confirming deletes b.jpg on the box, a "done" dialog follows, and its negative button
		// closes it. The list then shrinks to two, and c.jpg moves up to become 2/2.
		delete(viewer, "b.jpg");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog() != null && viewer.getString(R.string.done).equals(String.valueOf(shadowOf(dialog()).getTitle())), 10);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(sd, "b.jpg").exists());
		waitFor(() -> text(screen, R.id.countfile).equals("2/2") && text(screen, R.id.filename).equals("c.jpg"), 5);

		// away and back, a tap on the photo hides the bars
		shown.pause().resume();
		// A tap is a DOWN and an UP at the same point 50 ms apart. Running the main looper on for
		// a second lets the hiding of the bars take place before the visibility is read.
		t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, viewer.findViewById(R.id.bottomBarImageView).getVisibility());

		// the photo already gone from the box: the delete fails and leaves the screen free
		new File(sd, "c.jpg").delete();
		// Here only the loading dialog's closing is checked, so the screen is no longer held.
		delete(viewer, "c.jpg");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !viewer.loadingDialog.isShowing(), 10);
		// the card pulled: the box cannot be reached there
		sd.renameTo(new File(sd.getParentFile(), "SD pulled"));
		delete(viewer, "c.jpg");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> viewer.getString(R.string.cannot_communicate).equals(message(dialog())) && !viewer.loadingDialog.isShowing(), 10);
		press(AlertDialog.BUTTON_NEGATIVE);
		// Third case, on the same photo: the box hangs at the tap.
		deleteWhileTheBoxHangs(viewer, "c.jpg");
	}

	/**
	 * Kept so the music test can pause, stop and destroy the activity itself at its end.
	 */
	private ActivityController<ViewPlaybackActivity> playback;

	/**
	 * Creates an empty file on the box for each name, registers each name with the shadow player,
	 * and opens the player on name. Robolectric only records a startService call, so the service
	 * is built from the Intent the activity started, and only onCreate is run here.
	 */
	private ViewPlaybackActivity play(String name, String... names) throws Exception {
		for (String n : names)
			new FileOutputStream(new File(sd, n)).close();
		playable(names);
		playback = Robolectric.buildActivity(ViewPlaybackActivity.class, open(ViewPlaybackActivity.class, name, names)).setup();
		ViewPlaybackActivity player = playback.get();
		service = Robolectric.buildService(ServiceMediaPlayer.class, shadowOf(app).getNextStartedService()).create();
		return player;
	}

	/**
	 * Waits until the static player is playing, isRunning is false, the title shows the name
	 * without its extension, and the position reads index/count. For example, two.mp3 in a
	 * three-track list gives "two" and "2/3".
	 */
	private static void playing(ViewPlaybackActivity player, String title, String position) throws Exception {
		View screen = player.getWindow().getDecorView();
		waitFor(() -> ServiceMediaPlayer.mediaPlayer.isPlaying() && !ServiceMediaPlayer.isRunning
				&& text(screen, R.id.filename).equals(title) && text(screen, R.id.tvPositionVideo).equals(position), 10);
	}

	@Test
	public void musicPlayerPlaysTheBoxTracksInTurn() throws Exception {
		// Starts on the middle track. Next from three wraps to one (1/3), and previous from one
		// wraps back to three (3/3).
		ViewPlaybackActivity player = play("two.mp3", "one.mp3", "two.mp3", "three.mp3");
		playing(player, "two", "2/3");
		player.findViewById(R.id.btn_next).performClick();
		playing(player, "three", "3/3");
		player.findViewById(R.id.btn_next).performClick(); // past the last it wraps
		playing(player, "one", "1/3");
		player.findViewById(R.id.btn_previous).performClick();
		playing(player, "three", "3/3");
		// opened in another app and back: it plays on, and Pause pauses it
		player.findViewById(R.id.menu_open).performClick();
		// Hands the started Activity back a cancelled result, as when the user returns without
		// choosing anything.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		playing(player, "three", "3/3");
		player.findViewById(R.id.btn_playpause).performClick();
		// Lets the pause that the tap posts run before the player is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ServiceMediaPlayer.mediaPlayer.isPlaying());

		// the card pulled: deleting the track tells that the box cannot be reached there
		sd.renameTo(new File(sd.getParentFile(), "SD pulled"));
		// The card folder is renamed before this, so the delete cannot reach the file on the box.
		delete(player, "three.mp3");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> player.getString(R.string.cannot_communicate).equals(message(dialog())), 10);
		press(AlertDialog.BUTTON_NEGATIVE);
		deleteWhileTheBoxHangs(player, "three.mp3");
		// the screen closed lets the phone's screen go off and its Wi-Fi sleep again
		playback.pause().stop().destroy();
		assertFalse(player.wakeLock.isHeld());
		assertFalse(player.theWiFiLock.isHeld());
	}

	@Test
	public void musicNotificationControlsAndACallPauseIt() throws Exception {
		// Two tracks, with the first one opened, so it starts at 1/2.
		ViewPlaybackActivity player = play("song a.mp3", "song a.mp3", "song b.mp3");
		playing(player, "song a", "1/2");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the posted notification by its ID and inflates its RemoteViews into a FrameLayout,
		// so that its buttons can be clicked like ordinary views.
		Notification shown = shadowOf(nm).getNotification(ServiceMediaPlayer.NOTIFICATION_ID);
		View controls = shown.contentView.apply(app, new FrameLayout(app));
		assertEquals("song a", text(controls, R.id.tvTitle));

		controls.findViewById(R.id.btNext).performClick();
		playing(player, "song b", "2/2");

		// The same Intent is reused; putExtra with "state" replaces RINGING with IDLE, and IDLE
		// must restart the playback that ringing paused.
		Intent call = new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
		app.sendBroadcast(call);
		waitFor(() -> !ServiceMediaPlayer.mediaPlayer.isPlaying(), 5);
		app.sendBroadcast(call.putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		waitFor(() -> ServiceMediaPlayer.mediaPlayer.isPlaying(), 5);

		// Stop also takes the notification away, so the manager holds none.
		controls.findViewById(R.id.btPlayStop).performClick();
		waitFor(() -> !ServiceMediaPlayer.mediaPlayer.isPlaying() && shadowOf(nm).size() == 0, 5);

		// the service ended and started again in the same process: its controls still work
		service.destroy();
		// Built without an Intent, as the system would recreate it. The controls inflated from the
		// old notification must still reach the new instance.
		service = Robolectric.buildService(ServiceMediaPlayer.class).create();
		controls.findViewById(R.id.btPlayStop).performClick();
		waitFor(() -> ServiceMediaPlayer.mediaPlayer.isPlaying(), 5);
	}

	@Test
	public void videoPlayerPlaysAnMp4AndNotesAnMkv() throws Exception {
		// Both files exist on the box, but only the mp4 is made playable.
		for (String n : new String[] { "clip.mp4", "film.mkv" })
			new FileOutputStream(new File(sd, n)).close();
		playable("clip.mp4");
		ActivityController<ViewVideoActivity> shown = Robolectric
				.buildActivity(ViewVideoActivity.class, open(ViewVideoActivity.class, "clip.mp4", "clip.mp4", "film.mkv"))
				.setup();
		ViewVideoActivity video = shown.get();
		View screen = video.getWindow().getDecorView();
		View playPause = video.findViewById(R.id.btn_playpause);
		// The mp4 is first of two, so 1/2 and playing.
		waitFor(() -> text(screen, R.id.tvPositionVideo).equals("1/2") && video.videoPlayer.isPlaying(), 5);
		assertEquals("clip.mp4", text(screen, R.id.filename));
		playPause.performClick();
		assertFalse(video.videoPlayer.isPlaying());
		// While paused, the button's background is built from the play drawable.
		assertEquals(R.drawable.play, shadowOf(playPause.getBackground()).getCreatedFromResId());
		playPause.performClick();
		assertTrue(video.videoPlayer.isPlaying());

		// the box hangs: neither tapping delete nor confirming it holds up the screen
		deleteWhileTheBoxHangs(video, "clip.mp4");
		// Muted again for the confirm step. No leaveAfter follows, so the error wait below allows
		// 15 instead of 10.
		muteBox();
		returnsAtOnce(() -> press(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> video.getString(R.string.cannot_communicate).equals(message(dialog())), 15);
		press(AlertDialog.BUTTON_NEGATIVE);

		// Moves on to film.mkv. The tap and the pause and resume in that gap must not stop the mkv
		// notice from showing, and confirming it closes the screen.
		video.findViewById(R.id.btn_next).performClick();
		playPause.performClick(); // in the second before the next file loads
		shown.pause().resume(); // and away and back then
		waitFor(() -> dialog() != null && video.getString(R.string.does_not_support_mkv_rmvb).equals(message(dialog())), 5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(video.isFinishing());
		shown.pause().stop().destroy(); // closed, it lets the Wi-Fi sleep again
		// The shadow WifiManager counts the locks still held; there should be none after destroy.
		assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void videoPlayerTellsWhenAClipCannotBeOpened() throws Exception {
		// A phone folder with nothing in it, while the list names gone.mp4, so opening the clip
		// fails.
		File phone = folder.newFolder("phone"); // the clip listed there is gone before it plays
		ViewVideoActivity video = Robolectric.buildActivity(ViewVideoActivity.class, new Intent(app, ViewVideoActivity.class)
				.putExtra("folderPath", phone.getPath()).putExtra("fileName", "gone.mp4").putExtra("fragmentType", "phone")
				.putStringArrayListExtra("fileList", new ArrayList<>(Arrays.asList("gone.mp4")))).setup().get();
		waitFor(() -> video.getString(R.string.failure_to_play_video).equals(message(dialog())), 5);
		assertFalse(video.loadingDialog.isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(video.isFinishing());
	}

	private SettingAutoBackup backupSettings() {
		// These are static, so a value set by an earlier test could carry into this one; all three
		// start false here.
		ServiceAutoBackup.autoUpload = ServiceAutoBackup.uploading = ServiceAutoBackup.videoUpload = false; // as a new process starts
		// Built before the settings screen, matching the order the comment gives.
		service = Robolectric.buildService(ServiceAutoBackup.class).create(); // as MainActivity starts it
		return Robolectric.buildActivity(SettingAutoBackup.class).setup().get();
	}

	@Test
	public void autoBackupSettingsTurnOnForThePresentTarget() throws Exception {
		// A prior count of 5, which the reset later sets to 0.
		app.getSharedPreferences("RalvaVex", 0).edit().putInt("numberOfUploaded", 5).commit(); // an earlier backup
		SettingAutoBackup s = backupSettings();
		View screen = s.getWindow().getDecorView();
		// With the usb folder gone, the USB target still shows its path, "/USB/" plus the
		// lower-cased device name. Turning backup on, though, shows the "does not exist" notice,
		// and the switch stays off.
		usb.delete(); // no USB drive in the box
		s.findViewById(R.id.btTargetUSB).performClick();
		assertEquals("/USB/" + Utilities.DeviceName.toLowerCase(), text(screen, R.id.tvPathFolder));
		s.findViewById(R.id.switchAutoUpload).performClick();
		waitFor(() -> dialog() != null, 5);
		assertEquals(s.getString(R.string.selected_media_usb_does_not_exist_auto_backup_will_stop), message(dialog()));
		assertFalse(SettingAutoBackup.swAutoUpload.isChecked());

		// Back on the SD target the switch stays on. While it is on, fuzyView covers the controls
		// and reset cannot be clicked, until the count reads complete.
		press(AlertDialog.BUTTON_NEGATIVE);
		s.findViewById(R.id.btTargetSD).performClick();
		assertEquals("/SD/" + Utilities.DeviceName.toLowerCase(), text(screen, R.id.tvPathFolder));
		s.findViewById(R.id.switchAutoUpload).performClick();
		assertTrue(SettingAutoBackup.swAutoUpload.isChecked());
		assertEquals(View.VISIBLE, s.findViewById(R.id.fuzyView).getVisibility());
		assertFalse(s.findViewById(R.id.btReset).isClickable());
		waitFor(() -> text(screen, R.id.tvTotaltFileUpload).equals(s.getString(R.string.complete)), 5);

		// With the switch off and USB picked, confirming reset returns the target to SD and sets
		// the stored count to 0.
		s.findViewById(R.id.switchAutoUpload).performClick(); // off again
		s.findViewById(R.id.btTargetUSB).performClick();
		s.findViewById(R.id.btReset).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("/SD/" + Utilities.DeviceName.toLowerCase(), text(screen, R.id.tvPathFolder));
		assertEquals(0, app.getSharedPreferences("RalvaVex", 0).getInt("numberOfUploaded", -1));

		// the box hangs, then goes away: the switch returns at once, and the check then turns it off
		muteBox();
		// The thread is not joined; the waits that follow cover the four seconds.
		leaveAfter(4);
		returnsAtOnce(() -> s.findViewById(R.id.switchAutoUpload).performClick());
		// When the sockets close the check fails, which turns the switch off, shows the SD notice
		// and makes reset clickable again.
		waitFor(() -> !SettingAutoBackup.swAutoUpload.isChecked(), 10);
		assertEquals(s.getString(R.string.selected_media_sd_does_not_exist_auto_backup_will_stop), message(dialog()));
		assertTrue(s.findViewById(R.id.btReset).isClickable());
	}

	/** The hung box goes away after these seconds: its ports close and drop what they held. */
	private Thread leaveAfter(int seconds) {
		// Sleeps, then closes every socket in muted, which ends whatever request is waiting on
		// them. The thread is returned so a caller can join it.
		Thread leave = new Thread(() -> {
			try {
				Thread.sleep(seconds * 1000L);
				for (ServerSocket m : muted)
					m.close();
			} catch (Exception e) {
			}
		});
		leave.start();
		return leave;
	}

	@Test
	public void autoBackupPutsThePhonesPhotosOnTheBox() throws Exception {
		// Five names, all written as JPEG bytes. gone.jpg is then removed, so the store lists a
		// file that no longer exists.
		File camera = folder.newFolder("DCIM");
		List<String> taken = new ArrayList<String>(Arrays.asList("one.jpg", "two.jpg", "gone.jpg", "note.txt", "clip.mp4"));
		for (String n : taken)
			photo(new File(camera, n));
		new File(camera, "gone.jpg").delete(); // still listed, but no longer on the phone
		// The phone's media store lists what is on its storage.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID });
				for (int i = 0; i < taken.size(); i++)
					c.addRow(new Object[] { new File(camera, taken.get(i)).getPath(), i });
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String w, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
		});
		SettingAutoBackup s = backupSettings();
		// Video backup is turned on first, so clip.mp4 counts in the first run.
		s.findViewById(R.id.switchVideoUpload).performClick();
		s.findViewById(R.id.switchAutoUpload).performClick();
		// Backups go to a folder named after the lower-cased device name on the box's card.
		File onBox = new File(sd, Utilities.DeviceName.toLowerCase());
		waitFor(() -> text(s.getWindow().getDecorView(), R.id.tvTotaltFileUpload).equals("Complete"), 10);
		// Only the three files shown arrive: gone.jpg has no file, and note.txt is listed but not
		// sent.
		assertEquals(Arrays.asList("clip.mp4", "one.jpg", "two.jpg"), Arrays.asList(onBox.list()).stream().sorted().toList());
		// Equal lengths show the whole photo was copied.
		assertEquals(new File(camera, "one.jpg").length(), new File(onBox, "one.jpg").length());

		// the box found again with nothing new, then a photo and a video taken later go up on the next find
		ServiceAutoBackup.startAutoUpload(s);
		taken.addAll(Arrays.asList("three.jpg", "new.mp4"));
		photo(new File(camera, "three.jpg"));
		photo(new File(camera, "new.mp4"));
		ServiceAutoBackup.startAutoUpload(s);
		waitFor(() -> new File(onBox, "three.jpg").length() == new File(camera, "three.jpg").length()
				&& new File(onBox, "new.mp4").exists(), 10);

		// a photo taken while the box hangs: the start returns at once, the run then stops as the box goes
		waitFor(() -> !ServiceAutoBackup.uploading, 10);
		taken.add("four.jpg");
		photo(new File(camera, "four.jpg"));
		muteBox();
		leaveAfter(4);
		returnsAtOnce(() -> ServiceAutoBackup.startAutoUpload(s));
		waitFor(() -> dialog() != null, 10);
		assertEquals(s.getString(R.string.selected_media_sd_does_not_exist_auto_backup_will_stop), message(dialog()));
		assertFalse(ServiceAutoBackup.autoUpload);

		// many photos, taken in three seconds: the list still goes oldest first
		taken.clear();
		// Seeded, so every run gets the same times. Each file is set to a fixed base plus 0, 1000
		// or 2000 ms, so many files share a timestamp.
		Random second = new Random(0);
		for (int i = 0; i < 64; i++) {
			taken.add("burst" + i + ".jpg");
			photo(new File(camera, "burst" + i + ".jpg"));
			new File(camera, "burst" + i + ".jpg").setLastModified(1_600_000_000_000L + second.nextInt(3) * 1000);
		}
		// The list must be ordered by time; entries with equal times may come in either order,
		// which is why the check is <=.
		ServiceAutoBackup.updateUploadList();
		for (int i = 1; i < 64; i++)
			assertTrue(Long.parseLong(ServiceAutoBackup.uploadList.get(i - 1).getLastModifyDate())
					<= Long.parseLong(ServiceAutoBackup.uploadList.get(i).getLastModifyDate()));
	}

	@Test
	public void musicPlayerShowsTheAlbumArtThePhoneHasForTheTrack() throws Exception {
		// A red 8×8 PNG, so the shown art can be recognised by a single pixel.
		File art = folder.newFile("art.png");
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(android.graphics.Color.RED);
		try (FileOutputStream out = new FileOutputStream(art)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The phone's media store knows the track by its file name, and its album's art.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(columns);
				if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && Arrays.asList(args).equals(List.of("one.mp3")))
					c.addRow(new Object[] { "7" });
				if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI) && Arrays.asList(args).equals(List.of("7")))
					c.addRow(new Object[] { art.getPath() });
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String w, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
		});
		// A single track, so the position reads 1/1; leftImage is static, so it is read from the
		// class.
		ViewPlaybackActivity player = play("one.mp3", "one.mp3");
		playing(player, "one", "1/1");
		waitFor(() -> ((android.graphics.drawable.BitmapDrawable) ViewPlaybackActivity.leftImage.getDrawable()).getBitmap()
				.getPixel(0, 0) == android.graphics.Color.RED, 10);
	}
}
