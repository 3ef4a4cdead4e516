// Replacement for AboutLibraries (com.tundem.aboutlibraries), which no registry serves: lists the libraries the
// intent names (Libs.BUNDLE_FIELDS and BUNDLE_LIBS, ids matched ignoring case) with the name, author, version and
// licence from the app's strings library_<id>_libraryName, _author, _libraryVersion and _licenseId (the name of a
// licence is license_<licenseId>_licenseName).
package com.tundem.aboutlibraries.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.tundem.aboutlibraries.Libs;

import java.util.ArrayList;
import java.util.List;

public class LibsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent.hasExtra(Libs.BUNDLE_THEME)) setTheme(intent.getIntExtra(Libs.BUNDLE_THEME, 0));
		super.onCreate(savedInstanceState);
		if (intent.hasExtra(Libs.BUNDLE_TITLE)) setTitle(intent.getStringExtra(Libs.BUNDLE_TITLE));
		List<String> ids = new ArrayList<>();
		if (intent.hasExtra(Libs.BUNDLE_FIELDS))
			for (String field : intent.getStringArrayExtra(Libs.BUNDLE_FIELDS))
				if (field.startsWith("define_")) addId(ids, field.substring("define_".length()));
		if (intent.hasExtra(Libs.BUNDLE_LIBS))
			for (String id : intent.getStringArrayExtra(Libs.BUNDLE_LIBS))
				addId(ids, id);
		List<String> entries = new ArrayList<>();
		for (String id : ids) {
			String name = libraryString(id, "libraryName");
			if (name == null) continue;
			StringBuilder entry = new StringBuilder(name);
			String version = libraryString(id, "libraryVersion"), author = libraryString(id, "author"), licence = libraryString(id, "licenseId");
			if (intent.getBooleanExtra(Libs.BUNDLE_VERSION, false) && version != null) entry.append(' ').append(version);
			if (author != null) entry.append('\n').append(author);
			if (intent.getBooleanExtra(Libs.BUNDLE_LICENSE, false) && licence != null) {
				int licenceName = getResources().getIdentifier("license_" + licence + "_licenseName", "string", getPackageName());
				entry.append('\n').append(licenceName != 0 ? getString(licenceName) : licence);
			}
			entries.add(entry.toString());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
	}

	private static void addId(List<String> ids, String id) {
		for (String known : ids)
			if (known.equalsIgnoreCase(id)) return;
		ids.add(id);
	}

	private String libraryString(String id, String property) {
		int res = getResources().getIdentifier("library_" + id + "_" + property, "string", getPackageName());
		return res == 0 ? null : getString(res);
	}
}
