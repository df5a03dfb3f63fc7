package com.dalvolin.gamemaster.engine.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 杂项工具
 */
public class Misc {

	private Misc() {
	}

	/**
	 * Closes c if it is not null; an IOException on close is dropped, so it can be called in
	 * finally blocks.
	 */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
