/*
 * Writes UTF-8 text to a path under the external storage root and reports success as a boolean.
 */
package com.melrato.keybutler.util.io;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class External {
	private External() {}

	/**
	 * Writes the text to a file under the external storage, creating its folders.
	 */
	public static boolean write(String relativePath, String text, boolean append) {
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		// The result of mkdirs is ignored. If the folders still don't exist, FileOutputStream
		// throws and write returns false.
		file.getParentFile().mkdirs();
		try {
			// With append false, an existing file is truncated.
			FileOutputStream out = new FileOutputStream(file, append);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
