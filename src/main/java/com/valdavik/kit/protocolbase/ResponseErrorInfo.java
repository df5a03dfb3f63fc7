package com.valdavik.kit.protocolbase;

/**
 * Why a request got no answer.
 */
public class ResponseErrorInfo {
	public final String message;

	public ResponseErrorInfo(String message) {
		this.message = message;
	}
}
