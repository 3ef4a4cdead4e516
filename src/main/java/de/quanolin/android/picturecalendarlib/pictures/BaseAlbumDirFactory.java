package de.quanolin.android.picturecalendarlib.pictures;

import android.os.Environment;

import java.io.File;

/**
 * The album folder under the camera's folder, before Android 2.2.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
