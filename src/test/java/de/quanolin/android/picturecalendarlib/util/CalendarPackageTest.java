package de.quanolin.android.picturecalendarlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quanolin.android.picturecalendarlib.WidgetState;

@RunWith(RobolectricTestRunner.class)
public class CalendarPackageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArrayList<Integer> progress = new ArrayList<Integer>();

	private ZipCompress zipper;

	private final ZipCompress.ProgressCallbacks zipProgress = new ZipCompress.ProgressCallbacks() {
		@Override
		public void onZipProgressUpdate(int value) {
			progress.add(value);
		}

		@Override
		public void onZipProgressIncrement(int offset) {
			progress.add(offset);
		}
	};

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

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aPackageUnzipsBackToItsMonthsCaptionsAndSettings() throws Exception {
		File pictures = tmp.newFolder("pictures");
		File cache = tmp.newFolder("cache");
		WidgetState state = new WidgetState();
		state.getMainPicturesPaths()[0] = write(pictures, "IMG_1.jpg", "january").getAbsolutePath();
		state.getMainPicturesPaths()[7] = write(pictures, "IMG_2.jpg", "august").getAbsolutePath();
		state.getMainPicturesPaths()[11] = write(pictures, "IMG_1_copy.jpg", "december").getAbsolutePath();
		state.getMainPicturesPaths()[3] = null;
		state.getMainPictureCaptions()[7] = "Summer & sea";

		// as CalendarExportFragment packs the originals
		String[] zipPaths = new String[14];
		System.arraycopy(state.getMainPicturesPaths(), 0, zipPaths, 0, 12);
		zipPaths[12] = write(cache, "settings_123.json", "{\"pref_enable_frame\":true}").getAbsolutePath();
		zipPaths[13] = write(cache, "captions_456.json", state.getJSONCaptions().toString()).getAbsolutePath();
		String zipPath = new ZipCompress(cache.getAbsolutePath(), zipPaths, "My calendar", null, true, zipProgress).zip();
		assertEquals(new File(cache, "My calendar.piccal").getAbsolutePath(), zipPath);
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

		// as ExtractCalendarFragment unpacks and reads it back
		progress.clear();
		String folder = tmp.getRoot() + "/Picture_Calendar_Imports/My calendar.piccal/";
		ArrayList<File> files = new ZipDecompress(zipPath, folder, folder, unzipProgress).unzip();
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		String[] months = new String[12];
		String[] captions = new String[12];
		String settings = null;
		for (File file : files) {
			assertTrue(file.getAbsolutePath().startsWith(folder));
			if (file.getName().contains("captions_")) {
				JSONObject json = new JSONObject(read(file));
				for (int i = 1; i <= 12; i++) {
					captions[i - 1] = URLDecoder.decode(json.getString("CAPTION" + i), "UTF-8");
				}
			} else if (file.getName().contains("settings_")) {
				settings = read(file);
			} else {
				months[Integer.parseInt(file.getName().split("_")[0])] = read(file);
			}
		}
		assertArrayEquals(new String[] { "january", null, null, null, null, null, null, "august", null, null, null, "december" }, months);
		assertArrayEquals(state.getMainPictureCaptions(), captions);
		assertEquals("{\"pref_enable_frame\":true}", settings);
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

		assertNull(zipper.zip());
		assertFalse(new File(cache, "a.piccal").exists());
	}

	@Test
	public void anEntryThatWouldLandOutsideTheFolderIsRefused() throws Exception {
		File zip = tmp.newFile("evil.piccal");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "../../escaped_1.jpg", "0_fine.jpg" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(1);
			out.closeEntry();
		}
		out.close();
		String folder = tmp.getRoot() + "/imports/evil/";

		ArrayList<File> files = new ZipDecompress(zip.getAbsolutePath(), folder, folder, unzipProgress).unzip();

		assertEquals(1, files.size());
		assertEquals("0_fine.jpg", files.get(0).getName());
		assertFalse(new File(tmp.getRoot(), "escaped_1.jpg").exists());
	}
}
