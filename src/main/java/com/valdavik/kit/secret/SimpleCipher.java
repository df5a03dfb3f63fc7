package com.valdavik.kit.secret;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The kit's body format: data compressed with zlib (Deflater), then each byte XORed with a
 * repeating key. Both ends of the protocol use this class.
 */
public class SimpleCipher {
	private static final byte[] KEY = { 0x5a, 0x13, 0x7e, (byte) 0xc4, 0x29, (byte) 0x8b, 0x61, (byte) 0xf0 };

	/** Compresses, then encrypts; null stays null. */
	public static byte[] ecryptAfterCompressData(byte[] data) {
		if (data == null)
			return null;
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return crypt(out.toByteArray());
	}

	/** Decrypts, then decompresses; throws when the data is not in this format. */
	public static byte[] decompressAfterdecrypt(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(crypt(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("incomplete data");
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}

	/** Drops the 2 status bytes that lead a server answer. */
	public static byte[] cancelHead(byte[] data) {
		if (data == null || data.length < 2)
			return new byte[0];
		return Arrays.copyOfRange(data, 2, data.length);
	}

	private static byte[] crypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		return out;
	}
}
