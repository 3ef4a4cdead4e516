/*
 * Exercises the .piccal package helpers under Robolectric: ZipCompress cancelled while it runs,
 * ZipDecompress given an archive whose entry points outside its folder, and
 * PictureUtils.getCollage given no pictures. The unzip callbacks only record their values in
 * progress. The zipper field lets the anonymous zip callbacks reach the ZipCompress that calls
 * them.
 */
package de.quanolin.android.picturecalendarlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarPackageTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the tests share no
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArrayList<Integer> progress = new ArrayList<Integer>();

	/**
	 * This is a field rather than a local because the callbacks passed to the constructor must
	 * refer to the object being built. It is assigned before zip() runs, so the callbacks see it.
	 */
	private ZipCompress zipper;

	private final ZipDecompress.ProgressCallbacks unzipProgress = new ZipDecompress.ProgressCallbacks() {
		@Override
		public void onUnzipProgressUpdate(int value) {
			progress.add(value);
		}

		@Override
		public void onUnzipProgressIncrement(int increment) {
			progress.add(increment);
		}
	};

	private File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void aCancelledPackageIsDeleted() throws Exception {
		File cache = tmp.newFolder("cache");
		String[] zipPaths = new String[14];
		zipPaths[0] = write(cache, "0_a_piccal.jpg", "a").getAbsolutePath();
		zipPaths[1] = write(cache, "1_a_piccal.jpg", "b").getAbsolutePath();
		// as CalendarExportFragment does once its task is cancelled
		zipper = new ZipCompress(cache.getAbsolutePath(), zipPaths, "a", null, false, new ZipCompress.ProgressCallbacks() {
			@Override
			public void onZipProgressUpdate(int value) {
				zipper.cancel();
			}

			@Override
			public void onZipProgressIncrement(int offset) {
				zipper.cancel();
			}
		});

		// A cancelled zip returns null, and the a.piccal it was writing in the folder it was given
		// is gone.
		assertNull(zipper.zip());
		assertFalse(new File(cache, "a.piccal").exists());
	}

	@Test
	public void anEntryThatWouldLandOutsideTheFolderIsRefused() throws Exception {
		File zip = tmp.newFile("evil.piccal");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The first entry climbs two levels above imports/evil/, which lands at the temporary
		// root; each entry holds one byte.
		for (String name : new String[] { "../../escaped_1.jpg", "0_fine.jpg" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(1);
			out.closeEntry();
		}
		out.close();
		String folder = tmp.getRoot() + "/imports/evil/";

		ArrayList<File> files = new ZipDecompress(zip.getAbsolutePath(), folder, folder, unzipProgress).unzip();

		// Only the escaping entry is refused; unzip carries on and still extracts the later,
		// legitimate entry.
		assertEquals(1, files.size());
		assertEquals("0_fine.jpg", files.get(0).getName());
		// This is where ../../escaped_1.jpg would resolve if it had been written.
		assertFalse(new File(tmp.getRoot(), "escaped_1.jpg").exists());
	}

	@Test
	public void aCollageOfNoPicturesIsNone() {
		// An empty picture list gives null rather than an empty image.
		assertNull(PictureUtils.getCollage(RuntimeEnvironment.getApplication(), new String[0], 4));
	}
}
