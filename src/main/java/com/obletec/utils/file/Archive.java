/*
 * Zip helpers built on java.util.zip. zip packs the named files into one flat archive,
 * unzipInString reads the first file entry as text, and unzip extracts every entry below a
 * destination folder. Extraction resolves each entry path through entryFile, which refuses names
 * that resolve outside the destination, and copies the bytes with FileUtils.
 */
package com.obletec.utils.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Archive {

	private static final int BUFFER_SIZE = 2048;

	public static void zip(String[] files, String zipFile) throws IOException {
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(zipFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				dest));
		byte data[] = new byte[BUFFER_SIZE];

		try {
			for (int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				// Only the part after the last "/" is kept, so folders are flattened. Two inputs
				// with the same last segment give duplicate entry names, which ZipOutputStream
				// rejects with a ZipException.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i]
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			// Closing writes the archive's central directory; without it the output is not a
			// readable zip.
			out.close();
		} finally {
			// After a failure both streams are still open.
			FileUtils.closeQuietly(origin, out);
		}
	}

	/**
	 * Directory entries are skipped. Returns null when the file can't be read, when it holds no
	 * file entry, or when any exception occurs.
	 */
	public static String unzipInString(String zipFile) {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			// Bytes are decoded once at the end, so a character split across reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bytesRead;

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory())
					continue;
	
				while ((bytesRead = zis.read(buffer, 0, buffer.length)) >= 0) {
					bytes.write(buffer, 0, bytesRead);
				}
	
				zis.closeEntry();
	
				// toString() decodes with the platform default charset, so text stored in another
				// encoding may not come back as written.
				return bytes.toString(); // only the first file entry is returned
			}
		} catch (Exception e) {
		} finally {
			FileUtils.closeQuietly(fis);
			FileUtils.closeQuietly(zis);
		}

		return null;
	}

	@SuppressWarnings("resource")
	public static void unzip(String archivePath, String dstPath)
			throws IOException {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			fis = new FileInputStream(archivePath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					File dir = entryFile(dstPath, ze.getName());
					if (!dir.exists())
						dir.mkdirs();
					continue;
				} else {
					FileOutputStream fos = null;
					try {
						File file = entryFile(dstPath, ze.getName());
						// An entry may name a folder that has no entry of its own.
						file.getParentFile().mkdirs();
						fos = new FileOutputStream(file);
						FileUtils.copyFile(zis, fos);
					} finally {
						FileUtils.closeQuietly(fos);
					}
				}
			}
		} finally {
			FileUtils.closeQuietly(fis, zis);
		}
	}

	private static File entryFile(String dstPath, String name) throws IOException {
		// Both paths are made canonical before they are compared. For example, dstPath "/tmp/out"
		// with name "../x" resolves to "/tmp/x", which fails the check and throws. The trailing
		// separator in prefix stops "/tmp/outside" from passing as inside "/tmp/out".
		String basePath = new File(dstPath + "/").getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File file = new File(dstPath + "/" + name);
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
	}

}
