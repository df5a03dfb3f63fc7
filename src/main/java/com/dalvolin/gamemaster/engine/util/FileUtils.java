package com.dalvolin.gamemaster.engine.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SDK数据文件的位置和读写。
 * Usable before init (Config reads and writes its file on first use): until a context is given,
 * files live in "gamemaster" under java.io.tmpdir; after init, in "gamemaster" under the app's
 * files directory.
 */
public class FileUtils {

	private static final String DIR_NAME = "gamemaster";
	private static final String LOG_DIR_NAME = "log";

	private static File dataDirectory;

	private FileUtils() {
	}

	public static synchronized void init(Context context) {
		dataDirectory = new File(context.getFilesDir(), DIR_NAME);
		dataDirectory.mkdirs();
	}

	/**
	 * The data directory, created if missing.
	 */
	private static synchronized File getDataDirectory() {
		File dir = dataDirectory;
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"), DIR_NAME);
		}
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getDataDirectoryAbsolutePath() {
		return getDataDirectory().getAbsolutePath();
	}

	public static File getDataFile(String name) {
		return new File(getDataDirectory(), name);
	}

	/**
	 * File for the native side's logs, in the "log" subdirectory of the data directory.
	 */
	public static File getLogFile(String filename) {
		File dir = new File(getDataDirectory(), LOG_DIR_NAME);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return new File(dir, filename);
	}

	/**
	 * Whole contents of f, or null when it is missing or cannot be read.
	 */
	public static byte[] read(File f) {
		if (f == null || !f.isFile())
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			Misc.close(in);
		}
	}

	/**
	 * Replaces the contents of f with data; false when it cannot be written.
	 */
	public static boolean write(File f, byte[] data) {
		if (f == null || data == null)
			return false;
		OutputStream out = null;
		try {
			out = new FileOutputStream(f, false);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			Misc.close(out);
		}
	}
}
