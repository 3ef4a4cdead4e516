package de.quanolin.android.picturecalendar.dbo;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.quanolin.android.picturecalendarlib.dbo.PicCalContentProviderTemplate;

import java.io.IOException;

/**
 * Class PicCalBackupAgent for backing up the preferences and the data base of the app.
 */
public class PicCalBackupAgent extends BackupAgentHelper {

  // A key to uniquely identify the set of backup data
  static final String PREFS_BACKUP_NAME = "prefs";

  // A key to uniquely identify set of backup data for the default shared preferences
  static final String PREFS_BACKUP_DEFAULT = "prefsdefault";

  // A key to uniquely identify set of backup data for the "default values set" preferences
  static final String PREFS_BACKUP_DEFAULT_SET = "prefsdefaultset";

  // A key to uniquely identify set of backup data for the database
  static final String DATABASE_BACKUP_NAME = "Configuration";

  /* (non-Javadoc)
   * @see android.app.backup.BackupAgent#onCreate()
   */
  @Override
  public void onCreate() {
    Log.i("PicCalBackupAgent", "Starting.");
    // This is the set of preferences recording whether the default values have been set
    SharedPreferencesBackupHelper prefsDefaultSetHelper = new SharedPreferencesBackupHelper(PicCalBackupAgent.this, "_has_set_default_values");
    addHelper(PREFS_BACKUP_DEFAULT_SET, prefsDefaultSetHelper);
    // These are the preferences used by the widgets
    SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(PicCalBackupAgent.this, "PictureCalenderWidgetPrefs");
    addHelper(PREFS_BACKUP_NAME, prefsHelper);
    // This is the set of default shared preferences of the app
    SharedPreferencesBackupHelper prefsDefaultHelper = new SharedPreferencesBackupHelper(PicCalBackupAgent.this, "de.quanolin.android.picturecalendar_preferences");
    addHelper(PREFS_BACKUP_DEFAULT, prefsDefaultHelper);
    // Our database just goes into the default file locations
    FileBackupHelper dbsetHelper = new FileBackupHelper(PicCalBackupAgent.this, "../databases/" + DATABASE_BACKUP_NAME);
    addHelper(DATABASE_BACKUP_NAME, dbsetHelper);
  }

  /* (non-Javadoc)
   * @see android.app.backup.BackupAgentHelper#onBackup(android.os.ParcelFileDescriptor, android.app.backup.BackupDataOutput, android.os.ParcelFileDescriptor)
   */
  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
    Log.i("PicCalBackupAgent", "Backup requested, proceed with backup.");
    // Holding the provider's data lock keeps the database from being written while it is copied
    // for backup.
    synchronized (PicCalContentProviderTemplate.sDataLock) {
      super.onBackup(oldState, data, newState);
    }
  }

  /* (non-Javadoc)
   * @see android.app.backup.BackupAgentHelper#onRestore(android.app.backup.BackupDataInput, int, android.os.ParcelFileDescriptor)
   */
  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
    Log.i("PicCalBackupAgent", "Restore requested, proceeding with restore.");
    // Holds the same lock so the database is not used while it is being replaced.
    synchronized (PicCalContentProviderTemplate.sDataLock) {
      super.onRestore(data, appVersionCode, newState);
    }
  }
}
