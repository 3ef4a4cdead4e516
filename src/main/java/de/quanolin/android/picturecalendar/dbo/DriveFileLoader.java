/*
 * Lists one Google Drive folder in the background for the library screen. loadInBackground builds
 * a Drive client from the stored credential and queries the folder's children, plus items shared
 * with the user, that look like calendar packages or folders. The first entry is the listed folder
 * itself, tagged with a ".." key so the caller can offer navigation up. The remaining entries
 * follow page by page, each page sorted. Any API failure yields null, and a missing credential
 * yields an empty list.
 */
package de.quanolin.android.picturecalendar.dbo;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequestInitializer;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.settings.FileItem;
import de.quanolin.android.picturecalendar.util.local.DriveHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class DriveFileLoader
 */
public class DriveFileLoader extends AsyncTaskLoader {
  private static final String TAG = "DriveLoader";
  com.google.api.services.drive.Drive driveService;
  /**
   * Drive's alias for the user's top folder; it is kept when the constructor gets a null or empty
   * id.
   */
  String folderId = "root";

  /**
   * Cached result handed out by onStartLoading; a reload is forced while it is null.
   */
  List<com.google.api.services.drive.model.File> files = null;

  private HttpRequestInitializer credential;

  private String appName;

  /**
   * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
   */
  @Override
  public Object loadInBackground() {
    return loadFiles();
  }

  /**
   * CTOR
   *
   * @param context is the application context to use.
   * @param credential is the credential to be used for authenrications
   * @param folderId is the id of the folder to list, "root" is used if it is empty.
   */
  public DriveFileLoader(Context context, HttpRequestInitializer credential, String folderId) {
    super(context);
    this.credential = credential;
    this.appName = context.getString(R.string.drive_app_name);
    if (folderId != null && folderId.length() > 0) {
      this.folderId = folderId;
    }
  }

  public List<com.google.api.services.drive.model.File> loadFiles() {
    List<com.google.api.services.drive.model.File> items = new ArrayList<>();

    // Without a credential no request is made and an empty list is returned, whereas a successful
    // listing holds at least the current folder.
    if (credential != null) {
      // set up the Drive service
      driveService = new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential).setApplicationName(appName).setRootUrl(DriveHelper.getRootUrl(getContext())).build();
      com.google.api.services.drive.Drive.Files.List request = null;
      try {
        request = driveService.files().list();
        request.setQ("(('" + folderId + "' in parents or sharedWithMe) and (title contains '.piccal' or mimeType='application/piccal' or mimeType = 'application/vnd.google-apps.folder') and trashed=false)");
      } catch (IOException e) {
        if (e.getMessage() != null) {
          Log.e(TAG, e.getMessage());
        }
        return null;
      }

      // Fetches one result page per pass. The folder itself is fetched on each pass but added only
      // while the list is still empty, that is, on the first page. The loop ends when Drive
      // returns no next-page token or an empty one.
      do {
        try {
          // first get the current folder and mark it as "..". This is required for navigating 'up'.
          com.google.api.services.drive.model.File currentFolder = driveService.files().get(folderId).execute();
          currentFolder.set("..", "..");
          if (items.isEmpty()) items.add(currentFolder);
          com.google.api.services.drive.model.FileList fileList = request.execute();
          ArrayList<FileItem> sorted = new ArrayList<>();
          // need to filter folders and configuration files for our app!
          for (com.google.api.services.drive.model.File file : fileList.getItems()) {
            // Keeps folders and entries that report a file size. Sorting happens per page, so with
            // two pages the list is page one sorted, then page two sorted, not one merged order.
            if (file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder") || file.getFileSize() != null) {
              sorted.add(new FileItem(file));
            }
          }
          Collections.sort(sorted);

          for (FileItem item : sorted) {
            items.add(item.getFile());
          }
          request.setPageToken(fileList.getNextPageToken());
        } catch (UserRecoverableAuthIOException e) {
          Log.e(TAG, "UserRecoverableAuthIOException! Should not happen at this stage. " + e.getMessage());
          request.setPageToken(null);
          return null;
        } catch (IOException e) {
          if (e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
          }
          request.setPageToken(null);
          return null;
        } catch (IllegalArgumentException e) {
          if (e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
          }
          request.setPageToken(null);
          return null;
        }
      } while (request.getPageToken() != null && request.getPageToken().length() > 0);
    }
    return items;
  }

  /**
   *
   * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
   */
  @Override
  protected void onStartLoading() {
    if (files != null) {
      deliverResult(files);
    }
    if (takeContentChanged() || files == null) {
      forceLoad();
    }
  }
}
