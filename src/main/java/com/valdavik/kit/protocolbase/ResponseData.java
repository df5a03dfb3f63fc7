package com.valdavik.kit.protocolbase;

import com.valdavik.kit.file.FileUtil;

import org.json.JSONObject;

/**
 * An answer that NetDataEngine fills with parse(decode(body)). A result code of RESULT_OK means
 * the server accepted the request; any other code, or none, is a protocol error.
 */
public abstract class ResponseData {
	public static final int RESULT_OK = 0;

	/** Command the answer belongs to. */
	protected String command;
	/** Result code; stays -1 when the answer carries none. */
	protected int code = -1;
	/** Result text. */
	protected String tips;

	/** Raw body to plain bytes. */
	public abstract byte[] decode(byte[] secretData);

	/** Plain bytes to fields. */
	public abstract void parse(byte[] data);

	/** Keeps the raw answer in a file named after the answer type, under FileUtil.getSavePath(). */
	protected void storeCache(byte[] raw) {
		if (raw != null)
			FileUtil.createNewFile(FileUtil.getSavePath() + getClass().getSimpleName(), raw);
	}

	/** The UTF-8 JSON text as an object, or null when it is not one. */
	protected JSONObject initJsonObject(byte[] data) {
		try {
			return new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
