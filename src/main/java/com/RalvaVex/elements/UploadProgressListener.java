/*
 * Turns the byte counts from UploadRequestEntity into progress events. Each transferred call
 * notifies the observers with the sent fraction times 50, so 250 of 1000 bytes reports 12.5. Once
 * stopListener is called, no further events are sent.
 */
package com.RalvaVex.elements;

import java.util.Observable;
import java.util.Observer;

public class UploadProgressListener extends Observable implements
		UploadRequestEntity.ProgressListener {
	private long bytesToSend;
	private boolean stopListenerFlag;
	
	public void stopListener(){
		stopListenerFlag = true;
	}

	public UploadProgressListener(Observer observer, long contentLength) {
		bytesToSend = contentLength;
		addObserver(observer);
		stopListenerFlag = false;
	}

	@Override
	public void transferred(long bytesSent) {
		if(! stopListenerFlag){
			setChanged();
			notifyObservers(((float) bytesSent / (float) bytesToSend) * 50);
		}		
	}
}
