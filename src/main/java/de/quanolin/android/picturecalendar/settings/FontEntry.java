package de.quanolin.android.picturecalendar.settings;

/**
 * An entry of a token list: its text, its name and the address it stands for.
 */
public class FontEntry {
	private final String text;
	private final String name;
	private final String address;

	public FontEntry(String text, String name, String address) {
		this.text = text;
		this.name = name;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		// Lists that show entries by toString show the name, not the text.
		return name;
	}
}
