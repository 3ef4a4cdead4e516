package de.quanolin.android.picturecalendarlib.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a calendar's files into one flat zip, with entries named by file name only. Can be
 * cancelled from another thread.
 */
public class ZipCompress {

	private static final String TAG = "ZipCompress";

	/** Told how far the packing is, in percent. */
	public interface ProgressCallbacks {
		void onZipProgressUpdate(int progress);

		void onZipProgressIncrement(int offset);
	}

	private final String outputDir;
	private final String[] files;
	private final String zipName;
	private final String extension;
	private final boolean zipOriginalToo;
	private final ProgressCallbacks callbacks;
	/**
	 * volatile so that a cancel from another thread is seen by the loops in zip().
	 */
	private volatile boolean cancelled = false;

	/**
	 * @param files the twelve month pictures (null or empty for none), then the settings and captions files
	 * @param extension the package's extension, null for ".piccal"
	 * @param zipOriginalToo true if the pictures are the originals: their entries then get the month's
	 *        index as prefix ("&lt;month&gt;_"), which the import reads back
	 */
	public ZipCompress(String outputDir, String[] files, String zipName, String extension, boolean zipOriginalToo, ProgressCallbacks callbacks) {
		this.outputDir = outputDir;
		this.files = files;
		this.zipName = zipName;
		this.extension = extension == null ? ".piccal" : extension;
		this.zipOriginalToo = zipOriginalToo;
		this.callbacks = callbacks;
	}

	public void cancel() {
		cancelled = true;
	}

	public String zip() {
		File zipFile = new File(outputDir, zipName + extension);
		ZipOutputStream out = null;
		boolean done = false;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buffer = new byte[8192];
			for (int i = 0; i < files.length && !cancelled; i++) {
				// Null, empty or missing paths are skipped but still count toward progress.
				if (files[i] != null && files[i].length() > 0 && new File(files[i]).isFile()) {
					File file = new File(files[i]);
					// Only the first twelve slots, the months, get the index prefix. For example,
					// slot 3 with april.jpg gives 3_april.jpg.
					String entryName = (zipOriginalToo && i < 12) ? i + "_" + file.getName() : file.getName();
					// Two files with the same entry name make this throw, and the whole package
					// then fails.
					out.putNextEntry(new ZipEntry(entryName));
					InputStream in = new FileInputStream(file);
					try {
						int read;
						while ((read = in.read(buffer)) > 0 && !cancelled) {
							out.write(buffer, 0, read);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
				if (callbacks != null) {
					// Progress counts array slots. For example, slot 3 of 14 gives 4*100/14 = 28
					// percent.
					callbacks.onZipProgressUpdate(((i + 1) * 100) / files.length);
				}
			}
			// A cancel, even in the middle of a file, makes the result count as failed.
			done = !cancelled;
		} catch (IOException e) {
			Log.e(TAG, "Error writing calendar package: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, "Error closing calendar package: " + e.getMessage());
					// A failed close can leave the archive incomplete, so it counts as a failure.
					done = false;
				}
			}
		}
		// On failure or cancel, the partial package is deleted and null is returned.
		if (!done) {
			zipFile.delete();
			return null;
		}
		return zipFile.getAbsolutePath();
	}
}
