package de.quanolin.android.picturecalendar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.quanolin.android.picturecalendar.controls.ContactsCompletionView;
import de.quanolin.android.picturecalendar.settings.FontEntry;
import de.quanolin.android.picturecalendar.util.local.DriveHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareFromDriveActivity_ extends AppCompatActivity {
	ContactsCompletionView addressesView;
	EditText messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_from_drive);
		addressesView = (ContactsCompletionView) findViewById(R.id.ctvShareAddresses);
		messageView = (EditText) findViewById(R.id.etShareMessage);
		((Button) findViewById(R.id.btnShare)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> addresses = new ArrayList<String>();
				for (Object entry : addressesView.getObjects()) {
					addresses.add(((FontEntry) entry).getAddress());
				}
				new ShareTask().execute(addresses.toArray(new String[addresses.size()]));
			}
		});
	}

	private class ShareTask extends AsyncTask<String, Void, Boolean> {
		private final String fileId = getIntent().getStringExtra("EXTRA_DRIVE_FILE_ID");
		private final String accountName = getIntent().getStringExtra("EXTRA_ACCOUNT_NAME");
		private final String message = messageView.getText().toString();

		@Override
		protected Boolean doInBackground(String... addresses) {
			com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
					com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(ShareFromDriveActivity_.this,
							Arrays.asList("https://www.googleapis.com/auth/drive"));
			credential.setSelectedAccountName(accountName);
			com.google.api.services.drive.Drive driveService = new com.google.api.services.drive.Drive.Builder(
					com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(),
					credential).setApplicationName(getString(R.string.drive_app_name)).setRootUrl(DriveHelper.getRootUrl(ShareFromDriveActivity_.this)).build();
			boolean shared = addresses.length > 0;
			for (String address : addresses) {
				shared &= DriveHelper.insertPermission(driveService, fileId, address, "reader", "user", message, false) != null;
			}
			return shared;
		}

		@Override
		protected void onPostExecute(Boolean shared) {
			setResult(shared ? RESULT_OK : 1);
			finish();
		}
	}
}
