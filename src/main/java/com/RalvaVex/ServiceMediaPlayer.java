/*
 * Runs one shared MediaPlayer as a foreground service, with nearly all playback state held in
 * static fields that activities set and read directly. Callers fill activity, host, listFiles and
 * currentPos, then call setDataMediaPlayer, which builds the track URL and starts asynchronous
 * preparation. onPreLST then calls playMediaPlayer, which starts the sound and posts updateUI
 * every 500 ms to drive ViewPlaybackActivity's seek bar and time labels. Completion moves on
 * through nextAudio, and the notification's buttons send PLAYPAUSE, NEXT and PRE broadcasts to the
 * static receivers registered in onCreate. The static service field is set only in onCreate, so
 * the notification methods need the service to have been created first.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ServiceMediaPlayer extends Service{

	/**
	 * Context for strings, intents, dialogs and the notification; setDataMediaPlayer,
	 * addDefaultNotification and myKillProcessAsynTask all dereference it, so it must be set
	 * before they run.
	 */
	public static Activity activity;
	/**
	 * Finished together with activity when setDataMediaPlayer fails to load a track.
	 */
	public static Activity activityFileExplore;
	public static int playingPos;
	static Notification notification;
	static NotificationCompat.Builder builder;
	static PendingIntent pIntent;
	static NotificationManager notificationmanager;
	static PendingIntent intentPause;
	static PendingIntent intentNext;
	static PendingIntent intentPre;
	public static Bitmap albumArt;
	/**
	 * When true, the next addDefaultNotification call only clears it and posts nothing.
	 */
	private static boolean isError=false;
	private static boolean isRegister=false;
	/**
	 * These action strings link the notification's broadcast PendingIntents to the IntentFilters
	 * in onCreate, so both sides must use the same value.
	 */
	public static String ActionPlayPause="PLAYPAUSE";
	public static String ActionNext="NEXT";
	public static String ActionPre="PRE";
	public static String ActionAddNotification="NOTFICATION";
	public static String fragmentType="";
	public static String folderPath="";
	
	public static boolean isUsing=false;
	
	public static String host;
	/**
	 * File names relative to host; currentPos indexes this list, and the next track wraps to index
	 * 0 after the last one.
	 */
	public static ArrayList<String> listFiles=new ArrayList<String>();
	public static String currentName="";
	public static int currentPos;	
	public static String nextUrl;
	public static String songTitle="";
	public static String albumName="";
	public static String artistName="";
	public static String url;
	public static boolean isPlaying=false;
	/**
	 * Elapsed playback in whole seconds; percentPositionSong holds the same position as 0 to 100
	 * of the duration, and updateUI refreshes both.
	 */
	public static int positionPlaySong=0;
	public static int percentPositionSong=0;
	public static int mediaPosition;
	public static ServiceMediaPlayer _this;
	/**
	 * One player is reused for every track: setDataMediaPlayer stops and resets it before each new
	 * data source.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();
	static SharedPreferences preferences;
	static ContentResolver res;
	/**
	 * Replaced in onCreate; updateUI is posted to and removed from whichever Handler this field
	 * holds at the time.
	 */
	static Handler handle = new Handler();
	static RemoteViews remoteViews;
	static BroadcastReceiver addnotification=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
	};
	/**
	 * Toggles playback from the notification's play/stop button based on the player's real state,
	 * not on isPlaying.
	 */
	static BroadcastReceiver playPauseMediaPlayer=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if(mediaPlayer.isPlaying()){
				pauseMediaPlayer();
			}else{
				playMediaPlayer();
			}
		}
	};
	static BroadcastReceiver nextMediaPlayer=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			nextAudio();
		}
	};
	static BroadcastReceiver PreviousMediaPlayer=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			previousAudio();
		}
	};
	/**
	 * startForeground, notify and cancel all use this id, so all three act on one notification.
	 */
	static int NOTIFICATION_ID=10000;
	public static boolean isRunning=false;

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		_this = this;		
		handle=new Handler();
        preferences = getSharedPreferences("TOGOBox", MODE_PRIVATE);        
		initNotification();			
		// The static receiversRegistered flag keeps the three control receivers from being registered a
		// second time while they are registered; onDestroy clears it.
		if(!receiversRegistered&&!isError){
			isRegister=true;
			registerReceiver(playPauseMediaPlayer,new IntentFilter(ActionPlayPause));
			registerReceiver(nextMediaPlayer,new IntentFilter(ActionNext));
			registerReceiver(PreviousMediaPlayer,new IntentFilter(ActionPre));	
			receiversRegistered=true;
		}
		 // Must follow initNotification, which builds the notification passed here.
		 startForeground(NOTIFICATION_ID, notification);
		 service=this;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service after killing it; it runs again only when
		// something starts it.
		return START_NOT_STICKY;
	}

	public void onDestroy() {
		isUsing=false;
		try {
			unregisterReceiver(PreviousMediaPlayer);
			unregisterReceiver(nextMediaPlayer);
			unregisterReceiver(playPauseMediaPlayer);
			receiversRegistered=false; // a service created again in this process registers them again
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeDefaultNotification(getApplicationContext());
	}
	private static boolean receiversRegistered=false;
	/**
	 * Creates the content resolver, the broadcast PendingIntents and a plain builder notification
	 * for the first startForeground; the RemoteViews made here is not attached to it.
	 */
	public void initNotification()
	{
		res= getContentResolver();
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.putExtra("Notification", true);
		pIntent = PendingIntent
				.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// All three use request code 0 but differ by action, so the system keeps them as separate
		// PendingIntents.
		intentPause=PendingIntent.getBroadcast(this, 0, new Intent(ActionPlayPause), 0);
		intentNext=PendingIntent.getBroadcast(this, 0, new Intent(ActionNext), 0);
		intentPre=PendingIntent.getBroadcast(this, 0, new Intent(ActionPre), 0);
		builder = new NotificationCompat.Builder(this);
		

		remoteViews = new RemoteViews(getPackageName(),
				R.layout.notification_control);
		
		notificationmanager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
	notification=builder.build();
	}
	/**
	 * Rebuilds the control notification from the current static song fields and re-posts it as the
	 * service's foreground notification; needs activity and service set.
	 */
	public static void addDefaultNotification(){
		if(isError){
			isError=false;
		}else{
			notificationmanager=(NotificationManager)activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);		
			long when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(activity, ViewPlaybackActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP
					|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			notificationIntent.putExtra("isFromTopView", false);
			notificationIntent.putExtra("folderPath", folderPath);
			notificationIntent.putExtra("name", currentName);
			notificationIntent.putExtra("fileName", currentName);
			notificationIntent.putExtra("fragmentType", fragmentType);
			notificationIntent.putExtra("isNotification", true);
			notificationIntent.putStringArrayListExtra("fileList", listFiles);
			
			builder = new NotificationCompat.Builder(
					activity.getApplicationContext());
			PendingIntent pIntent = PendingIntent.getActivity(activity, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			PendingIntent intentPause=PendingIntent.getBroadcast(activity, 0, new Intent(ActionPlayPause), 0);
			PendingIntent intentNext=PendingIntent.getBroadcast(activity, 0, new Intent(ActionNext), 0);
			PendingIntent intentPre=PendingIntent.getBroadcast(activity, 0, new Intent(ActionPre), 0);
			remoteViews = new RemoteViews(activity.getPackageName(),				
					R.layout.notification_control);
			if (albumArt != null) {
				// The scaled 40x40 copy replaces albumArt itself, so later calls scale the already
				// reduced bitmap.
				albumArt = Bitmap.createScaledBitmap(albumArt, 40, 40, false);
				if (albumArt != null) {
					remoteViews.setImageViewBitmap(
							R.id.imThumail, albumArt);
				}
			} else {

				remoteViews.setImageViewResource(R.id.imThumail,
						R.drawable.ic_launcher);
			}		
			remoteViews.setTextViewText(R.id.tvTitle, songTitle);
			// Empty or literal "null" values become "N/A" in the static fields themselves. With
			// album "N/A" and artist "Foo" the info line shows "Foo"; with both known it shows
			// "Album/Artist"; with neither it is blank.
			if(albumName.equals("null")||albumName.equals("")){
				albumName="N/A";
			}
			if(artistName.equals("null")||artistName.equals("")){
				artistName="N/A";
			}
			if(albumName.equals("N/A")&&artistName.equals("N/A")){
				remoteViews.setTextViewText(R.id.tvInfo, "");
			}else if(albumName.equals("N/A")){
				remoteViews.setTextViewText(R.id.tvInfo, artistName);
			}else if(artistName.equals("N/A")){
				remoteViews.setTextViewText(R.id.tvInfo, albumName);
			}else{
				remoteViews.setTextViewText(R.id.tvInfo, albumName+"/"+artistName);
			}
			
			remoteViews.setImageViewResource(R.id.imThumail, R.drawable.ic_launcher);
			remoteViews.setImageViewResource(R.id.btPre, R.drawable.selector_prebtn_min);
			remoteViews.setOnClickPendingIntent(R.id.btPre, intentPre);
			// The button shows the stop icon while playing and the play icon otherwise; it is
			// redrawn only when this method runs again.
			if (mediaPlayer.isPlaying()) {
				remoteViews.setImageViewResource(R.id.btPlayStop,
						R.drawable.selector_stopbtn_min);
			} else {
				remoteViews.setImageViewResource(R.id.btPlayStop,
						R.drawable.selector_playbtn_min);
			}
			remoteViews.setOnClickPendingIntent(R.id.btPlayStop, intentPause);
			remoteViews.setImageViewResource(R.id.btNext, R.drawable.selector_nextbtn_min);
			remoteViews.setOnClickPendingIntent(R.id.btNext, intentNext);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			builder.setContentIntent(pIntent);
			builder.setContent(remoteViews);					
			notification=builder.build();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_INSISTENT;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			// Promotes the service with the new notification and posts it under the same id, so
			// the visible one is replaced.
			service.startForeground(NOTIFICATION_ID, notification);
			notificationmanager.notify(NOTIFICATION_ID, notification);
		}	
	}
	/**
	 * Leaves foreground state, which removes its notification, then cancels the id; service must
	 * be non-null.
	 */
	public static void removeDefaultNotification(Context activity){
		service.stopForeground(true);
		notificationmanager.cancel(NOTIFICATION_ID);
	}
	/**
	 * isPlaying is cleared and the button set to play even when nothing was playing; the
	 * notification and the updateUI loop are stopped only if the player was actually playing.
	 */
	public static void pauseMediaPlayer(){
		isPlaying=false;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {		
				mediaPlayer.pause();	
				if (activity != null) {
					removeDefaultNotification(activity);
				}
				if (mediaPlayer.isPlaying()) {
					remoteViews.setImageViewResource(R.id.btPlayStop,
							R.drawable.selector_stopbtn_min);
				}
				removeDefaultNotification(activity);
				handle.removeCallbacks(updateUI);
			}
		}
		if (ViewPlaybackActivity.btnPlayPause != null) {
			ViewPlaybackActivity.btnPlayPause.setBackgroundResource(R.drawable.play);
		}
	}
	static String urlChecker = "";
	/**
	 * Loads listFiles[currentPos] into the player and queues async preparation; returns true once
	 * that is queued, or false after the failure path has shut the app down.
	 */
	public static boolean setDataMediaPlayer() {
		// Re-entry guard: while isRunning is true, a second call does nothing and reports success;
		// in this class only the failure path clears it.
		if (isRunning){
			return true;
		}
		isRunning = true;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		// stop then reset returns the player to the Idle state, which setDataSource requires.
		mediaPlayer.stop();
		mediaPlayer.reset();
		ServiceMediaPlayer.handle.removeCallbacks(updateUI);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(onComLST);
			mediaPlayer.setOnPreparedListener(onPreLST);
			mediaPlayer.setOnErrorListener(onErrorLST);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}	

		currentName = listFiles.get(currentPos);
		// Example: with three files and currentPos 2, nextPos becomes 3, equals the size and wraps
		// to 0.
		int nextPos = currentPos + 1;
		if (nextPos == listFiles.size()) {
			nextPos = 0;
		}
		String nextName = listFiles.get(nextPos);
		// For a network host the joined path goes through Utilities.encode; for a local host it is
		// joined as a plain path.
		if (URLUtil.isNetworkUrl(host)) {
			url = Utilities.encode(host + "/" + currentName);
			nextUrl = Utilities.encode(host + "/" + nextName);
		} else {
			url = host + "/" + currentName;
			nextUrl = host + "/" + nextName;
		}

		songTitle = currentName;
		albumName = activity.getString(R.string.na);
		artistName = activity.getString(R.string.na);
		try {
			mediaPlayer.setDataSource(url);
			// prepareAsync returns at once; playback begins later in onPreLST.
			mediaPlayer.prepareAsync();			
			ViewPlaybackActivity.updateTitleAndSetDefaultTag();
			return true;
		} catch (Exception e) {
			// Any failure while setting the source dismisses the loading dialog, finishes both
			// activities and ends the process through myKillProcessAsynTask.
			ViewPlaybackActivity.loadingDialog.dismiss();
			activityFileExplore.finish();
			activity.finish();
			new myKillProcessAsynTask().execute();
			isRunning = false;
			return false;
		}
	}

	/**
	 * Records which list position is playing, starts the player, shows the pause icon and starts
	 * the updateUI loop.
	 */
	public static void playMediaPlayer(){
		playingPos=currentPos;
		isPlaying=true;
		mediaPlayer.start();
		if (ViewPlaybackActivity.btnPlayPause != null) {
			ViewPlaybackActivity.btnPlayPause.setBackgroundResource(R.drawable.pause);
		}
		handle.post(updateUI);
		ViewPlaybackActivity.updateSongInfo(activity);
	}

	/**
	 * Resets progress, then lets the album-art animation drive the track change when that layout
	 * exists; otherwise it calls onForwardAction directly.
	 */
	private static void nextAudio() {
		positionPlaySong = 0;
		percentPositionSong = 0;
		if (ViewPlaybackActivity.layoutAlbumArt !=null) {
			ViewPlaybackActivity.layoutAlbumArt.rightToLeftAnimation();
		} else {
			ViewPlaybackActivity.onForwardAction();
		}
	}

	private static void previousAudio() {
		positionPlaySong = 0;
		percentPositionSong = 0;
		// within the first 5 seconds go to the previous track, otherwise restart this one
		if (mediaPlayer.getCurrentPosition() <= 5000) {
			if (ViewPlaybackActivity.layoutAlbumArt !=null) {
				ViewPlaybackActivity.layoutAlbumArt.leftToRightAnimation();
			} else {
				ViewPlaybackActivity.onRewindAction();
			}
		} else {
			// Example: at 12000 ms the same track restarts from 0 instead of changing.
			mediaPlayer.seekTo(0);
		}

	}


	/**
	 * Refreshes progress and labels, then reposts itself every 500 ms. Example: at 90500 ms of
	 * 181000 ms, percentPositionSong is 50, positionPlaySong is 90 and the elapsed label reads
	 * "01:30".
	 */
	static Runnable updateUI = new Runnable() {

		@Override
		public void run() {
			percentPositionSong = (mediaPlayer.getCurrentPosition() * 100)
					/ mediaPlayer.getDuration();
			positionPlaySong = (mediaPlayer.getCurrentPosition()) / 1000;

			if (ViewPlaybackActivity.seekBar != null) {
				ViewPlaybackActivity.seekBar.setMax(mediaPlayer.getDuration());
				ViewPlaybackActivity.seekBar.setProgress(mediaPlayer.getCurrentPosition());
			}
			if (ViewPlaybackActivity.duration != null) {
				ViewPlaybackActivity.duration.setText(convertIntToTime(mediaPlayer.getDuration() / 1000));
	        }
	        if (ViewPlaybackActivity.mElapsed != null) {
	        	// At or past the end, the elapsed label copies the duration label so both read the
	        	// same.
	        	if(mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration()){
	        		ViewPlaybackActivity.mElapsed.setText(ViewPlaybackActivity.duration.getText());
	        	} else{
	        		ViewPlaybackActivity.mElapsed.setText(convertIntToTime(positionPlaySong));
	        	}
	        }
			
			// The loop continues until handle.removeCallbacks(updateUI) runs, as it does in pause,
			// completion, error, setDataMediaPlayer and stopUpdateUI.
			handle.postDelayed(this, 500);
			if (positionPlaySong > 1)
				if (URLUtil.isNetworkUrl(url)) {
					if (!urlChecker.equals(url)) {
						urlChecker = url;
					}
				}
		}
	};

	/**
	 * Stops playback, the notification and the updateUI loop, closes the loading dialog and
	 * reports the error to ViewPlaybackActivity.
	 */
	private static MediaPlayer.OnErrorListener onErrorLST = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
			pauseMediaPlayer();
			service.stopForeground(true);
			notificationmanager.cancel(NOTIFICATION_ID);
			ServiceMediaPlayer.handle.removeCallbacks(updateUI);
			if(ViewPlaybackActivity.loadingDialog!=null&&ViewPlaybackActivity.loadingDialog.isShowing()){
				ViewPlaybackActivity.loadingDialog.cancel();
			}
			ViewPlaybackActivity.mediaOnErrorListener(activity);
			// Returning false makes MediaPlayer call the completion listener next; removing it
			// here keeps an error from advancing to the next track until setDataMediaPlayer sets
			// it again.
			ServiceMediaPlayer.mediaPlayer.setOnCompletionListener(null);
			return false;
		}
	};

	/**
	 * Resets progress, stops the updateUI loop and advances; any exception from nextAudio is
	 * printed rather than thrown out of the player callback.
	 */
	public static MediaPlayer.OnCompletionListener onComLST = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			ServiceMediaPlayer.positionPlaySong = 0;
			ServiceMediaPlayer.percentPositionSong = 0;
			ServiceMediaPlayer.handle.removeCallbacks(updateUI);			
			try {
				nextAudio();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public static MediaPlayer.OnPreparedListener onPreLST = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			playMediaPlayer();
		}
	};
	/**
	 * Metadata per song URL; nothing in this class removes entries, so each URL is read from its
	 * file at most once per process.
	 */
	static HashMap<String, HashMap<String, String>> infoCache = new HashMap<String, HashMap<String, String>>();
	boolean isInWebDav;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	float screenWidth = 0.0F;
	float screenHeight = 0.0F;
	int sizeinvisible = 0;
	int icdTranslate = 0;
	int sizeimageMain = 0;
	int sizeReduce = 0;
	ArrayList<HashMap<String, Object>> selectedItemList = new ArrayList<HashMap<String, Object>>();
	boolean isScreenOn = true;
	boolean loadThumialDone = false;
	/**
	 * Returns cached or freshly extracted Title, Artist and AlbumName, or null when the name can't
	 * be cut out or extraction fails; a failed lookup caches nothing. Example: ".../dir/song.mp3"
	 * gives fileName "song", while a URL with no dot after its last slash makes substring throw
	 * and returns null.
	 */
	static HashMap<String, String> getSongInfo(String songURL) {
		HashMap<String, String> songInfo = null;
		if (infoCache.containsKey(songURL)) {
			songInfo = infoCache.get(songURL);
		} else {
			MediaMetadataRetriever mmrSongInfo = new MediaMetadataRetriever();
			String fileName;
			try {
				fileName = songURL.substring(songURL.lastIndexOf("/") + 1,
						songURL.lastIndexOf("."));
			} catch (Exception e) {
				return songInfo;
			}
			try {
				FileInputStream fis;
				if (URLUtil.isNetworkUrl(songURL)) {
					// From API 14 a network URL is read directly. Older versions read the local
					// copy under RalvaVex_CACHE + folderPath instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// for API 14 and higher versions of Android
						mmrSongInfo.setDataSource(songURL, new HashMap<String, String>());
					} else {
						// for older versions of Android
						File mediaFile = new File(Utilities.RalvaVex_CACHE
								+ folderPath + "/" + fileName);
						fis = new FileInputStream(mediaFile.getAbsolutePath());
						mmrSongInfo.setDataSource(fis.getFD());
					}					
				} else {
					fis = new FileInputStream(songURL);
					mmrSongInfo.setDataSource(fis.getFD());
				}				
					String title = mmrSongInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					String mArtist = mmrSongInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String albumName = mmrSongInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					HashMap<String, String> info = new HashMap<String, String>();
					// A missing or empty title falls back to the decoded file name; a missing
					// artist or album becomes an empty string.
					if (title == null || title.equals(""))
						title = Utilities.decodeString(fileName);
					if (mArtist == null)
						mArtist = "";
					if (albumName == null)
						albumName = "";
					info.put("Title", title);
					info.put("Artist", mArtist);
					info.put("AlbumName", albumName);
					infoCache.put(songURL, info);
					songInfo = info;
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return songInfo;
	}

	/**
	 * Splits seconds into zero-padded minutes and seconds; minutes are not folded into hours.
	 * Example: 125 gives "02:05", and 3700 gives "61:40".
	 */
	public static String convertIntToTime(int time) {
		String seconds = Integer.toString(time % 60);
		String minutes = Integer.toString((time - time % 60) / 60);
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		if (seconds.length() == 1)
			seconds = "0" + seconds;
		return minutes + ":" + seconds;
	}
	public static void stopUpdateUI(){
		handle.removeCallbacks(updateUI);
	}
	/**
	 * Assigned at the end of onCreate; addDefaultNotification, removeDefaultNotification and
	 * onErrorLST dereference it.
	 */
	static ServiceMediaPlayer service;
	/**
	 * Shows a non-cancelable loading dialog, then kills this app's own process on the background
	 * thread. The dialog is built from activity when the task is created, so activity must be set
	 * by then.
	 */
	public static class myKillProcessAsynTask extends
	AsyncTask<Void, Void, Void> {
ProgressDialog showDialog=new ProgressDialog(activity);
@Override
protected void onPreExecute() {
	showDialog.setMessage(_this.getString(R.string.loading));	
	showDialog.setCancelable(false);
	showDialog.setCanceledOnTouchOutside(false);
	showDialog.show();
	super.onPreExecute();
}
@Override
protected Void doInBackground(Void... params) {
	android.os.Process.killProcess(android.os.Process.myPid());
	return null;
}
@Override
protected void onPostExecute(Void result) {
	super.onPostExecute(result);
	showDialog.dismiss();
}

}
}
