package com.dalvolin.gamemaster.engine.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler bound to the creating thread's looper that holds its owner only weakly, so pending
 * messages do not keep the owner alive.
 *
 * @param <T> 持有对象的类型
 */
public abstract class WeakReferenceHandler<T> extends Handler {

	private final WeakReference<T> ref;

	public WeakReferenceHandler(T ref) {
		super();
		this.ref = new WeakReference<T>(ref);
	}

	/**
	 * Messages that arrive after the owner has been collected are dropped.
	 */
	@Override
	public final void handleMessage(Message msg) {
		T r = ref.get();
		if (r != null) {
			handleMessage(r, msg);
		}
	}

	protected abstract void handleMessage(T ref, Message msg);
}
