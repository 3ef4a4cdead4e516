// Replacement for aFileChooser (com.ipaulpro.afilechooser), which no registry serves: file paths of content URIs
// and the intent that picks content.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	public static boolean isLocal(String url) {
		return url != null && !url.startsWith("http://") && !url.startsWith("https://");
	}

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String[] document = DocumentsContract.getDocumentId(uri).split(":", 2);
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(document[0]))
				return Environment.getExternalStorageDirectory() + "/" + document[1];
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri table = "image".equals(document[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(document[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				return dataColumn(context, table, "_id=?", new String[] { document[1] });
			}
			// Documents from other providers, the downloads provider among them, give null here,
			// where aFileChooser resolves downloads to a file path.
			return null;
		}
		return dataColumn(context, uri, null, null);
	}

	private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static Intent createGetContentIntent(String mimeType) {
		return new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType == null ? "*/*" : mimeType).addCategory(Intent.CATEGORY_OPENABLE);
	}
}
