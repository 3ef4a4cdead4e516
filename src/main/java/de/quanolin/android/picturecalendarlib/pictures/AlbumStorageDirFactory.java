/*
 * Base type for strategies that map an album name to a picture directory.
 */
package de.quanolin.android.picturecalendarlib.pictures;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
