/*
 * Uploads one local file to Google Drive when an upload intent arrives, and keeps the user
 * informed through a single notification. onHandleIntent reads the intent extras, builds an OAuth2
 * credential and a Drive client, then calls uploadFile. uploadFile builds the file metadata with
 * an optional parent folder and an optional base64 PNG thumbnail, then starts a chunked insert.
 * Its UploadProgressListener constructor creates the shared notificationBuilder and
 * notificationId, which the progress, success and error paths all reuse. On success the
 * notification opens the share activity, and once execute returns, the local file and thumbnail
 * are deleted.
 */
package de.quanolin.android.picturecalendar;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.Base64;
import com.google.api.services.drive.model.ParentReference;

import de.quanolin.android.picturecalendar.util.local.DriveHelper;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadService extends IntentService {

	private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
	private com.google.api.services.drive.Drive driveService;
	/**
	 * Set around the uploadFile call in onHandleIntent and also cleared by the listener at
	 * MEDIA_COMPLETE; while true, a new intent only posts an error.
	 */
	private boolean busy = false;
	/**
	 * Picked at random by UploadProgressListener's constructor; until then it stays 0.
	 */
	int notificationId = 0;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

	public UploadService(String name) {
		super(name);
	}

	public UploadService() {
		super("de.quanolin.android.picturecalendar.UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(!busy){
			// Any other action, or a null intent, is ignored without feedback.
			if(intent != null && intent.getAction() != null && intent.getAction().equals("INTENT_ACTION_UPLOAD_FILE")) {
				busy = true;

				String accountName = intent.getStringExtra("EXTRA_ACCOUNTNAME");
				// Requests the full Drive scope for the account named in the intent.
				this.credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(UploadService.this, Arrays.asList("https://www.googleapis.com/auth/drive"));
				this.credential.setSelectedAccountName(accountName);
				
				this.driveService = new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), this.credential).setApplicationName(this.getString(R.string.drive_app_name)).setRootUrl(DriveHelper.getRootUrl(this)).build();
				
				String localFilePath = intent.getStringExtra("EXTRA_FILENAME");
				String parentFolderId = intent.getStringExtra("EXTRA_PARENTID");
				String thumbnailPath = intent.getStringExtra("EXTRA_THUMBNAILPATH");
				// With no parent id, uploadFile leaves the parents field unset.
				if(parentFolderId != null){
					this.uploadFile(localFilePath, thumbnailPath, "application/piccal", Arrays.asList(new ParentReference().setId(parentFolderId)), accountName);
				} else {
					this.uploadFile(localFilePath, thumbnailPath, "application/piccal", null, accountName);
				}
				busy = false;
			}
		} else {
			// Uses the current id plus one so this error gets its own notification instead of
			// replacing the running upload's.
			this.showErrorNotification(this.getString(R.string.errorOnlyOneUploadAtATime), this.notificationId+1);
		}
	}
	
	void uploadFile(String filePath, String thumbnailPath, String fileType, List<ParentReference> parentFolders, String accountName){
		try {
			File fileContent = new File(filePath);
			FileContent mediaContent = new FileContent(fileType, fileContent);
			// Used only as the notification text; the Drive title comes from File.getName.
			String fileName = Uri.fromFile(fileContent).getLastPathSegment();
			
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle(fileContent.getName());
			body.setMimeType(fileType);
			if (parentFolders != null) {
				body.setParents(parentFolders);
			}
			if(thumbnailPath != null){
				com.google.api.services.drive.model.File.Thumbnail thumbnail = new com.google.api.services.drive.model.File.Thumbnail();
				
				// If decoding or conversion returns null, the upload goes ahead without a
				// thumbnail.
				Bitmap originalImg = PictureUtils.decodeSampledBitmapFromFile(thumbnailPath, 1024, 1024, 1.0f);
				if(originalImg != null) {
					byte[] thumbnailBytes = PictureUtils.convertBitmapToByteArray(this.getApplicationContext(), originalImg);
					if(thumbnailBytes != null){
						// Drive expects the thumbnail image as a base64 string inside the
						// metadata.
						thumbnail.setImage(new String(Base64.encodeBase64(thumbnailBytes)));
						thumbnail.setMimeType("image/png");
						body.setThumbnail(thumbnail);
					}
				}
			}
			
			body.setIconLink("https://lh5.googleusercontent.com/qflv8YJbw5-IU3E6hT2mIoyYZZhz_UlAfCeA8GosOYk=s115-p-no");
			
			com.google.api.services.drive.Drive.Files.Insert insertRequest = this.driveService.files().insert(body, mediaContent);
			MediaHttpUploader mediaUploader = insertRequest.getMediaHttpUploader();
			// With direct upload off, the resumable protocol sends the file in chunks and reports
			// progress after each one. A 2 MB file, 2097152 / 524288, gives four chunks.
			mediaUploader.setDirectUploadEnabled(false);
			// The client library requires chunk sizes to be a multiple of 256 KB.
			mediaUploader.setChunkSize(524288); // 512k chunk
			
			
			// The listener must be built before execute, because its constructor creates the
			// notificationBuilder that the success and error paths reuse.
			mediaUploader.setProgressListener(new UploadProgressListener(fileName, body, accountName));
			
			// Execute the actual upload
			com.google.api.services.drive.model.File uploadedFile = insertRequest.execute();

			if(uploadedFile != null) {
				// This explicit intent carries the new Drive file's id, links and account so the
				// share activity can act on it.
				Intent shareIntent = new Intent("de.quanolin.android.picturecalendar.INTENT_ACTION_SHARE_FROM_DRIVE");
				shareIntent.setComponent(new ComponentName("de.quanolin.android.picturecalendar", ShareFromDriveActivity_.class.getName()));
				shareIntent.putExtra("EXTRA_DRIVE_FILE_ID", uploadedFile.getId());
				shareIntent.putExtra("EXTRA_THUMBNAIL_URL", uploadedFile.getThumbnailLink());
				shareIntent.putExtra("EXTRA_DOWNLOAD_URL", uploadedFile.getDownloadUrl());
				shareIntent.putExtra("EXTRA_ACCOUNT_NAME", accountName);
				// Request code 0 with FLAG_UPDATE_CURRENT means a later upload replaces the extras
				// of an earlier pending share intent.
				PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this.getApplicationContext(), 0, shareIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				//finish, notify user
				notificationBuilder.setContentTitle(fileName)
				.setContentText(this.getString(R.string.msgCalPackageUploaded))
				.setProgress(0, 0, false)
				.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
				try{
					// Reusing notificationId turns the ongoing progress notification into the
					// finished one instead of adding a second.
					notificationManager.notify(notificationId, notificationBuilder.build());
				} catch(SecurityException e) {
					Log.w("UploadService", "Exception while notifying user of upload completed, Bug in Android 4.3 with clipboards.");
					// Just show a simple Toast message instead.
					Toast.makeText(getApplicationContext(), this.getString(R.string.msgCalPackageUploaded), Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.e("UploadService", "Error loading up file: "+filePath);
			}
			// Runs whether or not a file came back; when an IOException is thrown, both local
			// files are kept.
			fileContent.delete();
			if(thumbnailPath != null) {
				(new File(thumbnailPath)).delete();
			}
		} catch (UserRecoverableAuthIOException e) {
			// Caught before IOException because it is a subclass; the error replaces the progress
			// notification under the same id.
			Log.e("UploadService", "Error accessing Drive: "+e.getMessage());
			this.showErrorNotification(e.getLocalizedMessage(), this.notificationId);

		} catch (IOException ioE){
			Log.e("UploadService", "I/O-Error accessing Drive: "+ioE.getMessage());
			this.showErrorNotification(ioE.getLocalizedMessage(), this.notificationId);
		}
	}
	
	/**
	 * Reuses the shared builder, so the listener must already have created it; the progress bar is
	 * removed and the notification becomes dismissable.
	 */
	private void showErrorNotification(String errorMessage, int id){
		notificationBuilder.setContentTitle(this.getResources().getString(R.string.errorUploadingCalendarPackageTitle))
		.setContentText(errorMessage)
		.setProgress(0, 0, false)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setOngoing(false)
		.setAutoCancel(true);
		notificationManager.notify(id, notificationBuilder.build());
	}

	/**
	 * Turns MediaHttpUploader state changes into updates of the service's shared notification.
	 */
	class UploadProgressListener implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener {
		private com.google.api.services.drive.model.File file;
		private String accountName;

		public UploadProgressListener(String fileName, com.google.api.services.drive.model.File file, String accountName){
			// Tapping the notification during the upload opens the widget configuration activity.
			Intent contentIntentIntent = new Intent(getApplicationContext(), AppWidgetConfigure_.class);
			this.file = file;
			this.accountName = accountName;
			
			PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this.getApplicationContext(), 0, contentIntentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder = new NotificationCompat.Builder(UploadService.this.getApplicationContext())
				.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setTicker(UploadService.this.getString(R.string.notificationUploadCalPackage))
				.setContentTitle(UploadService.this.getString(R.string.notificationUploadCalPackage))
				.setContentText(fileName)
				.setProgress(0, 0, true)
				.setAutoCancel(false)
				.setOngoing(true);
			
			// Random notification id for this upload
			UploadService.this.notificationId = (int) (Math.round(Math.random() * 100000));
			// The id lies between 0 and 100000; for example, 0.123456 × 100000 rounds to 12346.
			UploadService.this.notificationManager.notify(UploadService.this.notificationId, UploadService.this.notificationBuilder.build());
		}
		@Override
		public void progressChanged(MediaHttpUploader uploader) throws IOException {
			Log.d("Dolphin got percent", String.valueOf(uploader.getProgress()));
			// Only the initiation and progress states refresh the notification; completion only
			// clears busy, and the final notification comes from uploadFile.
			switch (uploader.getUploadState()) {
			case INITIATION_STARTED:
				UploadService.this.notificationManager.notify(UploadService.this.notificationId, UploadService.this.notificationBuilder.build());
				break;
			case MEDIA_IN_PROGRESS:
				if(UploadService.this.notificationId > 0) {
					// getProgress is a fraction from 0 to 1, so 0.5 becomes 50 out of 100.
					notificationBuilder.setProgress(100, (int)(uploader.getProgress()*100d), false);
					UploadService.this.notificationManager.notify(UploadService.this.notificationId, UploadService.this.notificationBuilder.build());
				}
				break;
			case MEDIA_COMPLETE:

				busy = false;
				break;
			default:
				break;
			}

		}
	}
}
