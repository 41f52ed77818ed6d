/*
 * Stand-in for the outside library's com.olimsoft.android.oplayer.WeakHandler, which no registry
 * serves. Written from its caller (ViewVideoActivity): a Handler that holds its owner weakly and
 * hands it back, or null once the owner is gone.
 */
package com.olimsoft.android.oplayer;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	private WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return mOwner.get();
	}
}
