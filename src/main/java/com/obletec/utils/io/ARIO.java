/*
 * Offers file helpers in two forms: an instance holds one path for existence checks and directory
 * creation, and static methods delegate to FileUtils or read and write UTF-8 text. Bitmap decoding
 * takes two passes. A bounds-only pass fills the options with the image size, a power-of-two
 * sample size is worked out from it, and a second pass decodes the pixels at that reduced size, so
 * a large image is not loaded at full resolution.
 */
package com.obletec.utils.io;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obletec.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;

/**
 * File helpers. An instance stands for one path (used by DbConnection for its directory).
 */
public class ARIO {

	/**
	 * Unset until setPath is called, and the instance methods need it set first.
	 */
	private String _path;

	public void setPath(String path) {
		_path = path;
	}

	public boolean exists() {
		return new File(_path).exists();
	}

	/**
	 * True when the directory exists afterwards.
	 */
	public boolean createDirectoryRecursive() {
		// makeDir returns true both when the directory already existed and when it has just been
		// created.
		return FileUtils.makeDir(_path);
	}

	public static boolean fileExists(String path) {
		return FileUtils.fileExists(path);
	}

	public static void makeDir(String path) {
		FileUtils.makeDir(path);
	}

	/**
	 * Reads a UTF-8 text file; a missing file throws FileNotFoundException.
	 */
	public static String getStringFromFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copyFile leaves both streams open, so the finally closes the input; the byte buffer
			// needs no closing.
			FileUtils.copyFile(in, out);
			return out.toString("UTF-8");
		} finally {
			FileUtils.closeQuietly(in);
		}
	}

	public static void writeStringToFile(String dir, String fileName, String data) throws IOException {
		// The directory is created first, and any existing file of that name is overwritten.
		FileUtils.makeDir(dir);
		OutputStream out = new FileOutputStream(dir + "/" + fileName);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			FileUtils.closeQuietly(out);
		}
	}

	/**
	 * Decodes a file scaled down to about the requested size; null when it cannot be decoded.
	 */
	public static Bitmap decodeFileBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// While inJustDecodeBounds is set, decodeFile returns no bitmap and only fills outWidth
		// and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// The flag must be cleared again, or the second call would also return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeResourceBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Doubles the sample size for as long as one more halving still leaves both sides at least the
	 * requested size. For example, a 4000x3000 image requested at 1000x700 goes from 1 to 2
	 * (2000x1500), then to 4 (1000x750), and stops at 4 because 500x375 would be too small. A zero
	 * or negative request keeps 1, which means full size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
