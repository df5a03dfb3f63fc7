package com.valdavik.kit.protocolbase;

/**
 * Outcome of NetDataEngine.connection(), delivered on the main thread.
 */
public interface NetDataCallBack {
	/** The server accepted the request. */
	void onResult(ResponseData data);

	/** The request had no body, could not be sent or got no HTTP answer. */
	void onError(ResponseErrorInfo info);

	/** The server answered without a success code. */
	void onProtocolError(ResponseData data);
}
