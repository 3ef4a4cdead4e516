// Replacement for AboutLibraries (com.tundem.aboutlibraries), which no registry serves: the names of the intent
// extras of LibsActivity, and the names of the fields that define libraries.
package com.tundem.aboutlibraries;

import java.lang.reflect.Field;

public class Libs {
	/** String[]: field names; each "define_<id>" names a library with id. */
	public static final String BUNDLE_FIELDS = "ABOUT_LIBRARIES_FIELDS";
	/** String[]: more library ids. */
	public static final String BUNDLE_LIBS = "ABOUT_LIBRARIES_LIBS";
	public static final String BUNDLE_VERSION = "ABOUT_LIBRARIES_VERSION";
	public static final String BUNDLE_LICENSE = "ABOUT_LIBRARIES_LICENSE";
	public static final String BUNDLE_TITLE = "ABOUT_LIBRARIES_TITLE";
	public static final String BUNDLE_THEME = "ABOUT_LIBRARIES_THEME";

	public static String[] toStringArray(Field[] fields) {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			names[i] = fields[i].getName();
		return names;
	}
}
