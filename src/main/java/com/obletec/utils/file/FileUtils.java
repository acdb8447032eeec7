package com.obletec.utils.file;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Creates the directory and its parents; an existing directory is left as it is.
	 */
	public static boolean makeDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Deletes a file, or a directory with all its contents. A missing path is ignored.
	 */
	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public static void copyFileFromAssets(Context ctx, String assetName, String destPath) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = ctx.getAssets().open(assetName);
			out = new FileOutputStream(destPath);
			copyFile(in, out);
		} finally {
			closeQuietly(in, out);
		}
	}

	/**
	 * Copies until the end of the input. Neither stream is closed, so a ZipInputStream can go on
	 * to its next entry.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}

	public static void closeQuietly(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null)
					closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
