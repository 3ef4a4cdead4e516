/*
 * Downloads one Drive file into a local cache directory on a background AsyncTask. It reports
 * start, progress, cancellation and the result to the host activity through UploadCallbacks. The
 * fragment is retained and has no view. onStart launches the task when no download is running, and
 * onDestroy cancels it. setDriveFile must be called before the first onStart, because the task is
 * executed with the driveFile field. The host must be a PictureCalendarActivity implementing
 * UploadCallbacks, whose connection fragment stores the auth token.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.UploadCallbacks;
import de.quanolin.android.picturecalendar.util.local.DriveHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DriveDownloadFragment extends Fragment implements PictureCalendarActivity.Cancelable
{
	public static final String TAG = DriveDownloadFragment.class.getSimpleName();
	
	/**
	 * Drive metadata of the file to fetch; downloadTo uses its download URL, size and name.
	 */
	private com.google.api.services.drive.model.File driveFile;
	/**
	 * True from onStart until the task delivers its result or is cancelled; it keeps onStart from
	 * launching a second task for the same fragment.
	 */
	private boolean downloading;
	/**
	 * Cleared in onDetach so the task, which can outlive the host activity, never calls a detached
	 * host; every use checks for null.
	 */
	private UploadCallbacks callbacks;
	
	private PictureCalendarActivity accountHost;
	private DownloadTask downloadTask;

    public String accountName;

	/**
	 * Filled by the AccountCacheFragment subclass from its arguments; when null, downloadTo writes
	 * to the external storage root.
	 */
	File cacheDir;
	Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps downloadTask and the downloading flag across activity
		// recreation, so a rotation does not restart the download.
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if(!(activity instanceof UploadCallbacks))
			throw new IllegalStateException("Activity must implement the DriveDownloadTaskCallbacks interface.");
		
		// The host is used both for localised error strings and as the owner of the connection
		// fragment that holds the auth token.
		this.activity = activity;

		// Keep a reference to the hosting activity
		this.accountHost = (PictureCalendarActivity)activity;
		this.callbacks = (UploadCallbacks) activity;
	}
	
	@Override
	public void cancel()
	{
		if(downloading)
		{
			// cancel(false) does not interrupt the thread; the copy loop checks isCancelled and
			// stops after the current buffer, and then onCancelled runs instead of onPostExecute.
			downloadTask.cancel(false);
			downloadTask = null;
			downloading = false;
		}
	}
	
	public boolean isRunning()
	{
		return downloading;
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Once a download has finished, downloading is false again, so the next onStart fetches
		// the same driveFile anew.
		if(!downloading)
		{
			downloadTask = new DownloadTask();
			downloadTask.execute(driveFile);
			downloading = true;
		}		
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling only here means a download survives activity recreation and ends when the
		// retained fragment itself is destroyed.
		cancel();
	}
	
	public void setDriveFile(com.google.api.services.drive.model.File file) 
	{
		driveFile = file;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null makes this a headless worker fragment.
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

    /**
     * Progress values are (bytes written so far, total bytes); the result is the written file, or
     * null on failure.
     */
    private class DownloadTask extends AsyncTask<com.google.api.services.drive.model.File,Long,File>
	{
		@Override
		protected void onPreExecute()
		{
			downloading = true;

			if(callbacks != null)
				callbacks.onDriveDownloadStarted(driveFile);
		}

		@Override
		protected File doInBackground(com.google.api.services.drive.model.File ... params)
		{
            File calendarPackage = null;
			try
            {
                // On any exception calendarPackage stays null, and onPostExecute passes that null
                // to onDriveDownloadFinished.
                calendarPackage = downloadTo(params[0], cacheDir);
            }
            catch (IOException e) {    // Other IOExceptions: the null result reports the failure
            } catch (UserRecoverableAuthException e) {
                Log.w(TAG, "UserRecoverableAuthException, no token retrieved");
                // The stored token is cleared so the next attempt does not reuse it.
                accountHost.getConnectionFragment().setAuthToken(null);
            } catch (GoogleAuthException e) {     // Other authentication exception
                Log.e(TAG, "Unrecoverable authentication exception: " + e.getMessage(), e);
            }

            return calendarPackage;
		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			reportProgress(values);
		}


		@Override
		protected void onCancelled()
		{
			if(callbacks != null)
				callbacks.onDriveDownloadCancelled();
			
			downloading = false;
		}
		
		@Override
		protected void onPostExecute(File calendarPackage)
		{
			deliverResult(calendarPackage);
		}
		
		protected void reportProgress(Long... values)
		{
			// values[0] is the running byte count and values[1] the file size from the Drive
			// metadata.
			if(callbacks != null)
				callbacks.onDriveDownloadProgress(values[0], values[1]);
			
		}
		
		protected void deliverResult(File calendarPackage)
		{
			downloading = false;
			
			if(callbacks != null)
				callbacks.onDriveDownloadFinished(calendarPackage);
		}		
				
		/**
		 * Download the indicated file to local cacheDir. Note that the caller is responsible
		 * for removing the file once it is not needed anymore.
		 */
		public File downloadTo(
				final com.google.api.services.drive.model.File file, File cacheDir) throws IOException,
				UserRecoverableAuthException, GoogleAuthException
		{
			// The IOException is caught in doInBackground, so a missing or empty URL ends as a
			// null result.
			if(file.getDownloadUrl() == null || file.getDownloadUrl().length() <= 0)
				throw new IOException(activity.getString(R.string.errorFileLengthZero));

			InputStream content = null;
			File targetFile = null;
			if (cacheDir == null) {
                cacheDir = Environment.getExternalStorageDirectory();
                cacheDir.mkdirs();
            }

			FileOutputStream fos = null;
			try{
				// Each download invalidates the stored token and requests a new one. The new token
				// is stored in the connection fragment before being read back for the
				// Authorization header.
				GoogleAuthUtil.invalidateToken(accountHost.getApplicationContext(), accountHost.getConnectionFragment().getAuthToken());
				String scopes = "https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.metadata.readonly https://www.googleapis.com/auth/drive.install";
				String token = GoogleAuthUtil.getTokenWithNotification(accountHost, accountName, "oauth2:" + scopes, null);
                accountHost.getConnectionFragment().setAuthToken(token);

                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(file.getDownloadUrl());
                request.setHeader("Authorization", "Bearer " + accountHost.getConnectionFragment().getAuthToken());

                HttpResponse response = client.execute(request);
                HttpEntity fileEntity = response.getEntity();
                content = fileEntity.getContent();
{
				cacheDir.mkdirs();
				// The target name comes from DriveHelper.getFileName; an existing file with that
				// name is truncated and overwritten.
				targetFile =
                        new File(
                                cacheDir.getAbsolutePath() + "/"
                                + DriveHelper.getFileName(file));
				fos = new FileOutputStream(targetFile);

				// For a 2500-byte file, the reads return 1024, 1024 and 452 bytes, publishing
				// 1024/2500, 2048/2500 and 2500/2500.
				byte[] buffer = new byte[1024];
				int bytesRead = -1;
				long bytesReadTotal = 0;
				long bytesTotal = file.getFileSize();
				while ((bytesRead = content.read(buffer)) > 0 && !isCancelled()) {
					fos.write(buffer, 0, bytesRead);
					bytesReadTotal += bytesRead;
					publishProgress(bytesReadTotal, bytesTotal);
				}
			}
            } catch(IOException e){
                Log.e(TAG,"IOException on downloading calendar package from Google Drive: " + e.getMessage());
                // A partly written file is deleted before rethrowing with a localised message, so
                // no truncated package stays in the cache.
                if (targetFile != null)
                    targetFile.delete();
                throw new IOException(activity.getString(R.string.errorDownloadingCalendarPackage), e);
		} finally {
				// The finally block closes both streams whether the copy succeeded or threw.
				if (fos != null)
					fos.close();
				if (content != null)
					content.close();
			}
			// A cancelled copy leaves a partial file, so it is removed and null is returned.
			if (isCancelled() && targetFile != null) {
				targetFile.delete();
				targetFile = null;
			}
			return targetFile;
		}
	}
}
