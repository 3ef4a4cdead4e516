/*
 * Unpacks a calendar archive on a background AsyncTask into a folder under the public Pictures
 * directory, then sorts the extracted files into up to twelve month pictures, a captions file and
 * a settings file. Settings go into the default SharedPreferences and captions into the host's
 * widget state. onStart starts one ExtractTask; ZipDecompress progress goes through
 * publishProgress, and the result or a cancellation reaches the host activity's DriveSyncCallbacks
 * on the UI thread. archiveFile and powerManager must be set before onStart, and the running flag
 * is shared between the fragment and its task.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.DriveSyncCallbacks;
import de.quanolin.android.picturecalendar.util.local.DriveHelper;
import de.quanolin.android.picturecalendarlib.util.ZipDecompress;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractCalendarFragment extends Fragment implements PictureCalendarActivity.Cancelable {
    public static final String TAG = ExtractCalendarFragment.class.getSimpleName();
    // Set by ArchiveImportFragment
    PowerManager powerManager;
    /**
     * Archive to unpack, set through setArchiveFile; if it is still null at onStart,
     * extractPackage does no work and returns an empty result.
     */
    protected File archiveFile;
    // Set by ArchiveImportFragment from the fragment arguments
    boolean deleteArchiveFile;
    /**
     * Used in importSettings to look up default colour resources.
     */
    Activity activity;
    private DriveSyncCallbacks callbacks;
    private ExtractTask task;
    private PictureCalendarActivity host;
    /**
     * Guards onStart against starting a second task while one is in flight; cancel, deliverResult
     * and onCancelled set it back to false.
     */
    private boolean running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its running task across activity recreation, and onAttach
        // rebinds the callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must also be a PictureCalendarActivity; the cast below throws
        // ClassCastException otherwise.
        if (!(activity instanceof DriveSyncCallbacks)) {
            throw new IllegalStateException("Activity must implement the DriveDownloadTaskCallbacks interface.");
        }

        this.activity = activity;
        this.host = (PictureCalendarActivity) activity;
        // Hold a reference to the parent Activity so we can report back the task's
        // current progress and results.
        this.callbacks = (DriveSyncCallbacks) activity;
    }

    @Override
    public void cancel() {
        if (running) {
            // cancel(false) does not interrupt the worker: extractPackage polls isCancelled, and
            // AsyncTask then calls onCancelled instead of onPostExecute.
            task.cancel(false);
            task = null;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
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
    public void onStart() {
        super.onStart();

        if (!running) {
            task = new ExtractTask();
            task.execute(archiveFile);
            running = true;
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment only reaches onDestroy when it is removed for good, so the task is
        // stopped at that point.
        cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // While detached, every callback path checks for null, so progress and results that arrive
        // meanwhile are dropped.
        callbacks = null;
    }

    public File getArchiveFile() {
        return archiveFile;
    }

    public void setArchiveFile(File archiveFile) {
        this.archiveFile = archiveFile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs on the UI thread from onPostExecute.
     */
    void deliverResult(ExtractResult result) {
        running = false;
        // The archive is deleted only when the flag was passed in; a failed delete is just logged.
        if (deleteArchiveFile && !archiveFile.delete()) {
            Log.w(TAG, "Imported Archive File could not be deleted!");
        }
        if (callbacks != null) {
            callbacks.onExtractFinished(result.pictures, result.captions, result.settingsImported, result.pictureCount , result.captionCount);
        }
    }

    /**
     * Copies each known key found in the settings JSON into the default preferences and returns
     * true only if the file was read and parsed. On a JSONException or NumberFormatException
     * nothing is applied and false is returned. The settings file is deleted either way.
     */
    private boolean importSettings(File settingsArchive) {
        boolean result = true;

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(host).edit();

        String settings = DriveHelper.readFileAsString(host, settingsArchive.getAbsolutePath());

        if (settings != null) {
            try {
                JSONObject settingsJson = new JSONObject(settings);

                //Import all available settings
                if (settingsJson.has("pref_enable_frame"))
                    prefs.putBoolean("pref_enable_frame", settingsJson.optBoolean("pref_enable_frame", false));
                if (settingsJson.has("pref_binding_design"))
                    prefs.putString("pref_binding_design", settingsJson.optString("pref_binding_design", "1"));
                if (settingsJson.has("pref_enable_day_frames"))
                    prefs.putBoolean("pref_enable_day_frames", settingsJson.optBoolean("pref_enable_day_frames", true));
                if (settingsJson.has("pref_selected_font"))
                    prefs.putString("pref_selected_font", settingsJson.optString("pref_selected_font", null));

                if (settingsJson.has("prefsCurrentDayColorLight"))
                    prefs.putInt("prefsCurrentDayColorLight", settingsJson.optInt("prefsCurrentDayColorLight", activity.getResources().getColor(R.color.CURRENTDAY_LIGHT)));
                if (settingsJson.has("prefsDayColorLight"))
                    prefs.putInt("prefsDayColorLight", settingsJson.optInt("prefsDayColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                if (settingsJson.has("prefsSundayColorLight"))
                    prefs.putInt("prefsSundayColorLight", settingsJson.optInt("prefsSundayColorLight", activity.getResources().getColor(R.color.SUNDAY_LIGHT)));
                if (settingsJson.has("prefsSaturdayColorLight"))
                    prefs.putInt("prefsSaturdayColorLight", settingsJson.optInt("prefsSaturdayColorLight", activity.getResources().getColor(R.color.SATURDAY_LIGHT)));
                if (settingsJson.has("prefsBirthdayColorLight"))
                    prefs.putInt("prefsBirthdayColorLight", settingsJson.optInt("prefsBirthdayColorLight", activity.getResources().getColor(R.color.BIRTHDAY_LIGHT)));
                if (settingsJson.has("prefsMonthYearColorLight"))
                    prefs.putInt("prefsMonthYearColorLight", settingsJson.optInt("prefsMonthYearColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                if (settingsJson.has("prefsCaptionColorLight"))
                    prefs.putInt("prefsCaptionColorLight", settingsJson.optInt("prefsCaptionColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                // Tracks whether the JSON held explicit event colours; if not, they are derived
                // further down.
                boolean eventColor = false;
                if (settingsJson.has("prefsEventColor")) {
                    prefs.putInt("prefsEventColor", settingsJson.optInt("prefsEventColor", activity.getResources().getColor(R.color.DAY_LIGHT_FAINT)));
                    eventColor = true;
                }
                boolean eventMarker = false;
                if (settingsJson.has("prefsEventMarkerColor")) {
                    prefs.putInt("prefsEventMarkerColor", settingsJson.optInt("prefsEventMarkerColor", activity.getResources().getColor(R.color.DAY_LIGHT)));
                    eventMarker = true;
                }
                if (settingsJson.has("prefsBackgroundColor"))
                    prefs.putInt("prefsBackgroundColor", settingsJson.optInt("prefsBackgroundColor", activity.getResources().getColor(android.R.color.black)));
                if (settingsJson.has("prefsBackgroundTransparency"))
                    prefs.putFloat("prefsBackgroundTransparency", Float.parseFloat(settingsJson.getString("prefsBackgroundTransparency")));
                // optString returns an empty string for a missing key, so only a non-empty design
                // is copied.
                if (settingsJson.optString("prefCalendarPictureDesign").length() > 0)
                    prefs.putString("prefCalendarPictureDesign", settingsJson.getString("prefCalendarPictureDesign"));

                // Without prefsEventColor, the event colour falls back to the imported current-day
                // colour; for example {"prefsCurrentDayColorLight": 255} gives prefsEventColor
                // 255, and if both keys are absent it gets DAY_LIGHT_FAINT.
                if (!eventColor)
                    prefs.putInt("prefsEventColor", settingsJson.optInt("prefsCurrentDayColorLight", activity.getResources().getColor(R.color.DAY_LIGHT_FAINT)));
                // Likewise, the event marker falls back to the month/year colour, or to
                // DAY_LIGHT_FAINT.
                if (!eventMarker)
                    prefs.putInt("prefsEventMarkerColor", settingsJson.optInt("prefsMonthYearColorLight", activity.getResources().getColor(R.color.DAY_LIGHT_FAINT)));

                // Only reached when parsing succeeded, so on failure the edits stay uncommitted.
                prefs.apply();
            } catch (JSONException | NumberFormatException e) {
                result = false;
                Log.e(TAG, "Error parsing settings from json string: " + e.getMessage());
            }
        } else {
            result = false;
        }

        //delete settings config after we are finished
        settingsArchive.delete();

        return result;
    }

    /**
     * Fills result.captions with twelve entries read from keys CAPTION1 to CAPTION12, URL-decodes
     * each one, and returns how many are non-empty. For example, CAPTION3 = "Spring%20walk" gives
     * captions[2] = "Spring walk" and adds one to the count.
     */
    private int importCaptions(File captionsArchive, ExtractResult result) {
        final String KEY_CAPTION = "CAPTION";
        int validCaptions = 0;
        result.captions = new String[12];

        String captions = DriveHelper.readFileAsString(host, captionsArchive.getAbsolutePath());

        if (captions != null) {
            try {
                JSONObject captionsJson = new JSONObject(captions);

                for (int i = 1; i <= 12; i++) {
                    // A missing key gives an empty string, which is stored but not counted.
                    String caption = URLDecoder.decode(captionsJson.optString(KEY_CAPTION + i), "UTF-8");

                    result.captions[i - 1] = caption;
                    if (caption.length() > 0)
                        validCaptions++;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing captions from json string: " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error decoding captions from json string: " + e.getMessage());
            }
        }
        if (host != null) {
            // The array is pushed to the widget state even when parsing failed.
            host.getConnectionFragment().getWidgetState().setMainPictureCaptions(result.captions);
        }

        //delete source captions config after we are finished
        captionsArchive.delete();

        return validCaptions;
    }

    /**
     * Runs extractPackage on a worker thread; the other callbacks run on the UI thread and forward
     * to the fragment's callbacks.
     */
    private class ExtractTask extends AsyncTask<File, Integer, ExtractResult> implements ZipDecompress.ProgressCallbacks {

        @SuppressLint("Wakelock")
        @Override
        protected ExtractResult doInBackground(File... params) {
            // params holds the single archiveFile passed to execute in onStart.
            return extractPackage(params);
        }

        @Override
        protected void onPostExecute(ExtractResult result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onPreExecute() {
            // Also set here, so running is true from the moment the task starts executing.
            running = true;
            // Let the caller know we're starting.
            if (callbacks != null) {
                callbacks.onExtractStarted(getArchiveFile());
            }
        }

        @SuppressLint("Wakelock")
        protected ExtractResult extractPackage(File... params) {
            final String DEST_FOLDER = "Picture_Calendar_Imports";
            ExtractResult result = new ExtractResult();

            // With no usable file there is no wake lock and no extraction, and the result keeps
            // null arrays and zero counts.
            if (params != null && params[0] != null && params[0].getName() != null) {
                // A partial wake lock keeps the CPU running with the screen off until the release
                // at the end of this block.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FragmentExtractCalendarPackageTask");
                wakeLock.acquire();

                String destFolderName = params[0].getName();
                String calendarPackageFolder;
                // Keeps the folder name from starting with a dot, e.g. ".cal.zip" becomes
                // "PictureCalendarPackage.cal.zip".
                if (destFolderName.startsWith(".")) {
                    destFolderName = "PictureCalendarPackage" + destFolderName;
                }

                // The destination is <Pictures>/Picture_Calendar_Imports/<archive name>.
                calendarPackageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + DEST_FOLDER + "/" + destFolderName;
                String absoluteDestFolder = calendarPackageFolder + "/";

                // Passing this lets ZipDecompress report progress through the ProgressCallbacks
                // methods below.
                ArrayList<File> files = new ZipDecompress(getArchiveFile().getAbsolutePath(), calendarPackageFolder + "/", absoluteDestFolder, this).unzip();
                File settingsArchive = null;

                if (files != null && !files.isEmpty()) {
                    result.pictures = new String[12];
                    for (File file : files) {
                        if (isCancelled()) {
                            break;
                        }
                        String currentFile = file.getAbsolutePath();
                        final String SETTINGS_IDENTIFIER = "settings_";
                        final String CAPTIONS_IDENTIFIER = "captions_";

                        // Every valid entry has an underscore in its name; any other file is
                        // skipped.
                        if (!file.getName().contains("_")) {
                            Log.w(TAG, "Invalid file found in Calendar package, file will be skipped: " + file.getName());
                            continue;
                        }

                        // Captions are checked first, so a name that contains both markers is
                        // treated as captions; captions are imported right away, while settings
                        // are only recorded.
                        if (file.getName().contains(CAPTIONS_IDENTIFIER)) {
                            result.captionCount = importCaptions(file, result);
                        } else if (file.getName().contains(SETTINGS_IDENTIFIER)) {
                            settingsArchive = file;
                        } else {
                            // The prefix before the first underscore is the month index, e.g.
                            // "3_march.jpg" goes to pictures[3]; indices outside 0 to 11 are
                            // ignored.
                            String number = file.getName().split("_")[0];
                            try {
                                int numberValue = Integer.parseInt(number);
                                if (numberValue >= 0 && numberValue <= 11) {
                                    result.pictures[numberValue] = file.getAbsolutePath();
                                    result.pictureCount++;
                                }
                            } catch (NumberFormatException ignore) {
                                Log.e(TAG, "Error getting file index from prefix: " + number);
                            }
                        }
                    }

                    if (host != null) {
                        MediaScannerConnection.OnScanCompletedListener mediaScanListener = new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                //Do nothing
                            }
                        };

                        Context contextWrapper = host.getApplicationContext();
                        // Asks the media scanner to index the extracted pictures; the listener
                        // does nothing.
                        MediaScannerConnection.scanFile(contextWrapper, result.pictures, null, mediaScanListener);
                    }
                }

                // If cancelled, delete the extracted files.
                if (isCancelled() && files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                } else {
                    if (settingsArchive != null) {
                        result.settingsImported = importSettings(settingsArchive);
                    }
                }

                wakeLock.release();
            }
            // Reached on every path; on a guard failure the result is empty.
            return result;
        }

        protected void reportProgress(Integer... values) {
            if (callbacks != null) {
                // Only the first published value is forwarded.
                callbacks.onExtractProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (deleteArchiveFile && !archiveFile.delete()) {
                Log.w(TAG, "Imported Archive File could not be deleted!");
            }
            // Let the caller know the task has finished.
            if (callbacks != null) {
                callbacks.onExtractCancelled();
            }
            running = false;
        }

        @Override
        public void onUnzipProgressUpdate(int progress) {
            // Absolute progress and increments both go through publishProgress, so
            // onExtractProgress gets either kind of value with nothing to tell them apart.
            publishProgress(progress);
        }

        @Override
        public void onUnzipProgressIncrement(int increment) {
            publishProgress(increment);
        }
    }

    /**
     * pictures holds paths indexed by month 0 to 11, with null for months that had no file;
     * captions always has twelve entries once importCaptions has run.
     */
    private class ExtractResult {
        public String[] pictures;
        public String[] captions;
        public boolean settingsImported;
        public int pictureCount;
        public int captionCount;
    }
}
