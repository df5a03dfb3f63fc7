package com.valdavik.kit.protocolbase;

/**
 * A request that NetDataEngine posts: the body from encode() goes to getServerUrl().
 */
public abstract class RequestData {
	/** Request command, e.g. "statistics/log". */
	protected String mAction;
	/** Target URL. */
	protected String mUrl;

	public void setmUrl(String url) {
		mUrl = url;
	}

	public abstract String getServerUrl();

	/** Body as sent, or null when no body could be built. */
	public abstract byte[] encode();

	/** Plain body, before encoding. */
	public abstract byte[] getDataBytes();
}
