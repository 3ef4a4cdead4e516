/*
 * Downloads one file over HTTP into a cache directory on a background AsyncTask, and reports
 * start, byte progress, abort and result to the host activity through its download callbacks. The
 * fragment is retained and starts the task from onStart. The downloading flag is shared by the
 * lifecycle methods, cancel and the task, and it keeps a restart from launching a second download.
 * powerManager, cacheDir and downloadUri must be set before onStart. Detaching clears the
 * callbacks so later task events are dropped, and onDestroy cancels a running download.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProgressFragment extends Fragment implements PictureCalendarActivity.Cancelable {
    public static final String TAG = ProgressFragment.class
            .getSimpleName();
    /**
     * Passed to the task as its second parameter and also reported to the host in
     * onWebDownloadStarted.
     */
    public Uri downloadUri;
    /**
     * Used to create the partial wake lock in doInBackground; it stays null here and must be
     * assigned before onStart, as WebImportFragment does in onCreate.
     */
    PowerManager powerManager;
    File cacheDir;
    String zipName;
    Activity activity;
    private DownloadTask downloadTask;
    /**
     * True from task start until the download completes, fails or is cancelled; guards onStart
     * against starting a second task and cancel against a null task.
     */
    private boolean downloading;
    private Callbacks.DownloadCallbacks callbacks;
    private PictureCalendarActivity hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping this instance across activity recreation also keeps the task and the flag, so
        // onStart after a rotation sees downloading true and does not download again.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the callbacks interface; the cast below further requires it to
        // be a PictureCalendarActivity, or a ClassCastException is thrown.
        if (!(activity instanceof Callbacks.DownloadCallbacks)) {
            throw new IllegalStateException("Activity must implement the AttachmentDownloadTaskCallbacks interface.");
        }

        this.activity = activity;
        hostActivity = (PictureCalendarActivity) activity;

        callbacks = (Callbacks.DownloadCallbacks) activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the fragment becomes visible, so without this check each return
        // to the foreground would start a new download.
        if (!downloading) {
            downloadTask = new DownloadTask();
            // Parameter order matters: doInBackground reads params[0] as the cache directory and
            // params[1] as the download URI.
            downloadTask.execute(Uri.fromFile(cacheDir), downloadUri);
            downloading = true;
        }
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

        // Because the instance is retained, onDestroy is not called for configuration changes, so
        // this stops the download only when the fragment is really going away.
        cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No UI of its own; subclasses that call super get a null root view.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clears the callbacks so the detached activity is no longer notified of download events.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void cancel() {
        if (downloading) {
            // Passing false does not interrupt the thread; the read loop sees isCancelled at its
            // next chunk and deletes the partial file, and AsyncTask then calls onCancelled
            // instead of onPostExecute, which sends onDownloadAborted.
            downloadTask.cancel(false);
            downloadTask = null;
            downloading = false;
        }
    }

    public boolean isRunning() {
        return downloading;
    }


    /**
     * An {@link AsyncTask} that handles downloading the file in the background.
     */
    @SuppressLint("Wakelock")
    private class DownloadTask extends AsyncTask<Uri, Long, File> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so isRunning is already true when
            // the host gets onWebDownloadStarted.
            downloading = true;
            if (callbacks != null) {
                callbacks.onWebDownloadStarted(downloadUri);
            }
        }

        @Override
        protected File doInBackground(Uri... params) {
            Uri cacheDirUri = params[0];
            Uri downloadUri = params[1];

            // A null URI ends the task with a null result, which reaches the host as
            // onFileSaved(null).
            if (downloadUri == null) {
                Log.e(TAG, "doInBackground: downloadUri null, cancelling download!");
                return null;
            }

            String zipFileName = downloadUri.getLastPathSegment();
            // The file keeps the URI's last path segment: a URI ending in /files/cal.zip is saved
            // as <cacheDir>/cal.zip.
            String zipPath = cacheDirUri.getPath() + "/" + zipFileName;
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // Released in the outer finally, so it is freed on every exit, including the early
            // returns for a bad response or a cancel.
            wakeLock.acquire();

            File zipFile = null;

            try {
                // make sure directories exist
                new File(cacheDirUri.getPath()).mkdirs();
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(downloadUri.toString());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Any non-200 response yields a null result with no file written; the
                        // inner finally still disconnects.
                        return null;
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(zipPath);

                    // read may return fewer than 4096 bytes, so only count bytes are written and
                    // added to total.
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            new File(zipPath).delete();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        publishProgress(total, (long) fileLength);
                        output.write(data, 0, count);
                    }
                    // Reached only when read returns -1, i.e. the whole body has been copied.
                    zipFile = new File(zipPath);
                    downloading = false;
                } catch (Exception e) {
                    Log.e(TAG, "Exception downloading file: " + e.getMessage());
                    e.printStackTrace();
                    // Any failure during connect, read or write yields a null result.
                    zipFile = null;
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Exception closing streams: " + e.getMessage());
                        e.printStackTrace();
                        // A failure while closing also discards the result, even after the full
                        // body was read.
                        zipFile = null;
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } finally {
                wakeLock.release();
            }
            return zipFile;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if (callbacks != null) {
                callbacks.onBytesTransferred(progress[0], progress[1]);
            }
        }

        @Override
        protected void onCancelled() {
            // make sure the fragment is still attached
            if (callbacks != null) {
                callbacks.onDownloadAborted();
            }

            downloading = false;
        }

        @Override
        protected void onPostExecute(File result) {
            // A null result means the download failed, so the host must handle onFileSaved(null).
            downloading = false;
            // make sure the fragment is still attached
            if (callbacks != null) {
                callbacks.onFileSaved(result);
            }
        }
    }
}
