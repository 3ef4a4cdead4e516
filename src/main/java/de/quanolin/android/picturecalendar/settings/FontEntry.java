package de.quanolin.android.picturecalendar.settings;

/**
 * An entry of a token list: its text, its name and the path (an address) it stands for.
 */
public class FontEntry {
	private final String text;
	private final String name;
	private final String path;

	public FontEntry(String text, String name, String path) {
		this.text = text;
		this.name = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return name;
	}
}
