/*
 * Plays the videos of one folder full-screen and picks an engine for each file: the platform
 * MediaPlayer for extensions listed in Utilities.videoDefaultExt, and the shared LibCorePlayer for
 * all others. setResourceOfPlayer does each load: it picks the engine, rebuilds the SurfaceView,
 * wires the holder callbacks and player events, then hands over a path or URI. When the engine
 * reports that it is ready, updateUI starts a half-second loop that refreshes the seek bar and
 * time labels. Next, previous, end of file and deletion all move through the shared index
 * currentpos. Storage probes run on worker threads and post their dialogs back through handler.
 */
package com.RalvaVex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.olimsoft.android.oplayer.EventHandler;
import com.olimsoft.android.oplayer.IVideoPlayer;
import com.olimsoft.android.oplayer.LibCorePlayer;
import com.olimsoft.android.oplayer.LibCorePlayerException;
import com.olimsoft.android.oplayer.WeakHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ViewVideoActivity extends Activity implements
View.OnClickListener, IVideoPlayer, SeekBar.OnSeekBarChangeListener {
	public final static String TAG = "ViewVideoActivity";
	/**
	 * Compared against "phone", "card" and "usb"; the value decides the storage probes, the delete
	 * routine and how the data source is handed to MediaPlayer.
	 */
	String fragmentType = null;
	/**
	 * Every full file path is built as folderPath + "/" + a name from fileList.
	 */
	String folderPath = null;
	String folderName = null;
	String currentName = null;
	ArrayList<String> fileList = null;
	/**
	 * Index into fileList of the file being shown; the position label displays it one-based, as
	 * currentpos+1 of fileList.size().
	 */
	int currentpos = 0;
    /**
     * Set on every load and read by the open menu item, so it always refers to the last file
     * loaded.
     */
    String url = "";

	ImageButton btnOpen;
	ImageButton btnDelete;
	ImageButton btnPlayPause;
	ImageButton forwardButton;
	TextView txtVideoName;
	TextView tvPositionVideo;
	TextView elapsed;
	TextView duration;
	SurfaceView surfaceView;
	RelativeLayout bottom;
	RelativeLayout top;
	LinearLayout videoLayoutView;
	ProgressDialog loadingDialog;
	CustomAlertDialogBuilder alertDialog;
	MediaPlayer videoPlayer;
	LibCorePlayer oPlayer;
	/**
	 * True while the current file belongs to MediaPlayer; almost every method branches on it, so
	 * it must be updated before a new file's engine is touched.
	 */
	boolean isDefaultVideo = false;

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock lock;
	
	int videoheight = 0;
	int videowidth = 0;
	int screenwidth = 0;
	int screenheight = 0;

	/**
	 * Selects the case in changeSurfaceSize; it starts at SURFACE_BEST_FIT.
	 */
	private int mCurrentSize = 0;
	/**
	 * mVideoWidth, mVideoHeight, mSarNum and mSarDen come from the setSurfaceSize callbacks; the
	 * SAR pair stays 0 until the four-argument form is called.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private int mSarNum;
	private int mSarDen;
	/**
	 * Bit mask used to round widths up to the surface row alignment; computed in setSurfaceholder.
	 */
	private int surfaceAlign;
	/**
	 * SURFACE_SIZE is a Message.what code for changeSurfaceSizeHandler, so sharing the value 3
	 * with SURFACE_FILL, a mode for mCurrentSize, causes no clash.
	 */
	private static final int SURFACE_SIZE = 3;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_ORIGINAL = 6;

	/**
	 * Main-thread handler that carries both the progress loop and dialogs posted from worker
	 * threads.
	 */
	Handler handler = new Handler();
	/**
	 * Kept separate so speakTouchListener can cancel the scrubbing runnables without touching the
	 * progress loop.
	 */
	Handler longclickhandler = new Handler();
	/**
	 * Non-null once the failure alert has been built; callers check it so they show one alert at
	 * most.
	 */
	AlertDialog.Builder errorAlertDialog = null;

	SurfaceHolder surfaceHolder;
	CustomAlertDialogBuilder dlConfirmDelete;
	CustomAlertDialogBuilder dlCompletedDelete;

	/**
	 * MediaPlayer keeps the seek bar in milliseconds, while LibCorePlayer keeps it in seconds.
	 * Example: a length of 125000 ms and a time of 62500 ms give max 125 and progress 62. Each
	 * tick resets max for LibCorePlayer, overriding the millisecond max set by updateUI.
	 */
	Runnable updateSeekBarAndCurrentTime = new Runnable() {

		@Override
		public void run() {
			if (isDefaultVideo){
				int currentPlayTime = videoPlayer.getCurrentPosition();
				elapsed.setText(Utilities.formatTime(currentPlayTime));
				seekbar.setProgress(videoPlayer.getCurrentPosition());
			}else{
				duration.setText(Utilities.formatTime(oPlayer.getLength()));
				// If the reported time overshoots the length, the label keeps its previous value
				// instead of showing more than the duration.
				if (oPlayer.getTime() <= oPlayer.getLength())
				    elapsed.setText(Utilities.formatTime(oPlayer.getTime()));
                seekbar.setMax((int)oPlayer.getLength() / 1000);
                seekbar.setProgress((int)(oPlayer.getTime() / 1000));
			}

			// Reposts itself every 500 ms until a removeCallbacks call; each start path removes it
			// first so that two loops never run at once.
			handler.postDelayed(this, 500);
		}
	};
	SeekBar seekbar;

	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT_INFO = 4;
	
	/**
	 * Receives LibCorePlayer events once setEventHandler registers it; onDestroy unregisters it.
	 */
	final private Handler eventHandler = new myEventHandler(this);

    /**
     * Holds the activity weakly and drops messages once the owner is gone; the cases still use the
     * outer fields directly.
     */
    private class myEventHandler extends WeakHandler<ViewVideoActivity> {
        public myEventHandler(ViewVideoActivity owner)
        {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ViewVideoActivity activity = getOwner();
            if (activity == null)
                return;

            // The event code travels in the message bundle under the key "event", not in msg.what.
            switch (msg.getData().getInt("event")) {
                case EventHandler.MediaPlayerPlaying:
                    updateUI();
                    loadingDialog.cancel();
                    btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
                    break;
                case EventHandler.MediaPlayerStopped:
                    btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
                    handler.removeCallbacks(updateSeekBarAndCurrentTime);
                    break;
                // The same route as a tap on next, so the list plays on in order and wraps from
                // the last file back to the first.
                case EventHandler.MediaPlayerEndReached:
                    handler.removeCallbacks(updateSeekBarAndCurrentTime);
                    btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
                    forwardButton.performClick();
                    break;
                // Pauses the player, closes the loading dialog and shows the failure alert; the
                // alert's OK finishes the activity.
                case EventHandler.MediaPlayerEncounteredError:
                    loadingDialog.cancel();
                    pauseVideo();
                    if (errorAlertDialog == null)
                        initErrorAlert();
                    break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		// Phones are locked to landscape; tablets keep whatever orientation they are in.
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lock wifi to prevent further look down
        WifiManager mWifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE);
        // Held from onCreate until onDestroy.
        lock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , TAG);
        if (lock != null && !lock.isHeld())
            lock.acquire();

        // Use PowerManager.WakeLock to prevent the app from going to sleep when
        // the screen is off
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in onResume and released in onPause, so it is held only while the screen is in
        // the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				
		// get args
		Bundle extras = getIntent().getExtras();
		// Each string argument falls back to "" when the extra is missing, so later
		// equalsIgnoreCase and substring calls get a string.
		if(fragmentType == null)
			fragmentType = (extras.getString("fragmentType") == null)
				? "" : extras.getString("fragmentType");
		
		if(folderPath == null)
			folderPath = (extras.getString("folderPath") == null)
				? "" : extras.getString("folderPath");
		
		if(currentName == null)
			currentName = (extras.getString("fileName") == null)
				? "" : extras.getString("fileName");
		
		if(fileList == null)
			fileList = extras.getStringArrayList("fileList");
		
		// Takes the last path segment, e.g. "/mnt/sdcard/Movies" gives "Movies"; a path with no
		// slash gives lastIndexOf -1, so the whole string is kept.
		folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1,
				folderPath.length());
		// This index picks the first file to load.
		currentpos = fileList.indexOf(currentName);

		//init view
		bottom = (RelativeLayout) findViewById(R.id.popup_window);
		top = (RelativeLayout) findViewById(R.id.popup_window_top);
		videoLayoutView = (LinearLayout) findViewById(R.id.layout_videoview);

		// The buttons and text views must be looked up before setButtonAction and before any
		// player callback touches them.
		initImageButton();
		initTextView();
		initSeekBar();
		setButtonAction();
		
		// This surface is not attached to the layout; setSurfaceView replaces it when the first
		// file loads.
		initSurface();
        initOPlayer();

		initDialog();

				
		// The first load runs on the main thread 500 ms later, after onCreate has returned;
		// initDialog has created loadingDialog by then, which setResourceOfPlayer shows.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setResourceOfPlayer();
			}
		}, 500);
	}

    @Override
    protected void onResume() {
        super.onResume();
        mWakeLock.acquire();
    }

	@Override
	protected void onPause() {
        // Paired with the acquire in onResume, so acquire and release stay balanced across pause
        // and resume cycles.
        mWakeLock.release();
		pauseVideo();
		btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
		super.onPause();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopPlayer releases MediaPlayer but only stops the shared LibCorePlayer; the event
		// handler is then removed so the singleton stops delivering to this activity.
		stopPlayer();
		EventHandler.getInstance().removeHandler(eventHandler);
		if (lock != null && lock.isHeld())
			lock.release();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back pauses and finishes, and the key is still passed on to super.
		if(KeyEvent.KEYCODE_BACK ==event.getKeyCode()){
			pauseVideo();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the surface for the new screen shape before the base class handles the change.
		scaleToFitSurfaceView();
	    super.onConfigurationChanged(newConfig);
	}
	
	private void initTextView(){
		elapsed = (TextView) findViewById(R.id.pb_collapsed);
		duration = (TextView) findViewById(R.id.pb_duration);
		txtVideoName = (TextView) findViewById(R.id.filename);
		tvPositionVideo = (TextView) findViewById(R.id.tvPositionVideo);
	}

	private void initImageButton(){
		btnOpen = (ImageButton)findViewById(R.id.menu_open);
		btnDelete = (ImageButton)findViewById(R.id.menu_delete);
		btnPlayPause = (ImageButton)findViewById(R.id.btn_playpause);
		forwardButton = (ImageButton)findViewById(R.id.btn_next);		
	}
	
	private void initSeekBar() {
		seekbar = (SeekBar) findViewById(R.id.seekbar_mp);
		seekbar.setProgress(0);
		seekbar.setSecondaryProgress(0);
		seekbar.setOnSeekBarChangeListener(this);
	}

	/**
	 * setAlpha, used to dim the delete button, needs API level 11.
	 */
	@SuppressLint("NewApi")
	private void setButtonAction() {
		findViewById(R.id.btn_playpause).setOnClickListener(this);
		// Previous and next each get three listeners: a tap changes track, a long press scrubs,
		// and the touch listener ends scrubbing on release.
		findViewById(R.id.btn_previous).setOnClickListener(onClickedRewind);
		findViewById(R.id.btn_previous).setOnLongClickListener(previous_longclick);
		findViewById(R.id.btn_previous).setOnTouchListener(speakTouchListener);
		findViewById(R.id.btn_next).setOnClickListener(onClickedForward);
		findViewById(R.id.btn_next).setOnLongClickListener(next_longclick);
		findViewById(R.id.btn_next).setOnTouchListener(speakTouchListener);
		findViewById(R.id.menu_back).setOnClickListener(this);
		btnOpen.setOnClickListener(this);
		
		// On phone storage that is not writable, the delete button is dimmed and gets no click
		// listener, so taps on it do nothing.
		if(fragmentType.equalsIgnoreCase("phone") 
				&& !Utilities.checkStorageIsWritableAtInternalPath(folderPath)){
			btnDelete.setAlpha(0.5f);
		}else{
			btnDelete.setOnClickListener(this);
		}
	}

	
	/**
	 * A new MediaPlayer is built for each file because stopPlayer releases the previous one and
	 * sets the field to null.
	 */
	private void initVideoPlayer(){
		videoPlayer = new MediaPlayer();
        videoPlayer.setScreenOnWhilePlaying(true);
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				forwardButton.performClick();
			}
		});

		// prepareAsync in setResourceOfPlayer leads here. start runs before scaleToFitSurfaceView,
		// and updateUI reads the duration only after preparation.
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.cancel();
				videoPlayer.start();
				scaleToFitSurfaceView();
				updateUI();
				btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
			}
		});
		
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				loadingDialog.cancel();
				// Returning false makes the platform call the completion listener as well;
				// clearing it first keeps an error from jumping to the next file.
				videoPlayer.setOnCompletionListener(null);
				pauseVideo();
				if (errorAlertDialog == null)
					initErrorAlert();
				return false;
			}
		});
		
		videoPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
	}

    private void initOPlayer(){
        try {
            // Create an instance of the Libcore Player
            oPlayer = LibCorePlayer.getInstance();
            Context context = getApplicationContext();
            oPlayer.init(context);
        } catch (LibCorePlayerException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Sets the duration label and a millisecond seek bar max, fills in the name and position
	 * labels, then restarts the progress loop from scratch.
	 */
	private void updateUI(){
		long durationTime;
		if(isDefaultVideo){
		    durationTime = videoPlayer.getDuration();
		}else{
		    durationTime = oPlayer.getLength();
		}
		duration.setText(Utilities.formatTime(durationTime));
		seekbar.setMax((int)durationTime);
		txtVideoName.setText(fileList.get(currentpos));
		tvPositionVideo.setText((currentpos+1) + "/" + fileList.size());
		handler.removeCallbacks(updateSeekBarAndCurrentTime);
		handler.post(updateSeekBarAndCurrentTime);
	}
	
	/**
	 * For MediaPlayer, the surface fills the screen width and its height keeps the video's aspect
	 * ratio; e.g. a 640x360 video on a 1280-wide screen gives height 720. LibCorePlayer uses
	 * changeSurfaceSize instead.
	 */
	private void scaleToFitSurfaceView(){
		if(isDefaultVideo){
        	try{
        		if (videoPlayer != null){
					int videoWidth = videoPlayer.getVideoWidth();
					int videoHeight = videoPlayer.getVideoHeight();
					int screenWidth = getWindowManager().getDefaultDisplay()
							.getWidth();
					ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
					params.width = screenWidth;
					params.height = (int) (((float)videoHeight / (float)videoWidth) * (float)screenWidth);
					surfaceView.setLayoutParams(params);
				}
			}catch(Exception e){
			    e.printStackTrace();
			}
		}else{
		    if (oPlayer != null) {
			    changeSurfaceSize();
		    }
		}
	}
	
	private void initDialog(){
		dlConfirmDelete = new CustomAlertDialogBuilder(this);
		dlConfirmDelete.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
					
				// The storage probes below can block for up to 10 seconds each, so the whole
				// delete runs off the main thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Card and usb targets are probed with 10-second timeouts before deleting; phone
						// storage is not probed. The probes wait on this worker thread, not on the
						// main thread, and the dialogs are posted back through handler.
						if((fragmentType.equalsIgnoreCase("card")
								&& !Utilities.isSdAvailableWithTimeout(10000))
								|| (fragmentType.equalsIgnoreCase("usb")
										&& !Utilities.isUsbAvailableWithTimeout(10000)))
						{
							final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
							alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
							alertDialog.setNegativeButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.cancel();
									}
								});
							handler.post(new Runnable() {
								public void run() { alertDialog.show(); }
							});
						}else{
							// A read-only box deletes nothing and leaves result false.
							boolean result = false;
							// Phone files go through deleteInternalFile with no probe; card and
							// usb files are deleted only after the free-space check rules out
							// read-only.
							if(fragmentType.equalsIgnoreCase("phone")){
								result = Utilities.deleteInternalFile(folderPath + "/"
										+ fileList.get(currentpos));
							
							}else{
								 /*
								  *  Check Free Space : if FreeSpace = -2 -> device is readOnly
								  */
						
								// Show alert Dailog in case of device is Read-Only.
								if(Device.getFreeSpaceWithTimeout(fragmentType, 10000) == -2){
									final CustomAlertDialogBuilder dialogWarning = new CustomAlertDialogBuilder(ViewVideoActivity.this);
									dialogWarning.setTitle(R.string.warning);
									dialogWarning.setMessage(R.string.device_is_read_only);
									dialogWarning.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												dialog.cancel();
											}
										});
									handler.post(new Runnable() {
										public void run() { dialogWarning.show(); }
									});
							
								}else{
									result = Utilities.delete(folderPath + "/"
											+ fileList.get(currentpos));
								
								}
							}
							// Only a successful delete shows the done dialog; a failed one shows
							// nothing and leaves playback paused.
							if (result)
								handler.post(new Runnable() {
									public void run() { dlCompletedDelete.show(); }
								});
						}
					}
				}).start();
			}
		});
		// Cancel resumes playback, because the delete menu paused it before showing this dialog.
		dlConfirmDelete.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				playVideo();
			}
		});
		
		dlCompletedDelete = new CustomAlertDialogBuilder(this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		dlCompletedDelete.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
                // After a delete, playback stops and the screen closes instead of moving on to the
                // next file, so fileList never holds the removed name for long.
                oPlayer.stop();
				finish();
			}
		});
		
		// The user cannot dismiss it; the code closes it on prepared, on the playing event, on an
		// error, or on the KitKat refusal.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	private void initErrorAlert() {
		// Built on the UI thread because callers include player callbacks and the load's exception
		// path.
		runOnUiThread(new Runnable() {
			public void run() {
				errorAlertDialog = new AlertDialog.Builder(ViewVideoActivity.this);
				errorAlertDialog.setMessage(R.string.failure_to_play_video);
				errorAlertDialog.setCancelable(false);
				errorAlertDialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Closing the failure alert ends the activity.
								finish();
							}
						});
				errorAlertDialog.show();
			}
		});
	}
	
	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// For MediaPlayer the progress is already in milliseconds. For LibCorePlayer it is in
		// seconds, so it is scaled by 1000 and capped at the length: progress 130 against a length
		// of 125000 shows 125000.
		if(isDefaultVideo)
			elapsed.setText(Utilities
					.formatTime(seekbar.getProgress()));
		else{
		    if ( progress * 1000 > oPlayer.getLength()){
		        elapsed.setText(Utilities.formatTime(oPlayer.getLength()));
            } else {
    		    elapsed.setText(Utilities.formatTime(progress * 1000));
            }
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Playback and the progress loop stop while the thumb is dragged, so the loop cannot move
		// the thumb under the finger.
		if(isDefaultVideo)
			videoPlayer.pause();
		else
			oPlayer.pause();
		handler.removeCallbacks(updateSeekBarAndCurrentTime);
		btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Resumes, then seeks: progress goes to MediaPlayer as milliseconds, and to LibCorePlayer
		// as seconds times 1000.
		if(isDefaultVideo){
			videoPlayer.start();
			videoPlayer.seekTo(seekbar.getProgress());
		}else{
			oPlayer.play();
			oPlayer.setTime(seekbar.getProgress() * 1000);
		}
		handler.post(updateSeekBarAndCurrentTime);
		btnPlayPause.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pause));
	}
	
	/*
	 * PLAYER ACTION
	 */
	private void setResourceOfPlayer(){
        // Shown again on every load, including loads triggered by next and previous.
        if(loadingDialog != null && !loadingDialog.isShowing())
			loadingDialog.show();

		// Pauses the static player in ServiceMediaPlayer if it is playing, so that its audio does
		// not run under the video.
		if(ServiceMediaPlayer.mediaPlayer != null)
			if(ServiceMediaPlayer.mediaPlayer.isPlaying())
				ServiceMediaPlayer.mediaPlayer.pause();
		
		currentName = fileList.get(currentpos);
		// The file extension alone decides the engine.
		isDefaultVideo = isDefaultVideo(currentName);
        if(isDefaultVideo)
			initVideoPlayer();
		else {
            // From KitKat on, non-default formats are refused here; the method returns before any
            // surface, event or source setup, and OK closes the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loadingDialog.cancel();
                //not support mkv , rmvb, ... > Android 4.4
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ViewVideoActivity.this);
                alertDialog.setMessage(R.string.does_not_support_mkv_rmvb);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pauseVideo();
                        finish();
                    }
                });
                alertDialog.show();
                return;
            } else {
                // On older releases the shared player is restarted before each LibCorePlayer file.
                LibCorePlayer.restart(getApplicationContext());
            }
        }
		// setResourceOfPlayer runs on the main thread, so runOnUiThread runs setSurfaceView at
		// once. setSurfaceholder therefore reads the new SurfaceView, and its callbacks find
		// videoPlayer already created.
		setSurfaceView();
		setSurfaceholder();
        setEventHandler();

		FileInputStream fis = null;
		// For LibCorePlayer a local path is replaced by a file URI of the raw path; for
		// MediaPlayer on card or usb the encoded string goes in as it is.
		url = Utilities.encode(folderPath+"/"+fileList.get(currentpos));

        try {
            if (isDefaultVideo == false) {
                if(!URLUtil.isNetworkUrl(url)){
                    url = (Uri.fromFile(new File(folderPath + "/" + fileList.get(currentpos)))).toString();
                }
                oPlayer.readMedia(url);
            } else {
                // Phone files are given to MediaPlayer as a file descriptor; the stream is closed
                // in finally once setDataSource has returned.
                if(fragmentType.equals("phone")){
                    File file = new File(folderPath + "/" + fileList.get(currentpos));
                    fis = new FileInputStream(file);
                    videoPlayer.setDataSource(fis.getFD());
                } else {
                    videoPlayer.setDataSource(url);
                }
                videoPlayer.prepareAsync();
            }
		} catch (Exception e) {
            e.printStackTrace();
            // Nothing will play, so the loading dialog closes and the error alert tells the user.
            loadingDialog.cancel();
            if (errorAlertDialog == null)
                initErrorAlert();
		} finally {
			try {
                if (fis != null)
				    fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the extension is listed in Utilities.videoDefaultExt.
	 */
	private boolean isDefaultVideo(String fileName){
		boolean result = false;
		String fileExt = Utilities.getExtension(fileName);
		if(Utilities.videoDefaultExt.contains(fileExt))
			result = true;
		return result;
	}
	
	private void setSurfaceView(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The previous surface is removed from the layout, so only one surface at a time
				// is shown.
				if(surfaceView != null){
					videoLayoutView.removeAllViews();
					surfaceView = null;
				}
				
				initSurface();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				surfaceView.setLayoutParams(params);
				videoLayoutView.addView(surfaceView);
			}
		});
	}
	
	private void initSurface() {
		surfaceView = new SurfaceView(getApplicationContext());
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each press on the video toggles both control bars together; returning false lets
				// the event go on to the view.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if ((top.isShown()) && (bottom.isShown())){
						top.setVisibility(View.GONE);
						bottom.setVisibility(View.GONE);
					}
					else{
						top.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * MediaPlayer takes the holder when the surface is created. LibCorePlayer attaches the surface
	 * and its size when the surface changes and detaches it when the surface is destroyed.
	 */
	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			   if(!isDefaultVideo){
                   // Skips the attach until setSurfaceholder has stored a holder that has a
                   // surface.
                   if (surfaceHolder == null || surfaceHolder.getSurface() == null)
                        return;
                   oPlayer.attachSurface(holder.getSurface(), ViewVideoActivity.this, width, height);
               }
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if(isDefaultVideo)
                videoPlayer.setDisplay(holder);
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(!isDefaultVideo){
			    if (surfaceHolder == null || surfaceHolder.getSurface() == null)
			        return;
				oPlayer.detachSurface();
			}
		}
	};
	
	private void setSurfaceholder(){
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(surfaceHolderCallback);
		PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
		// RGBX_8888 reports 4 bytes per pixel, so surfaceAlign becomes 16/4 - 1 = 3.
		int bpp = info.bytesPerPixel;
		// width alignment mask for a 16-byte row stride
		surfaceAlign = 16 / bpp - 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.menu_back:
				pauseVideo();
				finish();
				break;
			case R.id.menu_open:
				pauseVideo();
				// Hands url to another app; for LibCorePlayer files this is the file URI,
				// otherwise the encoded path.
				Utilities.openAppFunction(url, this);
				break;
			case R.id.menu_delete:
				// The box is asked on a worker thread and the answer is shown through handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Phone storage counts as writable here; only card and usb are probed,
						// because Device.isReadOnly may block.
						final boolean readOnly = !fragmentType.equalsIgnoreCase("phone")
								&& Device.isReadOnly(fragmentType);
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(readOnly){
									CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(ViewVideoActivity.this);
				                    alert.setMessage(R.string.device_is_read_only);
				                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.cancel();
										}
									});
									alert.show();
								}else{
									pauseVideo();
									// The "#s" placeholder in the message is replaced by the
									// current file name.
									dlConfirmDelete.setMessage(getString(R.string.will_be_deleted).replace("#s", currentName));
									dlConfirmDelete.show();
								}
							}
						});
					}
				}).start();
				break;
			case R.id.btn_playpause:
				if(isDefaultVideo){
					if (videoPlayer != null && videoPlayer.isPlaying())
						pauseVideo();
					else
						 playVideo();
				}else{
					if (oPlayer.isPlaying())
						pauseVideo();
					else
						 playVideo();
				}
				break;
			default:
					break;
		}
		
	}
	
	/**
	 * More than 5 s into the file, rewind restarts it; otherwise it loads the previous file,
	 * wrapping from the first file to the last. Example: 3 s into file 0 of 4 loads file 3.
	 */
	View.OnClickListener onClickedRewind = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(isDefaultVideo){
				if(videoPlayer != null && videoPlayer.getCurrentPosition() > 5000)
					videoPlayer.seekTo(0);
				
				else{
					runOnUiThread(new Runnable() {
						public void run() { loadingDialog.show(); }
					});
					// stopPlayer has to run while isDefaultVideo still describes the old file,
					// before currentpos moves on.
					stopPlayer();
					if(currentpos == 0)
						currentpos = fileList.size() - 1;
					else
						currentpos--;
					
					// The next file loads after 1 s on the main thread, with the loading dialog
					// already showing.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							setResourceOfPlayer();
						}
					},1000);
					
				}
			}else{
				if(oPlayer.getTime() > 5000)
					oPlayer.setTime(0);
				else
				{
					runOnUiThread(new Runnable() {
						public void run() { loadingDialog.show(); }
					});
					stopPlayer();
					if(currentpos == 0)
						currentpos = fileList.size() - 1;
					else
						currentpos--;
					
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							setResourceOfPlayer();
						}
					},1000);
				}
			}
		}
	};
	
	/**
	 * Always moves to the next file, wrapping from the last file back to index 0, then reloads
	 * after 1 s like rewind.
	 */
	View.OnClickListener onClickedForward = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			runOnUiThread(new Runnable() {
				public void run() { loadingDialog.show(); }
			});
			stopPlayer();
			if(currentpos == fileList.size() - 1)
				currentpos = 0;
			else
				currentpos++;
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setResourceOfPlayer();
				}
			},1000);
			
		}
	};
	
	/**
	 * After a 500 ms wait, NextLongPressed steps forward every 500 ms until speakTouchListener
	 * cancels it on release.
	 */
	private View.OnLongClickListener next_longclick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			pauseVideo();
			longclickhandler.postDelayed(NextLongPressed, 500);
			return true;
		}
	};
	
	/**
	 * Each step adds 3000 ms while the position is short of the duration. Example: 59000 of 60000
	 * seeks to 62000, and the label is capped at 60000.
	 */
	Runnable NextLongPressed = new Runnable() {

		@Override
		public void run() {
		    long currentTime;
			if(isDefaultVideo){
				currentTime = videoPlayer.getCurrentPosition();
				if (videoPlayer.getDuration() > currentTime)
				{
					videoPlayer.seekTo((int) currentTime + 3000);
					currentTime = currentTime + 3000;
					seekbar.setProgress(videoPlayer.getCurrentPosition());
				}
				elapsed.setText(Utilities.formatTime(currentTime));
				if(currentTime > videoPlayer.getDuration())
					elapsed.setText(Utilities.formatTime(videoPlayer.getDuration()));
			}else{
			    currentTime = oPlayer.getTime();
				if (oPlayer.getLength() > currentTime)
				{
					oPlayer.setTime(currentTime + 3000);
					currentTime = currentTime + 3000;
					// The seek bar for LibCorePlayer is in seconds, so the time is divided by
					// 1000.
					seekbar.setProgress((int)(oPlayer.getTime() / 1000));
				}
				elapsed.setText(Utilities.formatTime(currentTime));
				
				if(currentTime > oPlayer.getLength())
					elapsed.setText(Utilities.formatTime(oPlayer.getLength()));
			}
			
			longclickhandler.postDelayed(this, 500);
		}
 
	};
	
	private View.OnLongClickListener previous_longclick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			pauseVideo();
			longclickhandler.postDelayed(PreLongPressed, 500);
			return true;
		}
	};
	
	/**
	 * Each step subtracts 3000 ms while the position is above 0. Example: 2000 seeks to -1000, and
	 * the label shows "00:00".
	 */
	Runnable PreLongPressed = new Runnable() {

		@Override
		public void run() {
		    long currentTime;
			if(isDefaultVideo){
				currentTime = videoPlayer.getCurrentPosition();
				if (currentTime > 0)
				{
					videoPlayer.seekTo((int) currentTime - 3000);
					currentTime = currentTime - 3000;
					seekbar.setProgress(videoPlayer.getCurrentPosition());
				}
				elapsed.setText(Utilities.formatTime(currentTime));
				if(currentTime <= 0){
					elapsed.setText(("00:00"));
				}
			}else{
			    currentTime = oPlayer.getTime();
				if (currentTime > 0)
				{
					oPlayer.setTime(currentTime - 3000);
					currentTime = currentTime - 3000;
					seekbar.setProgress((int)(oPlayer.getTime() / 1000));
				}
				elapsed.setText(Utilities.formatTime(currentTime));
				
				if(currentTime <= 0 || currentTime > oPlayer.getLength())
					elapsed.setText(("00:00"));
			}
			
			longclickhandler.postDelayed(this, 500);
		}
 
	};
	
	/**
	 * On release or cancel, both scrubbing loops stop and playback resumes; this also runs on a
	 * plain tap. Passing the event to onTouchEvent keeps click and long-click detection working.
	 */
	private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {

	    public boolean onTouch(View pView, MotionEvent pEvent) {

	        if(pEvent.getAction() == MotionEvent.ACTION_CANCEL || pEvent.getAction() == MotionEvent.ACTION_UP ) {
	            longclickhandler.removeCallbacks(NextLongPressed);
	            longclickhandler.removeCallbacks(PreLongPressed);
	            playVideo();
	        }
	        return pView.onTouchEvent(pEvent);
	    }
	};

	private void playVideo(){
		// Between stopPlayer and the next file's load there is no MediaPlayer to start.
		if(isDefaultVideo && videoPlayer == null)
			return;
		// The progress loop is removed and reposted, so at most one copy runs.
		handler.removeCallbacks(updateSeekBarAndCurrentTime);
		handler.post(updateSeekBarAndCurrentTime);

		if(isDefaultVideo){
			videoPlayer.start();
			btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
		}else{
			oPlayer.play();
			btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
		}
	}
	
	private void pauseVideo(){
        // Sets the play icon and stops the progress loop even when nothing is playing.
        btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
        handler.removeCallbacks(updateSeekBarAndCurrentTime);
		if(isDefaultVideo){
			if(videoPlayer != null && videoPlayer.isPlaying())
				videoPlayer.pause();
		}else{
			if(oPlayer.isPlaying())
				oPlayer.pause();
		}
	}
	
	private void stopPlayer(){
		handler.removeCallbacks(updateSeekBarAndCurrentTime);
        btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
		// MediaPlayer is released and set to null, so a later load must build a new one; the
		// shared LibCorePlayer is only paused and stopped.
		if(isDefaultVideo){
			if(videoPlayer != null){
				videoPlayer.pause();
				videoPlayer.stop();
				videoPlayer.reset();
				videoPlayer.release();
				videoPlayer = null;
			}
		}else  if(oPlayer != null ) {
            oPlayer.pause();
			oPlayer.stop();
		}
	}

    /**
     * setSurfaceSize may be called off the main thread; this handler is created with the activity,
     * so the resize runs on the main thread.
     */
    private Handler changeSurfaceSizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
	        }
        }
    };

	/**
	 * Sizes the LibCorePlayer surface from the display and video sizes. Example: a 1280x720
	 * landscape display and a 720x576 video with SAR 16:15 give vw 768 and ar 1.333. Since dar
	 * 1.778 > ar, BEST_FIT sets dw = 720*1.333 = 960 with dh 720.
	 */
	private void changeSurfaceSize() {

		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // sanity check
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			return;
		}

        // compute the aspect ratio
		double ar, vw;
		double density = (double) mSarNum / (double) mSarDen;
		if (density == 1.0) {
			vw = mVideoWidth;
			ar = (double) mVideoWidth / (double) mVideoHeight;
		} else {
			vw = mVideoWidth * density;
			ar = vw / mVideoHeight;
		}

        // force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth + surfaceAlign & ~surfaceAlign, mVideoHeight);

        // set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // If the decor view's shape disagrees with the reported orientation, width and height are
        // swapped.
        if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
            int d = dw;
            dw = dh;
            dh = d;
        }
		// The display aspect ratio dar is compared with the video's ar to pick which side limits
		// the surface.
		double dar = (double) dw / (double) dh;
		switch (mCurrentSize) {
			case SURFACE_BEST_FIT:
				if (dar < ar)
					dh = (int) ((double) dw / ar);
				else
					dw = (int) ((double) dh * ar);
				break;
			case SURFACE_FIT_HORIZONTAL:
				dh = (int) ((double) dw / ar);
				break;
			case SURFACE_FIT_VERTICAL:
				dw = (int) ((double) dh * ar);
				break;
			case SURFACE_FILL:
				break;
			case SURFACE_16_9:
				ar = 16.0 / 9.0;
				if (dar < ar)
					dh = (int) ((double) dw / ar);
				else
					dw = (int) ((double) dh * ar);
				break;
			case SURFACE_4_3:
				ar = 4.0 / 3.0;
				if (dar < ar)
					dh = (int) ((double) dw / ar);
				else
					dw = (int) ((double) dh * ar);
				break;
			case SURFACE_ORIGINAL:
				dh = mVideoHeight;
				// ORIGINAL uses the SAR-corrected width vw and the raw height.
				dw = (int) vw;
				break;
		}

        // Align width
        dw = dw * (mVideoWidth + surfaceAlign & ~surfaceAlign) / mVideoWidth;

		lp.width = dw;
		lp.height = dh;
        surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}

	/**
	 * Leaves mSarNum and mSarDen as they are and has no zero-size guard.
	 */
	public void setSurfaceSize(int width, int height) {
		mVideoHeight = height;
		mVideoWidth = width;
        Message msg = changeSurfaceSizeHandler.obtainMessage(SURFACE_SIZE);
        changeSurfaceSizeHandler.sendMessage(msg);
	}

	@Override
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        // A zero width or height is ignored, so the earlier size stays.
        if (width * height == 0)
            return;
		mVideoHeight = height;
		mVideoWidth = width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = changeSurfaceSizeHandler.obtainMessage(SURFACE_SIZE);
		changeSurfaceSizeHandler.sendMessage(msg);
	}
	
	private void setEventHandler(){
		// The handler is removed before any add, so repeated loads never register it twice;
		// MediaPlayer files leave it unregistered.
		if(surfaceView != null){
			EventHandler event = EventHandler.getInstance();
			event.removeHandler(eventHandler);
		}

		if(!isDefaultVideo){
			EventHandler event = EventHandler.getInstance();
			event.addHandler(eventHandler);
		}
	}
}
