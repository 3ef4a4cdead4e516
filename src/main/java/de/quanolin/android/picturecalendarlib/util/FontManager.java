/*
 * Finds TrueType and OpenType files in a fixed set of system folders and maps each file's absolute
 * path to the full font name read from its name table. enumerateFonts walks the folders and skips
 * any that are missing or unreadable, and getFontName does the binary parsing. A file whose name
 * can't be read returns null and is left out of the map.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public final class FontManager {

	private static final String TAG = "FontManager";

	private static final String[] FONT_DIRS = { "/system/fonts", "/system/font", "/data/fonts" };

	private FontManager() {
	}

	public static HashMap<String, String> enumerateFonts() {
		HashMap<String, String> fonts = new HashMap<String, String>();
		for (String dir : FONT_DIRS) {
			File[] files = new File(dir).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String lower = file.getName().toLowerCase();
				if (!lower.endsWith(".ttf") && !lower.endsWith(".otf")) {
					continue;
				}
				String name = getFontName(file);
				if (name != null) {
					// Keys are paths, so two files with the same font name both stay in the map.
					fonts.put(file.getAbsolutePath(), name);
				}
			}
		}
		return fonts;
	}

	/** @return the full name (name id 4) from the font's name table, or null */
	private static String getFontName(File file) {
		RandomAccessFile font = null;
		try {
			font = new RandomAccessFile(file, "r");
			// The font header stores the table count at byte 4, and 16-byte table records start at
			// byte 12: a tag, a checksum, an offset and a length.
			font.seek(4);
			int numTables = font.readUnsignedShort();
			for (int t = 0; t < numTables; t++) {
				font.seek(12 + t * 16);
				if (font.readInt() != 0x6E616D65) { // "name"
					continue;
				}
				// Skips the checksum, then reads the offset as an unsigned 32-bit value.
				font.skipBytes(4);
				long table = font.readInt() & 0xFFFFFFFFL;
				// The name table begins with a format, a record count and the offset of its string
				// storage, followed by 12-byte records from byte 6.
				font.seek(table + 2);
				int count = font.readUnsignedShort();
				long strings = table + font.readUnsignedShort();
				for (int r = 0; r < count; r++) {
					font.seek(table + 6 + r * 12);
					int platform = font.readUnsignedShort();
					// Skips the encoding and language ids to reach the name id, the length and the
					// offset.
					font.skipBytes(4);
					int nameId = font.readUnsignedShort();
					int length = font.readUnsignedShort();
					int offset = font.readUnsignedShort();
					// The first full-name record for the Macintosh (1) or Windows (3) platform
					// wins. Windows strings are UTF-16BE, and Macintosh strings are read as
					// Latin-1.
					if (nameId == 4 && (platform == 1 || platform == 3)) {
						byte[] bytes = new byte[length];
						font.seek(strings + offset);
						font.readFully(bytes);
						return new String(bytes, platform == 3 ? "UTF-16BE" : "ISO-8859-1");
					}
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Font name unreadable: " + file + " " + e.getMessage());
		} finally {
			if (font != null) {
				try {
					font.close();
				} catch (IOException e) {
					Log.w(TAG, "Error closing font file: " + e.getMessage());
				}
			}
		}
		return null;
	}
}
