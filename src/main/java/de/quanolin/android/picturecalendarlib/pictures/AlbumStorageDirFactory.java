package de.quanolin.android.picturecalendarlib.pictures;

import java.io.File;

/**
 * Finds the folder for the pictures the camera takes.
 */
public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
