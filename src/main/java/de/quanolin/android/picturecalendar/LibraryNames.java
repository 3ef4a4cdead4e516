package de.quanolin.android.picturecalendar;

/**
 * The libraries the app defines for its open-source licences screen (LibsActivity): each field is named
 * "define_" + the library's id, like the app's define_ strings; the library_&lt;id&gt;_* strings describe it.
 */
public final class LibraryNames {

	public static final class Strings {
		public static final String define_PostOffice = "PostOffice";
		public static final String define_roundedimageview = "roundedimageview";
		public static final String define_sliderPreference = "sliderPreference";
	}
}
