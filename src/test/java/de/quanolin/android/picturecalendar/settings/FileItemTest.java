/*
 * Checks the natural ordering of FileItem, the one Collections.sort uses. Drive folders, which
 * have the Google Apps folder MIME type, come ahead of other files, and each group is in title
 * order.
 */
package de.quanolin.android.picturecalendar.settings;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import com.google.api.services.drive.model.File;

public class FileItemTest {

	/**
	 * Builds a FileItem around a Drive File that has only its title and MIME type set, which is
	 * all the ordering reads here.
	 */
	private FileItem item(String title, String mimeType) {
		return new FileItem(new File().setTitle(title).setMimeType(mimeType));
	}

	@Test
	public void foldersComeFirstThenAllByTitle() {
		ArrayList<FileItem> sorted = new ArrayList<FileItem>();
		sorted.add(item("zoo.piccal", "application/piccal"));
		sorted.add(item("Winter", "application/vnd.google-apps.folder"));
		sorted.add(item("alps.piccal", "application/piccal"));
		sorted.add(item("Autumn", "application/vnd.google-apps.folder"));

		// as DriveFileLoader sorts a Drive folder's list
		Collections.sort(sorted);

		StringBuilder titles = new StringBuilder();
		for (FileItem item : sorted) {
			titles.append(item.getFile().getTitle()).append(' ');
		}
		// The files and folders were added interleaved. Both folders still come before both files,
		// each pair is in title order, and the trailing space comes from the append loop.
		assertEquals("Autumn Winter alps.piccal zoo.piccal ", titles.toString());
	}
}
