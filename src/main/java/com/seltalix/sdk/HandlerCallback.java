package com.seltalix.sdk;

/**
 * Receives an SDK answer on the main thread.
 */
public interface HandlerCallback<T> {
	public void run(T t);
}
