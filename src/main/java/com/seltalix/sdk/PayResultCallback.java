package com.seltalix.sdk;

/**
 * Told of a payment's answer: code 1000 means paid; message may be null.
 */
public interface PayResultCallback {
	public void payResultCallback(int code, String message, int currency);
}
