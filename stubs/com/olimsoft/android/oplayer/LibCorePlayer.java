/*
 * Stand-in for the outside library's com.olimsoft.android.oplayer.LibCorePlayer, a native video
 * engine that no registry serves. Written from its caller (ViewVideoActivity), which uses it for
 * the formats MediaPlayer lacks. It decodes and draws nothing: it opens the media with the
 * platform's MediaMetadataRetriever to learn its length and picture size, then plays it on a
 * clock. play, pause, stop and setTime move that clock, the time reaching the length ends the
 * media, and EventHandler reports playing, stopped, end reached, or an error when the media
 * cannot be opened.
 */
package com.olimsoft.android.oplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.HashMap;

public class LibCorePlayer {

	private static LibCorePlayer mInstance;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	// The media being opened, and the media opened (null until it is).
	private String mOpening, mMrl;
	private boolean mPlaying = false;
	// Times in ms. mTime is the time when the clock last started or stopped, at mStartedAt.
	private long mLength = 0, mTime = 0, mStartedAt = 0;
	private int mVideoWidth = 0, mVideoHeight = 0;
	private IVideoPlayer mVideoPlayer;

	private Runnable mEndReached = new Runnable() {
		public void run() {
			mTime = mLength;
			mPlaying = false;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
		}
	};

	public static synchronized LibCorePlayer getInstance() throws LibCorePlayerException {
		if (mInstance == null) {
			mInstance = new LibCorePlayer();
		}
		return mInstance;
	}

	public void init(Context context) throws LibCorePlayerException {
		// Nothing to load: this stand-in has no native library.
	}

	/** Stops the engine and forgets its media, sending no event. */
	public static synchronized void restart(Context context) {
		if (mInstance != null) {
			mInstance.reset();
		}
	}

	private void reset() {
		mHandler.removeCallbacks(mEndReached);
		mOpening = null;
		mMrl = null;
		mPlaying = false;
		mLength = 0;
		mTime = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	/**
	 * Opens a file:// or http URL away from the main thread, then starts playing it, or reports an
	 * error if it cannot be opened.
	 */
	public void readMedia(final String mrl) {
		reset();
		mOpening = mrl;
		new Thread(new Runnable() {
			public void run() {
				long length = -1;
				int width = 0, height = 0;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					if (mrl.startsWith("file://")) {
						retriever.setDataSource(Uri.parse(mrl).getPath());
					} else {
						retriever.setDataSource(mrl, new HashMap<String, String>());
					}
					length = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				} catch (RuntimeException e) {
					e.printStackTrace();
					length = -1;
				} finally {
					try {
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final long openedLength = length;
				final int openedWidth = width, openedHeight = height;
				mHandler.post(new Runnable() {
					public void run() {
						// Dropped when another media, a stop or a restart came in meanwhile.
						if (mOpening != mrl) {
							return;
						}
						mOpening = null;
						if (openedLength < 0) {
							EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
							return;
						}
						mMrl = mrl;
						mLength = openedLength;
						mVideoWidth = openedWidth;
						mVideoHeight = openedHeight;
						if (mVideoPlayer != null && mVideoWidth * mVideoHeight != 0) {
							mVideoPlayer.setSurfaceSize(mVideoWidth, mVideoHeight, 1, 1);
						}
						play();
					}
				});
			}
		}).start();
	}

	/** A metadata number, or 0 where the media has none. */
	private static long parse(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}

	/**
	 * The surface, width and height are unused in this stub, and only the player is kept, to be
	 * told the video size; the library renders the video into the surface.
	 */
	public void attachSurface(Surface surface, IVideoPlayer player, int width, int height) {
		mVideoPlayer = player;
		if (mVideoWidth * mVideoHeight != 0) {
			player.setSurfaceSize(mVideoWidth, mVideoHeight, 1, 1);
		}
	}

	public void detachSurface() {
		mVideoPlayer = null;
	}

	public void play() {
		if (mMrl == null || mPlaying) {
			return;
		}
		mPlaying = true;
		mStartedAt = SystemClock.elapsedRealtime();
		scheduleEnd();
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public void pause() {
		if (!mPlaying) {
			return;
		}
		mTime = getTime();
		mPlaying = false;
		mHandler.removeCallbacks(mEndReached);
	}

	public void stop() {
		mOpening = null;
		if (mMrl == null) {
			return;
		}
		mHandler.removeCallbacks(mEndReached);
		mPlaying = false;
		mTime = 0;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public long getLength() {
		return mLength;
	}

	public long getTime() {
		if (!mPlaying) {
			return mTime;
		}
		long time = mTime + SystemClock.elapsedRealtime() - mStartedAt;
		return mLength > 0 ? Math.min(time, mLength) : time;
	}

	/** Seeks to a time in ms, kept between 0 and the length. */
	public void setTime(long time) {
		if (mMrl == null) {
			return;
		}
		time = Math.max(0, time);
		if (mLength > 0) {
			time = Math.min(time, mLength);
		}
		mTime = time;
		if (mPlaying) {
			mStartedAt = SystemClock.elapsedRealtime();
			scheduleEnd();
		}
	}

	/** Posts the end of the media for when the clock reaches the length, if it is known. */
	private void scheduleEnd() {
		mHandler.removeCallbacks(mEndReached);
		if (mLength > 0) {
			mHandler.postDelayed(mEndReached, mLength - mTime);
		}
	}
}
