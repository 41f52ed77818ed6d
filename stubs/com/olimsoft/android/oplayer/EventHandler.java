/*
 * Stand-in for the outside library's com.olimsoft.android.oplayer.EventHandler, which no registry
 * serves. Written from its caller (ViewVideoActivity): the one place the player's events go out.
 * Each added Handler gets a Message whose data holds the event code under "event".
 */
package com.olimsoft.android.oplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {

	// The event codes ViewVideoActivity handles.
	public static final int MediaPlayerPlaying = 260;
	public static final int MediaPlayerStopped = 262;
	public static final int MediaPlayerEndReached = 265;
	public static final int MediaPlayerEncounteredError = 266;

	private static EventHandler mInstance;

	private ArrayList<Handler> mHandlers = new ArrayList<Handler>();

	public static synchronized EventHandler getInstance() {
		if (mInstance == null) {
			mInstance = new EventHandler();
		}
		return mInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/** Sends the event to every added Handler. */
	synchronized void callback(int event) {
		for (Handler handler : mHandlers) {
			Bundle data = new Bundle();
			data.putInt("event", event);
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
