/*
 * Retained, headless fragment that copies an attachment from a content Uri into a cache directory
 * on a background AsyncTask. It reports start, progress, result and cancellation to the hosting
 * activity through AttachmentDownloadCallbacks. onStart launches the task once, and the
 * downloading flag plus setRetainInstance keep it from restarting when the activity is recreated.
 * onDetach clears the callbacks so nothing is sent to a detached activity. cancel, which also runs
 * from onDestroy, asks the task to stop, and the copy loop then deletes the partial file.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.callbacks.Callbacks;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class AttachmentDownloadFragment
 */
public class AttachmentDownloadFragment extends Fragment implements PictureCalendarActivity.Cancelable {
  /**
   * String used for logging
   */
  public static final String TAG = AttachmentDownloadFragment.class.getSimpleName();
  File cacheDir;
  String zipName;
  PowerManager powerManager;
  Activity activity;
  public Uri attachmentUri;
  private PictureCalendarActivity mainActivity;
  private boolean downloading;
  private DownloadTask downloadTask;
  private Callbacks.AttachmentDownloadCallbacks callbacks;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The activity must also be a PictureCalendarActivity, since the content resolver and
    // application context come from mainActivity; another type fails at the cast below.
    if (!(activity instanceof Callbacks.AttachmentDownloadCallbacks)) {
      throw new IllegalStateException("Activity must implement the AttachmentDownloadTaskCallbacks interface.");
    }
    this.activity = activity;
    this.mainActivity = (PictureCalendarActivity) activity;
    callbacks = (Callbacks.AttachmentDownloadCallbacks) activity;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Guards against launching a second copy each time the fragment restarts; cacheDir and
    // attachmentUri must be set by now, normally from the arguments.
    if (!downloading) {
      downloadTask = new DownloadTask();
      downloadTask.execute(Uri.fromFile(cacheDir), attachmentUri);
      downloading = true;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = null;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    cancel();
  }

  /**
   * @see PictureCalendarActivity.Cancelable#cancel()
   */
  @Override
  public void cancel() {
    if (downloading) {
      // Passing false does not interrupt the thread; the read loop polls isCancelled between
      // 4096-byte chunks, and onCancelled runs instead of onPostExecute.
      downloadTask.cancel(false);
      downloadTask = null;
      downloading = false;
    }
  }

  public boolean isRunning() {
    return downloading;
  }

  /**
   * Compares canonical paths with a trailing separator. For example, dir /data/cache with name
   * ../x resolves to /data/x and fails, and /data/cache2/x also fails because the prefix tested is
   * /data/cache/ rather than /data/cache. A resolution error counts as outside.
   */
  private static boolean isInsideDirectory(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Class DownloadTask copying the attachment into the cache directory.
   */
  @SuppressLint("Wakelock")
  private class DownloadTask extends AsyncTask<Uri, Integer, File> {
    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected File doInBackground(Uri... params) {
      return downloadAttachment(params);
    }

    @Override
    protected void onPostExecute(File file) {
      // Runs on the main thread after doInBackground returns, with null for a failed or rejected
      // copy.
      notifyFinished(file);
    }

    @Override
    protected void onProgressUpdate(Integer[] progress) {
      reportProgress(progress);
    }

    @Override
    protected void onPreExecute() {
      downloading = true;
      if (callbacks != null) {
        callbacks.onDownloadStarted(attachmentUri);
      }
    }

    /**
     * Download the attachment.
     *
     * @param params the cache directory and the attachment uri
     * @return the downloaded file or null
     */
    @SuppressWarnings("ConstantConditions")
    protected File downloadAttachment(Uri... params) {
      Uri cacheDir = params[0];
      Uri attachmentUri = params[1];
      // The file name comes from the attachment's metadata, so it is checked below before anything
      // is written.
      String attachmentName = PictureCalDateUtils.getAttachmentName(mainActivity.getApplicationContext(), attachmentUri);

      String cacheFile = cacheDir.getPath() + "/" + attachmentName;
      if (!isInsideDirectory(new File(cacheDir.getPath()), new File(cacheFile))) {
        Log.e(TAG, "Attachment name does not denote a file in the cache directory: " + attachmentName);
        return null;
      }

      // take CPU lock to prevent CPU from going off if the user presses the power button during download
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
      wakeLock.acquire();
      try {
        File dir = new File(cacheDir.getPath());
        // The result of mkdirs is ignored; a directory that cannot be written shows up as an
        // exception from FileOutputStream below.
        dir.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
          in = mainActivity.getContentResolver().openInputStream(attachmentUri);
          out = new FileOutputStream(cacheFile);

          byte[] buffer = new byte[4096];
          long total = 0;
          int count;
          while ((count = in.read(buffer)) != -1) {
            if (isCancelled()) {
              new File(cacheFile).delete();
              return null;
            }
            total += count;
            // Reports whole mebibytes copied with -1 as the max, e.g. 3,500,000 bytes so far gives
            // 3; progress is published per chunk, before that chunk is written.
            publishProgress((int) (total / 1048576), -1);
            out.write(buffer, 0, count);
          }
        }
        catch (Exception e) {
          Log.e(TAG, "Exception downloading attachment: " + e.getMessage());
          e.printStackTrace();
          return null;
        }
        finally {
          try {
            if (out != null) {
              out.close();
            }
            if (in != null) {
              in.close();
            }
          }
          catch (IOException e) {
            Log.w(TAG, "Exception closing streams: " + e.getMessage());
            // A failure while closing discards the result: cacheFile becomes null and null is
            // returned, even if all bytes were copied.
            cacheFile = null;
            e.printStackTrace();
          }
        }
      }
      finally {
        wakeLock.release();
      }
      downloading = false;
      return cacheFile != null ? new File(cacheFile) : null;
    }

    protected void reportProgress(Integer[] progress) {
      if (callbacks != null) {
        callbacks.onDownloadProgress(progress[0], progress[1]);
      }
    }

    @Override
    protected void onCancelled() {
      if (callbacks != null) {
        callbacks.onDownloadCancelled();
      }
      downloading = false;
    }

    /**
     * Notify the callbacks.
     */
    protected void notifyFinished(File result) {
      downloading = false;
      if (callbacks != null) {
        callbacks.onDownloadFinished(result);
      }
    }
  }
}
