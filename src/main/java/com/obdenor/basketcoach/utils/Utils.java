package com.obdenor.basketcoach.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Utils {

	private static final String TAG = Utils.class.getName();

	/**
	 * Reads a whole file, such as a play's movements.gif before it is uploaded.
	 * @param path Path of the file.
	 * @return The file's bytes, or null when it cannot be read.
	 */
	public static byte[] readFile(String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			int len;
			while (read < data.length && (len = in.read(data, read, data.length - read)) > 0) {
				read += len;
			}
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "Error reading " + path, e);
			return null;
		}
		return data;
	}
}
