package com.seltalix.sdk;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's texts in its current language: 1 simplified Chinese, 2 traditional Chinese, 3 English,
 * 4 Thai. Each language's texts are the raw resource sdk_lang_N (a UTF-8 properties file).
 */
public class LangConfig {
	private static final LangConfig instance = new LangConfig();

	private Context context;
	private int language = 1;
	private Properties messages;

	public static LangConfig getInstance() {
		return instance;
	}

	synchronized void init(Context appContext, int lang) {
		context = appContext;
		setLanguage(lang);
	}

	synchronized void setLanguage(int lang) {
		language = lang;
		messages = null;
	}

	synchronized int getLanguage() {
		return language;
	}

	/** The text for key in the current language; the key itself if it has none. */
	public synchronized String findMessage(String key) {
		if (messages == null && context != null)
			messages = load(language);
		String text = messages == null ? null : messages.getProperty(key);
		return text == null ? key : text;
	}

	private Properties load(int lang) {
		Properties p = new Properties();
		int id = context.getResources().getIdentifier("sdk_lang_" + lang, "raw", context.getPackageName());
		if (id == 0)
			id = context.getResources().getIdentifier("sdk_lang_1", "raw", context.getPackageName());
		try {
			InputStream in = context.getResources().openRawResource(id);
			try {
				p.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("LangConfig", e);
		}
		return p;
	}
}
