/*
 * Groups the callback interfaces through which fragments, loaders and background tasks report to
 * their hosting activity: Drive sign-in and file selection, retained-fragment readiness, editing,
 * Drive and web downloads, attachment copying, package compression and archive extraction. Each
 * interface is only a contract, and fragments cast their activity to the interface they need.
 */
package de.quanolin.android.picturecalendar.callbacks;

import android.net.Uri;

import de.quanolin.android.picturecalendar.fragments.MonthConfigureFragment;
import de.quanolin.android.picturecalendar.fragments.MonthPaletteFragment;
import de.quanolin.android.picturecalendar.fragments.ParallaxCalendarLibraryFragment;

import java.io.File;

public class Callbacks {
  //interfaces
  public interface ListCallbacks {
    void onConnectionStateUpdated();
    void onLibraryFragmentReady(ParallaxCalendarLibraryFragment fragment);
    void onFileSelected(com.google.api.services.drive.model.File driveFile);
    void signIn();
  }

  /**
   * MonthPaletteFragment calls onFragmentReady from onActivityCreated, each time the retained
   * fragment is attached to a newly created activity.
   */
  public interface FragmentReadyListener {
    void onFragmentReady(MonthPaletteFragment fragment);
  }

  public interface SelectionCallbacks {
    void showCoachMarks();
    void onEditFragmentReady(MonthConfigureFragment fragment);
    void setFilePath(String filePath);
    void saveWidgetConfig(boolean restart);
  }

  public interface UploadCallbacks {
    void onDriveDownloadStarted(com.google.api.services.drive.model.File driveFile);
    void onDriveDownloadProgress(long numBytes, long fileSize);
    void onDriveDownloadFinished(File archiveFile);

    void onDriveDownloadCancelled();
  }

  public interface DialogCallbacks {
    /**
     * Delivers the calendar package and its thumbnail (both null if it could not be made) and what it is made for.
     */
    void onCompressFinished(String packagePath, String thumbnailPath, int action);

    /**
     * Tells the progress of the compression in percent.
     */
    void onCompressProgress(int progress);

    void onCompressStarted();

    void onCompressCancelled();
  }

  public interface DownloadCallbacks {
    void onFileSaved(File file);
    void onWebDownloadStarted(Uri downloadUri);
    void onBytesTransferred(long numBytes, long fileSize);
    void onDownloadAborted();
  }

  /**
   * AttachmentDownloadFragment requires this interface on its activity and calls it on the main
   * thread. Progress arrives as whole mebibytes copied with -1 as max, and onDownloadFinished gets
   * null when the copy failed.
   */
  public interface AttachmentDownloadCallbacks {
    void onDownloadStarted(Uri attachmentUri);
    void onDownloadProgress(int progress, int max);
    void onDownloadFinished(File file);
    void onDownloadCancelled();
  }

  public interface DriveSyncCallbacks {
    void onExtractFinished(String[] mainPicturesPaths, String[] mainPictureCaptions, boolean settingsImported, int picturesImported, int captionsImported);
    void onExtractStarted(File archiveFile);
    void onExtractProgress(int progress);
    void onExtractCancelled();
  }
}
