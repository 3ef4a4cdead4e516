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

import com.google.a.a.b.a.a.b.a.d;
import com.google.a.a.b.c.b;
import com.google.a.a.c.f;
import com.google.a.a.f.e;
import com.google.a.b.a.a.c;

import de.quanolin.android.picturecalendarlib.util.PictureUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadService extends IntentService {

	private com.google.a.a.b.a.a.b.a.a_2 credential;
	private com.google.a.b.a.a_2 driveService;
	private boolean busy = false;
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
		if(!busy){
			if(intent != null && intent.getAction() != null && intent.getAction().equals("INTENT_ACTION_UPLOAD_FILE")) {
				busy = true;

				String accountName = intent.getStringExtra("EXTRA_ACCOUNTNAME");
				this.credential = com.google.a.a.b.a.a.b.a.a_2.a(UploadService.this, Arrays.asList("https://www.googleapis.com/auth/drive"));
				this.credential.a(accountName);
				
				this.driveService = new com.google.a.b.a.a_2.a_3(com.google.a.a.a.a.a.a_2.a(), new com.google.a.a.d.a.a_2(), this.credential).i(this.getString(R.string.drive_app_name)).a();
				
				String localFilePath = intent.getStringExtra("EXTRA_FILENAME");
				String collectionNotebookID = intent.getStringExtra("EXTRA_PARENTID");
				String thumbnailPath = intent.getStringExtra("EXTRA_THUMBNAILPATH");
				if(collectionNotebookID != null){
					this.uploadFile(localFilePath, thumbnailPath, "application/piccal", Arrays.asList(new c().a(collectionNotebookID)), accountName);
				} else {
					this.uploadFile(localFilePath, thumbnailPath, "application/piccal", null, accountName);
				}
			}
		} else {
			this.showErrorNotification(this.getString(R.string.errorOnlyOneUploadAtATime), this.notificationId+1);
		}
	}
	
	void uploadFile(String filePath, String thumbnailPath, String fileType, List<c> collectionNotebookIDs, String accountName){
		try {
			File fileContent = new File(filePath);
			f mediaContent = new f(fileType, fileContent);
			String fileName = Uri.fromFile(fileContent).getLastPathSegment();
			
			com.google.a.b.a.a.a_2 body = new com.google.a.b.a.a.a_2();
			body.d(fileContent.getName());
			body.c(fileType);
			if (collectionNotebookIDs != null) {
				body.a(collectionNotebookIDs);
			}
			if(thumbnailPath != null){
				com.google.a.b.a.a.a_2.d thumbnail = new com.google.a.b.a.a.a_2.d();
				
				Bitmap originalImg = PictureUtils.decodeSampledBitmapFromFile(thumbnailPath, 1024, 1024, 1.0f);
				if(originalImg != null) {
					byte[] thumbnailBytes = PictureUtils.convertBitmapToByteArray(this.getApplicationContext(), originalImg);
					if(thumbnailBytes != null){
						thumbnail.a(new String(e.a(thumbnailBytes)));
						thumbnail.b("image/png");
						body.a(thumbnail);
					}
				}
			}
			
			body.b("https://lh5.googleusercontent.com/qflv8YJbw5-IU3E6hT2mIoyYZZhz_UlAfCeA8GosOYk=s115-p-no");
			
			com.google.a.b.a.a_2.b.b_2 ins = this.driveService.j().a(body, mediaContent);
			b mediaUploader = ins.b();
			mediaUploader.a(false);
			mediaUploader.a(524288); // 512k chunk
			
			
			mediaUploader.a(new UploadProgressListener(fileName, body, accountName));
			
			// Execute the actual upload
			com.google.a.b.a.a.a_2 uploadedFile = ins.g();

			if(uploadedFile != null) {
				Intent shareIntent = new Intent("de.quanolin.android.picturecalendar.INTENT_ACTION_SHARE_FROM_DRIVE");
				shareIntent.setComponent(new ComponentName("de.quanolin.android.picturecalendar", ShareFromDriveActivity_.class.getName()));
				shareIntent.putExtra("EXTRA_DRIVE_FILE_ID", uploadedFile.c());
				shareIntent.putExtra("EXTRA_THUMBNAIL_URL", uploadedFile.m());
				shareIntent.putExtra("EXTRA_DOWNLOAD_URL", uploadedFile.a());
				shareIntent.putExtra("EXTRA_ACCOUNT_NAME", accountName);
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
					notificationManager.notify(notificationId, notificationBuilder.build());
				} catch(SecurityException e) {
					Log.w("UploadService", "Exception while notifying user of upload completed, Bug in Android 4.3 with clipboards.");
					// Just show a simple Toast message instead.
					Toast.makeText(getApplicationContext(), this.getString(R.string.msgCalPackageUploaded), Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.e("UploadService", "Error loading up file: "+filePath);
			}
			fileContent.delete();
			if(thumbnailPath != null) {
				(new File(thumbnailPath)).delete();
			}
		} catch (d e) {
			Log.e("UploadService", "Error accessing Drive: "+e.getMessage());

		} catch (IOException ioE){
			Log.e("UploadService", "I/O-Error accessing Drive: "+ioE.getMessage());
			this.showErrorNotification(ioE.getLocalizedMessage(), this.notificationId);
		}
	}
	
	private void showErrorNotification(String errorMessage, int id){
		notificationBuilder.setContentTitle(this.getResources().getString(R.string.errorUploadingCalendarPackageTitle))
		.setContentText(errorMessage)
		.setProgress(0, 0, false)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setOngoing(false)
		.setAutoCancel(true);
		notificationManager.notify(id, notificationBuilder.build());
	}

	class UploadProgressListener implements com.google.a.a.b.c.c {
		private com.google.a.b.a.a.a_2 file;
		private String accountName;

		public UploadProgressListener(String fileName, com.google.a.b.a.a.a_2 file, String accountName){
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
			UploadService.this.notificationManager.notify(UploadService.this.notificationId, UploadService.this.notificationBuilder.build());
		}
		@Override
		public void a(b uploader) throws IOException {
			Log.d("Dolphin got percent", String.valueOf(uploader.c()));
			switch (uploader.b()) {
			case INITIATION_STARTED:
				UploadService.this.notificationManager.notify(UploadService.this.notificationId, UploadService.this.notificationBuilder.build());
				break;
			case MEDIA_IN_PROGRESS:
				if(UploadService.this.notificationId > 0) {
					notificationBuilder.setProgress(100, (int)(uploader.c()*100d), false);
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
