package com.valdavik.kit.file;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the kit keeps on external storage.
 */
public class FileUtil {

	/** The kit's directory on external storage, ending with '/'. */
	public static String getSavePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/valdavik/";
	}

	/** Writes the data to path, creating its directory or replacing the file; false on failure. */
	public static boolean createNewFile(String path, byte[] data) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
