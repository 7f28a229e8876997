/*
 * Copies bytes between app assets, plain files and zip archives through a 1024-byte buffer,
 * reporting success as a boolean rather than throwing. Every method prints and swallows
 * IOException and returns false, so a target may be left partly written and callers must check the
 * result. The explicit close calls are followed by the try-with-resources close, which has no
 * effect on an already closed stream.
 */
package com.evritia.skedio.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	/**
	 * Returns true only after the whole asset has been streamed into targetFile, which is created
	 * or truncated first.
	 */
	public static boolean copyAsset(Context context, String assetName, File targetFile) {
		boolean result = false;

		try (InputStream is = context.getAssets().open(assetName);
				OutputStream os = new FileOutputStream(targetFile)) {

			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int numBytes;

			while ((numBytes = is.read(buffer)) > 0) {
				os.write(buffer, 0, numBytes);
			}

			is.close();
			os.close();

			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Writes each direct child of directory as one entry named by its bare file name, so the
	 * archive is flat.
	 */
	public static boolean zipDirectory(File directory, File dest) {
		boolean result = false;
		final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int numBytes;

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {

			File[] files = directory.listFiles();
			for (File file : files) {
				try (FileInputStream in = new FileInputStream(file)) {
					out.putNextEntry(new ZipEntry(file.getName()));
					while ((numBytes = in.read(buffer)) > 0) {
						out.write(buffer, 0, numBytes);
					}
					out.closeEntry();
				}
			}

			out.close();

			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Closing zipIn also closes the caller's source stream.
	 */
	public static boolean unzip(InputStream source, File destDirectory) {
		boolean result = false;
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

		try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(source))) {
			ZipEntry entry;

			while((entry = zipIn.getNextEntry()) != null) {
                String zipEntryFileName = entry.getName();
                File entryFile = new File(destDirectory, zipEntryFileName);

                String destPath = destDirectory.getCanonicalPath();
                String entryPath = entryFile.getCanonicalPath();
                // Canonical paths resolve ".." segments, so an entry such as "../x" falls outside
                // destPath and is rejected. Appending the separator stops a sibling such as
                // "/data/outX" from matching "/data/out". The unchecked SecurityException escapes
                // the IOException handler, and entries written before it stay on disk.
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                	// File is outside of destination directory -- could be malicious
                	throw new SecurityException("Unsafe file");
                }

                if (entry.isDirectory()) {
                	entryFile.mkdirs();
                } else {
	                try (FileOutputStream entryOut = new FileOutputStream(entryFile)) {
	                	int bytesRead;
	                	// read returns -1 at the end of the current entry, not of the archive, so
	                	// each file gets only its own bytes.
	                	while ((bytesRead = zipIn.read(buffer)) != -1) {
	                		entryOut.write(buffer, 0, bytesRead);
	                	}
	                }
	                zipIn.closeEntry();
                }
            }

			zipIn.close();

			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * The input is opened first, so a missing fromFile returns false before toFile is created or
	 * truncated.
	 */
	public static boolean copyFile(File fromFile, File toFile) {
		boolean result = false;
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int numBytes;

		try (InputStream in = new FileInputStream(fromFile);
				OutputStream out = new FileOutputStream(toFile)) {

			while ((numBytes = in.read(buffer)) > 0) {
				out.write(buffer, 0, numBytes);
			}

			in.close();
			out.close();

			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
