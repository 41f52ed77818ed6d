/*
 * A broadcast receiver that pauses the app's shared media player while a phone call is ringing or
 * active, and resumes it when the line goes idle. The static flagAudio records that playback was
 * paused by this receiver, so idle resumes only audio that this receiver stopped. It also stamps
 * the times when a call goes off-hook and when the line goes idle.
 */
package com.RalvaVex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.RalvaVex.ServiceMediaPlayer;

public class CallDuration extends BroadcastReceiver {
	static long start_time;
	static long end_time;
  	static int flagAudio=0;
  	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// This pause runs for every broadcast received, before the action is checked.
		if (ServiceMediaPlayer.mediaPlayer!=null && ServiceMediaPlayer.mediaPlayer.isPlaying()) {
			flagAudio=1;
			ServiceMediaPlayer.pauseMediaPlayer();
		}
		if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
			if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (ServiceMediaPlayer.mediaPlayer!=null && ServiceMediaPlayer.mediaPlayer.isPlaying()) {
					flagAudio=1;
					ServiceMediaPlayer.pauseMediaPlayer();
				}
			}
			// The player restarts only if an earlier broadcast set flagAudio. Audio that the user
			// paused before the call stays paused.
			if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				end_time = System.currentTimeMillis();
				if (flagAudio==1 && ServiceMediaPlayer.mediaPlayer!=null) {
					ServiceMediaPlayer.playMediaPlayer();
				}
				// The flag is cleared after every idle state, so a later idle does not restart
				// playback the user stopped.
				flagAudio=0;
			}
			if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {	
				if (ServiceMediaPlayer.mediaPlayer!=null && ServiceMediaPlayer.mediaPlayer.isPlaying()) {
					flagAudio=1;
					ServiceMediaPlayer.pauseMediaPlayer();
				}
				start_time = System.currentTimeMillis();
			}
		}
	}
}
