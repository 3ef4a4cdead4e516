package de.quanolin.android.picturecalendarlib.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDecompress {

	private static final String TAG = "ZipDecompress";

	/** Told how far the unpacking is, in percent. */
	public interface ProgressCallbacks {
		void onUnzipProgressUpdate(int progress);

		void onUnzipProgressIncrement(int increment);
	}

	private final String zipFile;
	private final String location;
	private final String absoluteLocation;
	private final ProgressCallbacks callbacks;

	/** @param absoluteLocation the same folder as absolute path: no entry may land outside it */
	public ZipDecompress(String zipFile, String location, String absoluteLocation, ProgressCallbacks callbacks) {
		this.zipFile = zipFile;
		this.location = location;
		this.absoluteLocation = absoluteLocation;
		this.callbacks = callbacks;
	}

	/**
	 * Returns the files written, or null on any I/O error. Files already written stay on disk.
	 */
	public ArrayList<File> unzip() {
		ArrayList<File> files = new ArrayList<File>();
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			// A canonical path with a trailing separator, so a sibling such as "calendar2" doesn't
			// pass the prefix test for "calendar".
			String folder = new File(absoluteLocation).getCanonicalPath() + File.separator;
			int total = zip.size();
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(location, entry.getName());
				count++;
				// Entries that resolve outside the folder, such as "../x", are skipped but still
				// count toward progress.
				if (!target.getCanonicalPath().startsWith(folder)) {
					Log.w(TAG, "Entry outside the destination folder refused: " + entry.getName());
				} else if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parents are created because a file entry can come before its directory
					// entry, or without one.
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
						in.close();
					}
					files.add(target);
				}
				if (callbacks != null) {
					// An empty zip never enters the loop, so total is never zero here.
					callbacks.onUnzipProgressUpdate((count * 100) / total);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error unpacking calendar package: " + e.getMessage());
			files = null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Log.w(TAG, "Error closing calendar package: " + e.getMessage());
				}
			}
		}
		return files;
	}
}
