/*
 * Runs the playback screen for one song picked from a file list, driving the static state shared
 * with ServiceMediaPlayer (list, current position, URL, media player). onCreate starts the
 * service, holds wake and Wi-Fi locks, copies the intent extras into the service fields, and then
 * either refreshes song info, when the service already plays the same URL, or reloads the source
 * on a worker thread. Track changes arrive through the album-art broadcast, which swaps the side
 * images and moves currentPos with wraparound before reloading. The service calls back through
 * static methods that touch the static views on the main thread via handler, and
 * ServiceMediaPlayer.isRunning acts as a busy flag that updateSongInfo and the error dialog clear.
 * onStop saves the position to preferences and onDestroy releases the receivers and locks.
 */
package com.RalvaVex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RalvaVex.elements.AlbumArtLayout;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.ThumbnailsAlbumArtLoader;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives its own seek bar and button callbacks; onCreate registers the activity as both
 * listeners.
 */
public class ViewPlaybackActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	/**
	 * Handler() binds to the Looper of the thread that first initializes this class, and worker
	 * threads and static callbacks post their view updates through it.
	 */
	static Handler handler = new Handler();
	PowerManager powerManager;

	/**
	 * Acquired in onCreate only when not already held and released in onDestroy.
	 */
	@SuppressWarnings("deprecation")
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock theWiFiLock;

	/**
	 * The views are static so that static methods called from the service can update them; they
	 * always point at the views of the most recently created instance.
	 */
	static ImageButton btnPlayPause;
	static SeekBar seekBar;
	static TextView mElapsed, duration, txtSongTitle, txtAlbumName, txtArtist,
			tvPositionVideo;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy; mediaOnErrorListener shows no dialog
	 * while it is false.
	 */
	static boolean isInViewPlayBackActivity = false;
	float screenWidth = 0;
	static HashMap<String, String> songInfo = null;
	String folderName = "";
	static ImageView leftImage, rightImage;
	static Bitmap albumArtLeft = null, albumArtRight = null;
	Bitmap currentLeftImageBitmap, currentRightImageBitmap;
	RelativeLayout layoutParent;
	RelativeLayout top;
	RelativeLayout bottom;
	RelativeLayout layoutInfo;
	/**
	 * When non-null, finish deletes every file inside it.
	 */
	File cacheFolder;
	
	CustomAlertDialogBuilder dlConfirmDelete;
	CustomAlertDialogBuilder dlCompletedDelete;
	/**
	 * Shown while a source loads, by restartMediaPlayer, the play/pause reload and both broadcast
	 * receivers, and cancelled once updateSongInfo has refreshed the screen.
	 */
	public static ProgressDialog loadingDialog;
	
	/*
	 * whether the view has been opened from the media player top view
	 */
	boolean isFromTopView = false;
	boolean isNotification = false;

	/*
	 * whether the selected song is the one the media player already holds
	 */
	boolean isPlayingSong = false;
	boolean isFirstSwipeAlbumArt = false;
	String type;
	/**
	 * Preference keys written in onStop and read back in onCreate: the saved list position (-1
	 * when nothing was playing) and whether playback was running.
	 */
	public static String KEY_POST = "POST";
	public static String KEY_DES = "DES";

	public static int post;
	public static boolean destroy;
	public static SharedPreferences songPost;
	public static SharedPreferences.Editor song_editor;
	/**
	 * Created on first use in updateSongInfo and stopped in onPause.
	 */
	static ThumbnailsAlbumArtLoader imageLoader;
	/**
	 * While true, a drag on the seek bar snaps back to the player position instead of seeking.
	 */
	boolean isLoading = false;
	Handler songInfoHandler = new Handler();
	Handler albumArtHandler = new Handler();

	/* variable for seekbar */
	String sntSeekPos;
	int intSeekPos;
	int mediaMax;
	
	/**
	 * Static so the static rewind long-press loop and click handlers can reach it; onDestroy sets
	 * it to null.
	 */
	static AlbumArtLayout layoutAlbumArt;
	/**
	 * Runs the repeating seek loops for long presses; speakTouchListener removes them when the
	 * finger lifts.
	 */
	Handler longclickhandler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_view);

		// Starting the service with startService keeps the player alive independently of this
		// activity.
		Intent i = new Intent(getApplicationContext(), ServiceMediaPlayer.class);
		getApplicationContext().startService(i);

		// Gives the service a reference to this activity, and the flag tells the static callbacks
		// that the screen is up.
		ServiceMediaPlayer.activity = this;
		isInViewPlayBackActivity = true;

		/* keep the screen on while playing music */
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// Wake locks are reference counted by default, so the isHeld check keeps a second acquire
		// from needing a second release.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		/* to keep WIFI on when stream */
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL_HIGH_PERF keeps the radio in its high-performance mode for streaming; the
		// lock is released in onDestroy.
		theWiFiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
				"My Tag");
		if (theWiFiLock != null && !theWiFiLock.isHeld()) {
			theWiFiLock.acquire();
		}

		btnPlayPause = (ImageButton) findViewById(R.id.btn_playpause);
		mElapsed = (TextView) findViewById(R.id.pb_collapsed);
		duration = (TextView) findViewById(R.id.pb_duration);
		txtSongTitle = (TextView) findViewById(R.id.filename);
		txtAlbumName = (TextView) findViewById(R.id.albumname);
		txtArtist = (TextView) findViewById(R.id.txtartist);
		tvPositionVideo = (TextView) findViewById(R.id.tvPositionVideo);
		seekBar = (SeekBar) findViewById(R.id.seekbar_mp);

		seekBar.setOnSeekBarChangeListener(this);

		leftImage = (ImageView) findViewById(R.id.imgLeft);
		rightImage = (ImageView) findViewById(R.id.imgRight);

		layoutParent = (RelativeLayout) findViewById(R.id.layout_playback_parent);
		bottom = (RelativeLayout) findViewById(R.id.popup_window);
		top = (RelativeLayout) findViewById(R.id.popup_window_top);
		layoutInfo = (RelativeLayout) findViewById(R.id.layout_info);
		
		// Previous and next each get a click, a long-click and a touch listener; the touch
		// listener ends the long-press seek loops on release.
		findViewById(R.id.btn_playpause).setOnClickListener(this);
		findViewById(R.id.btn_previous).setOnClickListener(this);
		findViewById(R.id.btn_previous).setOnLongClickListener(previous_longclick);
		findViewById(R.id.btn_previous).setOnTouchListener(speakTouchListener);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnLongClickListener(next_longclick);
		findViewById(R.id.btn_next).setOnTouchListener(speakTouchListener);
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_open).setOnClickListener(this);
		layoutAlbumArt = (AlbumArtLayout)findViewById(R.id.layout_album_art);
		layoutAlbumArt.setLeftImage(leftImage);
		layoutAlbumArt.setRightImage(rightImage);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		layoutAlbumArt.setScreenWidth(screenWidth);

		// Portrait is forced so the screen width measured above stays valid for the album art
		// layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/* init the seekbar */
		seekBar.setProgress(0);
		mElapsed.setText("00:00");
		duration.setText("00:00");
		seekBar.setSecondaryProgress(0);

		/* get the info of the selected song. */
		Bundle extras = getIntent().getExtras();

		// The intent must carry extras and a "fileList" entry; both are used without a null check.
		isFromTopView = extras.getBoolean("isFromTopView", false);
		isNotification = extras.getBoolean("isNotification", false);
		ArrayList<String> fileList = extras.getStringArrayList("fileList");
		// Index of the "name" extra in the list, or -1 when absent; note that currentPos below is
		// taken from the "fileName" extra instead.
		int cur_pos_extra = fileList.indexOf(extras.getString("name"));
		// Without a media player the comparison uses position 0.
		int cur_pos_media = 0;
		if (ServiceMediaPlayer.mediaPlayer != null)
			cur_pos_media = ServiceMediaPlayer.currentPos;

		// isPlayingSong is true only when folder, fragment type and list position all match what
		// the service already holds.
		if (ServiceMediaPlayer.folderPath
				.equals(extras.getString("folderPath"))
				&& ServiceMediaPlayer.fragmentType.equals(
						extras.getString("fragmentType"))
				&& (cur_pos_extra == cur_pos_media)) {
			isPlayingSong = true;
		} else {
			isPlayingSong = false;
		}

		// Missing extras become "" so that the equals and equalsIgnoreCase calls below and in
		// other methods never run on null.
		ServiceMediaPlayer.folderPath = extras.getString("folderPath") != null ? extras
				.getString("folderPath") : "";
		ServiceMediaPlayer.fragmentType = extras.getString("fragmentType") != null ? extras
				.getString("fragmentType") : "";
		// When phone storage at the folder is not writable, the delete button is dimmed and gets
		// no click listener, so tapping it does nothing.
		if (ServiceMediaPlayer.fragmentType.equalsIgnoreCase("phone")&& !Utilities.checkStorageIsWritableAtInternalPath(ServiceMediaPlayer.folderPath)) {
			findViewById(R.id.menu_delete).setAlpha(0.5f);
		} else {
			findViewById(R.id.menu_delete).setOnClickListener(this);
		}
		layoutAlbumArt.setFragmentType(ServiceMediaPlayer.fragmentType);
		ServiceMediaPlayer.currentName = extras.getString("fileName") != null ? extras
				.getString("fileName") : "";
		// removeAll on itself empties the old list object in place; the field is then pointed at
		// the list from the intent.
		ServiceMediaPlayer.listFiles.removeAll(ServiceMediaPlayer.listFiles);
		ServiceMediaPlayer.listFiles = extras.getStringArrayList("fileList");
		ServiceMediaPlayer.host = ServiceMediaPlayer.folderPath;

		// -1 when the file name is not in the list.
		ServiceMediaPlayer.currentPos = ServiceMediaPlayer.listFiles
				.indexOf(ServiceMediaPlayer.currentName);

		songPost = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults are -1 and false when nothing was saved; destroy is cleared whenever a saved
		// position exists.
		post = songPost.getInt(KEY_POST, -1);
		destroy = songPost.getBoolean(KEY_DES, false);

		if (destroy && post != -1) {
			destroy = false;
		}
		initDialog();
		// Registered once here and unregistered in onDestroy, so each broadcast is delivered once.
		registerReceiver(albumArtReceiver, new IntentFilter(
				"com.sony.pwsmanager.albumart"));
		registerReceiver(loadingReceiver, new IntentFilter("LoadingIndicator"));
		// One second after opening from the notification, currentPos is reset to the index of
		// currentName, overriding any position change made in the meantime.
		if (isNotification) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					int index = ServiceMediaPlayer.listFiles.indexOf(ServiceMediaPlayer.currentName);
					if (ServiceMediaPlayer.currentPos != index) {
						ServiceMediaPlayer.currentPos = index;
					}
				}
			}, 1000);
		}
		// The URL is built the same way the service builds it: encoded, or the raw host/name path
		// when the encoded form is not a network URL. An equal URL only refreshes the screen, and
		// any difference reloads the source.
		if(ServiceMediaPlayer.isPlaying) {
			String url = Utilities.encode(ServiceMediaPlayer.host + "/"
					+ ServiceMediaPlayer.currentName);
			if (!URLUtil.isNetworkUrl(url)) {
				url = ServiceMediaPlayer.host
						+ "/" + ServiceMediaPlayer.currentName;
			}
			if (ServiceMediaPlayer.url.equals(url)) {
				updateSongInfo(this);
			} else {
				restartMediaPlayer();
			}
		} else {
			restartMediaPlayer();
		}
	}
	
	/**
	 * Stores the encoded URL of currentName, shows the loading dialog and prepares the player on a
	 * new thread so the main thread is not blocked; updateSongInfo later cancels the dialog.
	 */
	private void restartMediaPlayer() {
		ServiceMediaPlayer.url = Utilities.encode(ServiceMediaPlayer.host + "/"
				+ ServiceMediaPlayer.currentName);
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceMediaPlayer.setDataMediaPlayer();
			}
		}).start();
	}
	
	/**
	 * This runs on the background thread started by the confirm dialog. cardUnavailable and usbUnavailable are
	 * true when the matching availability check returns false, and in that case the "cannot
	 * communicate" dialog is posted to the main thread.
	 */
	private void deleteAction() {
		boolean cardUnavailable, usbUnavailable;
		if (Utilities.isSdAvailable()) {
			cardUnavailable = false;
		} else {
			cardUnavailable = true;
		}
		if (Utilities.isUsbAvailable()) {
			usbUnavailable = false;
		} else {
			usbUnavailable = true;
		}
		// Only "card" and "usb" types are checked for availability; "phone" always goes to the
		// delete branch.
		if ((ServiceMediaPlayer.fragmentType.equalsIgnoreCase("card") && cardUnavailable)
				|| (ServiceMediaPlayer.fragmentType.equalsIgnoreCase("usb") && usbUnavailable)) {
			final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
					ViewPlaybackActivity.this);
			alertDialog.setMessage(getResources().getString(
					R.string.cannot_communicate));
			alertDialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			handler.post(new Runnable() {
				@Override
				public void run() {
					alertDialog.show();
				}
			});
		} else {
			boolean result = false;
			if (ServiceMediaPlayer.fragmentType.equalsIgnoreCase("phone")) {
				result = Utilities
						.deleteInternalFile(ServiceMediaPlayer.url);
			} else {
				long space = Device.getFreeSpace(ServiceMediaPlayer.fragmentType);
				// A free space of -2 is handled as a read-only device: the warning is posted and
				// result stays false, so no completion dialog follows.
				if (space == -2) {
					final AlertDialog.Builder dialogWarning = new AlertDialog.Builder(
							this);
					dialogWarning.setTitle(R.string.warning);
					dialogWarning.setMessage(R.string.device_is_read_only);
					dialogWarning.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialogWarning.create();
							dialogWarning.show();
						}
					});

				} else {
					// The stored URL was built with Utilities.encode, so it is URL-decoded back
					// into a path before deletion.
					result = Utilities.delete(URLDecoder
							.decode(ServiceMediaPlayer.url));
				}
			}
			// Only a successful delete shows the completion dialog, whose OK button closes the
			// screen; a failed delete shows nothing.
			if (result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dlCompletedDelete.show();
					}
				});
			}
		}
	}

	/**
	 * Called once from onCreate. Confirming a delete runs deleteAction on a background thread,
	 * cancelling resumes playback that menu_delete paused, and the done dialog finishes the
	 * activity.
	 */
	private void initDialog() {
		dlConfirmDelete = new CustomAlertDialogBuilder(this);
		dlConfirmDelete.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						new Thread(new Runnable() {
							@Override
							public void run() {
								deleteAction();
							}
						}).start();

					}
				});
		dlConfirmDelete.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ServiceMediaPlayer.playMediaPlayer();
					}
				});

		dlCompletedDelete = new CustomAlertDialogBuilder(this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		dlCompletedDelete.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ViewPlaybackActivity.this.finish();
					}
				});
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		// Neither back nor an outside touch dismisses the loading dialog, so it stays until code
		// cancels it.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Reads the tags off the main thread and then posts every view change through handler. When
	 * getSongInfo returns null, the previous title, artist and album in the service are shown
	 * again. The counter reads currentPos + 1 over the list size, so position 0 of 12 shows
	 * "1/12". Album art loads only for network URLs, with nextUrl on the right image. Clearing
	 * isRunning at the end lets forward and rewind act again.
	 */
	public static void updateSongInfo(final Activity act) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(imageLoader == null)
					imageLoader = new ThumbnailsAlbumArtLoader(act,"");
				songInfo = ServiceMediaPlayer.getSongInfo(ServiceMediaPlayer.url);
				
				if (songInfo != null) {
					ServiceMediaPlayer.songTitle = songInfo.get("Title");
					ServiceMediaPlayer.artistName = songInfo.get("Artist");
					ServiceMediaPlayer.albumName = songInfo.get("AlbumName");
					ServiceMediaPlayer.addDefaultNotification();
				} 
				handler.post(new Runnable() {
					@Override
					public void run() {
						txtSongTitle.setText(ServiceMediaPlayer.songTitle);
						txtArtist.setText(ServiceMediaPlayer.artistName);
						txtAlbumName.setText(ServiceMediaPlayer.albumName);
						tvPositionVideo.setText((ServiceMediaPlayer.currentPos + 1) + "/"
								+ ServiceMediaPlayer.listFiles.size());
						if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
							btnPlayPause.setBackgroundResource(R.drawable.pause);
						} else {
							btnPlayPause.setBackgroundResource(R.drawable.play);
						}
						if(URLUtil.isNetworkUrl(ServiceMediaPlayer.url)) {
							imageLoader.DisplayImage(ServiceMediaPlayer.url, act,
									leftImage);
							imageLoader.DisplayImage(ServiceMediaPlayer.nextUrl, act,
									rightImage);
						} 
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.cancel();
						}
						ServiceMediaPlayer.isRunning = false;
					}
				});
			}
		}).start();
	}
		
	/**
	 * Does nothing while the service is busy. Otherwise it steps forward with wraparound and
	 * prepares the player on the caller's thread: with 5 files and currentPos 4, the position
	 * becomes 5, which exceeds 4, so it wraps to 0.
	 */
	public static void onForwardAction() {
		if (!ServiceMediaPlayer.isRunning) {
			ServiceMediaPlayer.currentPos = ServiceMediaPlayer.currentPos + 1;
			if (ServiceMediaPlayer.currentPos > ServiceMediaPlayer.listFiles
					.size() - 1) {
				ServiceMediaPlayer.currentPos = 0;
			}
			ServiceMediaPlayer.setDataMediaPlayer();	
		}
	}

	/**
	 * Mirrors onForwardAction: with 5 files, currentPos 0 becomes -1 and wraps to 4.
	 */
	public static void onRewindAction() {
		if (!ServiceMediaPlayer.isRunning) {
			ServiceMediaPlayer.currentPos = ServiceMediaPlayer.currentPos - 1;
			if (ServiceMediaPlayer.currentPos < 0) {
				ServiceMediaPlayer.currentPos = ServiceMediaPlayer.listFiles
						.size() - 1;
			}
			ServiceMediaPlayer.setDataMediaPlayer();
		}
	}

	/*
	 * Checks which storage is unavailable: 1 for USB, 2 for card, 3 for both
	 */
	public static int checkEjectSdOrUsb() {

		// A negative free space counts as unavailable; for example, USB at -1 and card at 1000
		// returns 1, and both non-negative returns 0.
		long usbFreeSpace = Device.getFreeSpace("USB");
		long cardFreeSpace = Device.getFreeSpace("Card");

		if (usbFreeSpace < 0 && cardFreeSpace < 0)
			return 3;
		else if (usbFreeSpace < 0)
			return 1;
		else if (cardFreeSpace < 0)
			return 2;

		return 0;

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.menu_delete:
			// Phone storage skips this read-only check. Other read-only devices get a warning
			// instead of the delete confirmation. The box is asked on a worker thread and the
			// answer is shown through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only this boolean crosses threads; the dialogs are built and shown on the
					// main thread.
					final boolean readOnly = !ServiceMediaPlayer.fragmentType.equalsIgnoreCase("phone")
							&& Device.isReadOnly(ServiceMediaPlayer.fragmentType);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (readOnly) {
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
										ViewPlaybackActivity.this);
								alert.setMessage(R.string.device_is_read_only);
								alert.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
													int arg1) {
												dialog.cancel();
											}
										});
								alert.show();
							} else {
								// Playback is paused before the confirmation, and the dialog's
								// cancel button resumes it.
								ServiceMediaPlayer.pauseMediaPlayer();
								dlConfirmDelete.setMessage(getString(
										R.string.will_be_deleted).replace("#s", ServiceMediaPlayer.currentName));
								dlConfirmDelete.show();
							}
						}
					});
				}
			}).start();
			break;

		case R.id.menu_back:
			finish();
			break;

		case R.id.menu_open:
			// After the file is opened in another app, the next play/pause tap reloads the source
			// instead of toggling.
			isClickedOpenBtn = true;
			if (ServiceMediaPlayer.mediaPlayer.isPlaying())
				ServiceMediaPlayer.pauseMediaPlayer();

			Utilities.openAppFunction(ServiceMediaPlayer.url,
					ViewPlaybackActivity.this);
			break;

		case R.id.btn_playpause:
			if (isClickedOpenBtn) {
				isClickedOpenBtn = false;
				if(loadingDialog != null && !loadingDialog.isShowing())
					loadingDialog.show();
				ServiceMediaPlayer.setDataMediaPlayer();
			} else {
				if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
					ServiceMediaPlayer.pauseMediaPlayer();
				} else {
					ServiceMediaPlayer.playMediaPlayer();
					ServiceMediaPlayer.addDefaultNotification();
				}
			}
			break;

		case R.id.btn_previous:
			if(ServiceMediaPlayer.mediaPlayer.isPlaying()) {
				// While playing, more than 5000 ms into the track restarts it from 0; otherwise,
				// or when paused, the left-to-right album art animation runs.
				if(ServiceMediaPlayer.mediaPlayer.getCurrentPosition() > 5000)
					ServiceMediaPlayer.mediaPlayer.seekTo(0);
				else
					layoutAlbumArt.leftToRightAnimation();
			} else {
				layoutAlbumArt.leftToRightAnimation();
			}
			break;

		case R.id.btn_next:
			layoutAlbumArt.rightToLeftAnimation();
			break;

		default:
			break;
		}

	}

	/*
	 * Finds the index of a song title in the file list, trying each music extension
	 */
	public static int getIndexOfListFiles(String SongTitle) {
		int index = -1;
		String nameSong = "";
		String[] musicExtion = Utilities.musicExt;

		for (String string : musicExtion) {
			nameSong = SongTitle + "." + string;
			index = ServiceMediaPlayer.listFiles.indexOf(nameSong);
			if (index != -1)
				return index;
		}
		return index;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_CANCELED from the opened activity resumes playback.
		if (resultCode == RESULT_CANCELED) {
			// With the flag cleared, the next play/pause tap toggles instead of reloading.
			isClickedOpenBtn = false;
			ServiceMediaPlayer.playMediaPlayer();
		}
	}
	/**
	 * Set by menu_open and cleared by the play/pause reload or a cancelled result from the opened
	 * app.
	 */
	boolean isClickedOpenBtn = false;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean ischange) {

		if (seekBar.isPressed()) {

			if (isLoading) {
				seekBar.setProgress(ServiceMediaPlayer.mediaPlayer.getCurrentPosition());
			} else {
				ServiceMediaPlayer.mediaPlayer.seekTo(seekBar.getProgress());
				mElapsed.setText(Utilities.formatTime(ServiceMediaPlayer.mediaPlayer
						.getCurrentPosition()));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			ServiceMediaPlayer.pauseMediaPlayer();
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With "playaudio", the source reloads on a worker thread only if the playing position differs
	 * from currentPos. Otherwise the loading dialog shows and the art shifts one side: for the
	 * next track the right bitmap moves left, the right side gets the default cover, and the
	 * position steps forward. Both image drawables must be BitmapDrawables for these casts. The
	 * step is skipped while isRunning is true, but the images still shift.
	 */
	protected BroadcastReceiver albumArtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isNextAudio = intent.getBooleanExtra("isnextaudio", false);
			boolean isPlayAudio = intent.getBooleanExtra("playaudio", false);
			if (isPlayAudio) {

				if (ServiceMediaPlayer.playingPos != ServiceMediaPlayer.currentPos) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							ServiceMediaPlayer.setDataMediaPlayer();
						}
					}).start();

				}

			} else {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
				}
				if (isNextAudio) {
					Bitmap bitmap = ((BitmapDrawable)rightImage.getDrawable()).getBitmap();
					leftImage.setImageBitmap(bitmap);
					rightImage.setImageBitmap(Utilities.getBitmapFromResource(ViewPlaybackActivity.this, R.drawable.coverart_default));
					onForwardAction();
				} else {
					Bitmap bitmap = ((BitmapDrawable)leftImage.getDrawable()).getBitmap();
					rightImage.setImageBitmap(bitmap);
					leftImage.setImageBitmap(Utilities.getBitmapFromResource(ViewPlaybackActivity.this, R.drawable.coverart_default));
					onRewindAction();
				}
			}
		}
	};
	/**
	 * Only shows the loading dialog; hiding it is left to updateSongInfo.
	 */
	protected BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(loadingDialog != null && !loadingDialog.isShowing())
			loadingDialog.show();
		}
	};

	@Override
	protected void onResume() {
		isInViewPlayBackActivity = true;
		try {
			if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
				ServiceMediaPlayer.handle.postDelayed(ServiceMediaPlayer.updateUI, 1000);
			}
			else ServiceMediaPlayer.handle.removeCallbacks(ServiceMediaPlayer.updateUI);
			
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		ServiceMediaPlayer.addDefaultNotification();
		try {
			ServiceMediaPlayer.handle.removeCallbacks(ServiceMediaPlayer.updateUI);
			imageLoader.stopThread();
		} catch (Exception e) {
		}
		if (ServiceMediaPlayer.mediaPlayer != null && !ServiceMediaPlayer.mediaPlayer.isPlaying()) {
			ServiceMediaPlayer.removeDefaultNotification(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		song_editor = songPost.edit();
		if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
			song_editor.putInt(KEY_POST, ServiceMediaPlayer.currentPos);
			song_editor.putBoolean(KEY_DES, true);
		} else {
			song_editor.putInt(KEY_POST, -1);
			song_editor.putBoolean(KEY_DES, false);
		}
		song_editor.commit();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		isInViewPlayBackActivity = false;
		unregisterReceiver(albumArtReceiver);
		unregisterReceiver(loadingReceiver);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (theWiFiLock != null && theWiFiLock.isHeld()) {
			theWiFiLock.release();
		}
		layoutAlbumArt = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		if (cacheFolder != null) {
			for (File file : cacheFolder.listFiles()) {
				Utilities.deleteInternalFile(file.getAbsolutePath());
			}
		}
	}
	/**
	 * Returning true consumes the long press so no click follows; the forward seek loop starts 200
	 * ms later.
	 */
	private View.OnLongClickListener next_longclick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			longclickhandler.postDelayed(NextLongPressed,200);
			return true;
		}
	};
	/**
	 * Each tick jumps 3000 ms ahead while more than 4000 ms remain, repeating every 500 ms. For
	 * example, with a duration of 60000 and a position of 55000, 5000 remain, so it seeks to
	 * 58000; then only 2000 remain and the loop stops.
	 */
	Runnable NextLongPressed = new Runnable() {
		@Override
		public void run() {
			int currentTime = ServiceMediaPlayer.mediaPlayer.getCurrentPosition();
			if((ServiceMediaPlayer.mediaPlayer.getDuration()-currentTime)>4000){
				currentTime=currentTime+3000;
				ServiceMediaPlayer.mediaPlayer.seekTo(currentTime);
	              longclickhandler.postDelayed(this,500); // call this loop again after 500 ms
			}
	     }
	};
	private View.OnLongClickListener previous_longclick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			longclickhandler.postDelayed(PreLongPressed, 500);// start the rewind loop after the long press
			return true;
		}
	};
	/**
	 * Each tick seeks back 3000 ms while the position is above 4000. For example, 7000 goes to
	 * 4000, and on the next tick 4000 is not above 4000, so the left-to-right animation runs and
	 * the loop ends.
	 */
	Runnable PreLongPressed = new Runnable() {
		@Override
		public void run() {
			 	int currentTime = ServiceMediaPlayer.mediaPlayer.getCurrentPosition();
			 	if(currentTime>4000){
			 		currentTime=currentTime-3000;
	      		ServiceMediaPlayer.mediaPlayer.seekTo(currentTime);
	              longclickhandler.postDelayed(this, 500); // call this loop again after 500 ms
			 	} else {
			 		layoutAlbumArt.leftToRightAnimation();
			 	}
	     }
	};
	private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View pView, MotionEvent pEvent) {
	     	  // Lifting or cancelling the touch removes both pending seek loops; the event then
	     	  // goes to the view's own onTouchEvent, so click and long-click detection still work.
	     	  if (pEvent.getAction() == MotionEvent.ACTION_CANCEL || pEvent.getAction() == MotionEvent.ACTION_UP) {
		    	longclickhandler.removeCallbacks(NextLongPressed);
		    	longclickhandler.removeCallbacks(PreLongPressed);
	    	  }    
		     return pView.onTouchEvent(pEvent);
	    }
	};
	/*
	 * error listener, shows an error dialog and closes the playback screen
	 */

	public static void mediaOnErrorListener(final Activity activity) {
		// Off this screen, the error only clears the busy flag.
		if (!isInViewPlayBackActivity) {
			ServiceMediaPlayer.isRunning = false;
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setMessage(R.string.error);
		// The dialog cannot be cancelled, so only OK, which clears isRunning and finishes the
		// given activity, closes it.
		alertDialog.setCancelable(false);
		alertDialog.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ServiceMediaPlayer.isRunning = false;
						activity.finish();
					}
				});
		alertDialog.show();
	}
	/**
	 * Posts to the main thread: the file name becomes the title, artist and album show N/A, and
	 * the counter shows currentPos + 1 over the list size, for example "3/10" at position 2.
	 */
	public static void updateTitleAndSetDefaultTag() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				txtSongTitle.setText(ServiceMediaPlayer.currentName);
				txtArtist.setText(R.string.na);
				txtAlbumName.setText(R.string.na);
				tvPositionVideo.setText((ServiceMediaPlayer.currentPos + 1) + "/"
						+ ServiceMediaPlayer.listFiles.size());
			}
		});
	}
}
