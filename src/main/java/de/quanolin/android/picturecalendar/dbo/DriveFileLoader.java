package de.quanolin.android.picturecalendar.dbo;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.a.a.b.a.a.b.a.d;
import com.google.a.a.c.r;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.settings.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class DriveFileLoader
 */
public class DriveFileLoader extends AsyncTaskLoader {
  private static final String TAG = "DriveLoader";
  com.google.a.b.a.a_2 driveService;
  String folderId = "root";

  List<com.google.a.b.a.a.a_2> files = null;

  private r credential;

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
  public DriveFileLoader(Context context, r credential, String folderId) {
    super(context);
    this.credential = credential;
    this.appName = context.getString(R.string.drive_app_name);
    if (folderId != null && folderId.length() > 0) {
      this.folderId = folderId;
    }
  }

  public List<com.google.a.b.a.a.a_2> loadFiles() {
    List<com.google.a.b.a.a.a_2> items = new ArrayList<>();

    if (credential != null) {
      // set up the Drive service
      driveService = new com.google.a.b.a.a_2.a_3(com.google.a.a.a.a.a.a_2.a(), new com.google.a.a.d.a.a_2(), credential).i(appName).a();
      com.google.a.b.a.a_2.b.c request = null;
      try {
        request = driveService.j().a();
        request.a("(('" + folderId + "' in parents or sharedWithMe) and (title contains '.piccal' or mimeType='application/piccal' or mimeType = 'application/vnd.google-apps.folder') and trashed=false)");
      } catch (IOException e) {
        if (e.getMessage() != null) {
          Log.e(TAG, e.getMessage());
        }
        return null;
      }

      do {
        try {
          // first get the current folder and mark it as "..". This is required for navigating 'up'.
          com.google.a.b.a.a.a_2 currentFolder = driveService.j().a(folderId).g();
          currentFolder.a("..", "..");
          items = new ArrayList<>();
          items.add(currentFolder);
          com.google.a.b.a.a.b fileList = request.g();
          ArrayList<FileItem> sorted = new ArrayList<>();
          // need to filter folders and configuration files for our app!
          for (com.google.a.b.a.a.a_2 file : fileList.a()) {
            if (file.g().equalsIgnoreCase("application/vnd.google-apps.folder") || file.b() != null) {
              sorted.add(new FileItem(file));
            }
          }
          Collections.sort(sorted);

          for (FileItem item : sorted) {
            items.add(item.getFile());
          }
          request.b(fileList.b());
        } catch (d e) {
          Log.e(TAG, "UserRecoverableAuthIOException! Should not happen at this stage. " + e.getMessage());
          request.b(null);
          return null;
        } catch (IOException e) {
          if (e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
          }
          request.b(null);
          return null;
        } catch (IllegalArgumentException e) {
          if (e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
          }
          request.b(null);
          return null;
        }
      } while (request.j() != null && request.j().length() > 0);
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
