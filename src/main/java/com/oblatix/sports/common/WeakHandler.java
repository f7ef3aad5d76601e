/*
 * Handler base that holds its referent through a weak reference, so queued messages do not keep it
 * alive; get() returns null once it has been collected.
 */
package com.oblatix.sports.common;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	private WeakReference<T> ref;

	public WeakHandler(T referent) {
		this.ref = new WeakReference<T>(referent);
	}

	public T get() {
		return ref.get();
	}
}
