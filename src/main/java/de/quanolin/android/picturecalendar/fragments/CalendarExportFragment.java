/*
 * Builds a zip export of the calendar on a background thread, hosted in a view-less fragment that
 * is retained across activity recreation. The fields outputDirPath, fileNamePrefix and widgetState
 * must be set, and optionally pictureMode, jpegQuality and maxPictureSize, before startExportTask
 * hands the directory and prefix to an ExportTask. The task writes captions and settings to
 * temporary JSON files, optionally renders a collage JPEG, optionally writes resized copies of the
 * twelve main pictures, zips the results with ZipCompress and deletes the intermediates. Start,
 * progress, cancellation and completion are reported to the attached activity's DialogCallbacks,
 * and the shared running flag records whether a task is active.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.callbacks.Callbacks;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;
import de.quanolin.android.picturecalendarlib.util.ZipCompress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cancelable so the hosting activity can stop a running export through cancel().
 */
public class CalendarExportFragment extends Fragment implements PictureCalendarActivity.Cancelable {

    /** The logTag for logging */
    public static final String logTag = CalendarExportFragment.class.getSimpleName();
    public static final String TAG = logTag;

    /**
     * Set in onAttach; the task uses it for color resources and for the application context passed
     * to the collage builder.
     */
    Activity activity;

    /**
     * Becomes null in onDetach, and every callback call checks for null, so events raised while no
     * activity is attached are dropped.
     */
    private Callbacks.DialogCallbacks callbacks;

    WidgetState widgetState;
    SharedPreferences preferences;

    /**
     * Consumed and reset to null by startExportTask, so each export needs this and fileNamePrefix
     * set again.
     */
    String outputDirPath;
    String fileNamePrefix;
    /**
     * Only the value 1 makes the task build a collage; the value is also passed back unchanged in
     * onCompressFinished.
     */
    int pictureMode = -1;

    /**
     * JPEG quality from 0 to 100, used for both the collage and the resized pictures.
     */
    int jpegQuality = 80;
    /**
     * Longest edge in pixels for resized copies; zero or less zips the original pictures instead.
     * The task lowers this field on out-of-memory retries and does not restore it, so later
     * exports from the same instance start from the lowered value.
     */
    int maxPictureSize = -1;

    /**
     * Kept as a field so the zip progress callbacks can call cancel() on the running compressor.
     */
    ZipCompress zipper = null;

    private ExportTask exportTask;
    /**
     * Set here and in onPreExecute, cleared on completion, cancellation and destroy;
     * startExportTask refuses to start while it is true.
     */
    private boolean running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its AsyncTask alive through configuration
        // changes; onAttach then rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks.DialogCallbacks)) {
            throw new IllegalStateException("Activity must implement the DriveDownloadTaskCallbacks interface.");
        }
        this.activity = activity;
        callbacks = (Callbacks.DialogCallbacks) activity;
        // The task reads export settings from these default shared preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }
    /** Starts the export task if no task is running and all arguments are set. */
    void startExportTask() {
        // Start is refused if a task is running or any required input is missing; nothing is
        // reported to the callbacks in that case.
        if(running || (widgetState == null) || outputDirPath == null || fileNamePrefix == null) {
            Log.w(logTag, "afterInject() has been called with either background thread already "
                    + "running or some arguments set null, start cancelled!");
        } else {
            exportTask = new ExportTask();
            // Parameter order matters: exportFiles reads the directory from params[0] and the
            // prefix from params[1].
            exportTask.execute(outputDirPath, fileNamePrefix);
            // Clearing the inputs makes a repeated call without fresh values fail the guard above
            // instead of exporting twice.
            outputDirPath = null;
            fileNamePrefix = null;
            running = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Don't return a view. This fragment is used only for its ability to
        // run a task in the background.
        return null;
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
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs only on final destruction, so a running
        // export is cancelled then and not on rotation.
        cancel();
        running = false;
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
    @Override
    public void onDetach() {
        super.onDetach();
        // The task keeps running while detached; progress and results produced in this window are
        // not delivered.
        callbacks = null;
    }


    @Override
    public void cancel() {
        if(running) {
            // Cancelling with interruption makes isCancelled() true; exportFiles checks it between
            // stages, and onCancelled runs instead of onPostExecute.
            exportTask.cancel(true);
            exportTask = null;
            running = false;
        }
    }

    /** @return true if ExportTask is running in fragment, false otherwise.*/
    public boolean isRunning() {
        return running;
    }

    /**
     * Takes the output directory and prefix, publishes percentage progress, and returns either
     * {zipPath, collagePath} or null when the export failed or was cancelled.
     */
    private class ExportTask extends AsyncTask<String, Integer, String[]> implements ZipCompress.ProgressCallbacks {

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[]) */
        @Override
        protected String[] doInBackground(String... params) {
            // Runs on the worker thread; the fragment fields it reads are shared with the UI
            // thread.
            return exportFiles(params);

        }

        @Override
        protected void onPostExecute(String[] result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so callbacks are notified of the start
            // before any progress arrives.
            running = true;
            if(callbacks != null) {
                callbacks.onCompressStarted();
            }
        }
        /**
         * Stages run in order: captions JSON, settings JSON, optional collage, optional resizing,
         * zip, cleanup. After each stage a cancellation check deletes everything created so far
         * and returns null.
         */
        protected String[] exportFiles(String ... params) {

            File outputDir = new File(params[0]);
            String fileNamePrefix = params[1];
            File captionsCacheFile = null;

            FileOutputStream outputStream = null;
            try {

                //Write captions into json file
                JSONObject jsonCaptions = widgetState.getJSONCaptions();
                // The temporary file gets a generated unique name inside the output directory; if
                // any step here throws, the export continues and the captions entry may be missing
                // or partially written.
                captionsCacheFile = File.createTempFile("captions_", ".json", outputDir);
                outputStream = new FileOutputStream(captionsCacheFile);
                outputStream.write(jsonCaptions.toString().getBytes());
            } catch(FileNotFoundException fne) {
                Log.e(logTag, "IOException writing to file for picture captions! " + fne.getMessage());
                fne.printStackTrace();

            } catch(IOException ioe) {
                Log.e(logTag, "IOException creationg temp file for picture captions! " + ioe.getMessage());
                ioe.printStackTrace();
            } catch(Exception e) {
                Log.e(logTag, "Exception on getting JSON representation of picture captions! " + e.getMessage());
                e.printStackTrace();
            } finally {
                /* Always close output streams */
                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }

                } catch (IOException e) {
                    Log.w(logTag, "Error closing outputStream: " + e.getMessage());
                }
            }

            // On cancellation only the captions file exists yet, so it is the only one removed.
            if(isCancelled()) {
                deleteFiles(null, null, null, null, captionsCacheFile, null);
                return null;
            }

            //write settings file
            File settingsCacheFile = null;
            outputStream = null;
            try {
                // Snapshot of the calendar display settings; each color falls back to a resource
                // color when the preference has never been set.
                JSONObject jsonSettings = new JSONObject();

                jsonSettings.put("pref_enable_frame", preferences.getBoolean("pref_enable_frame", false));
                jsonSettings.put("pref_binding_design", preferences.getString("pref_binding_design", "1"));
                jsonSettings.put("pref_enable_day_frames", preferences.getBoolean("pref_enable_day_frames", true));
                jsonSettings.put("pref_selected_font", preferences.getString("pref_selected_font", null));

                jsonSettings.put("prefsCurrentDayColorLight", preferences.getInt("prefsCurrentDayColorLight", activity.getResources().getColor(R.color.CURRENTDAY_LIGHT)));
                jsonSettings.put("prefsDayColorLight", preferences.getInt("prefsDayColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                jsonSettings.put("prefsSundayColorLight", preferences.getInt("prefsSundayColorLight", activity.getResources().getColor(R.color.SUNDAY_LIGHT)));
                jsonSettings.put("prefsSaturdayColorLight", preferences.getInt("prefsSaturdayColorLight", activity.getResources().getColor(R.color.SATURDAY_LIGHT)));
                jsonSettings.put("prefsBirthdayColorLight", preferences.getInt("prefsBirthdayColorLight", activity.getResources().getColor(R.color.BIRTHDAY_LIGHT)));
                jsonSettings.put("prefsMonthYearColorLight", preferences.getInt("prefsMonthYearColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                jsonSettings.put("prefsCaptionColorLight", preferences.getInt("prefsCaptionColorLight", activity.getResources().getColor(R.color.DAY_LIGHT)));
                jsonSettings.put("prefsEventColor", preferences.getInt("prefsEventColor", activity.getResources().getColor(R.color.DAY_LIGHT)));
                jsonSettings.put("prefsEventMarkerColor", preferences.getInt("prefsEventMarkerColor", activity.getResources().getColor(R.color.DAY_LIGHT_FAINT)));
                jsonSettings.put("prefsBackgroundColor", preferences.getInt("prefsBackgroundColor", activity.getResources().getColor(android.R.color.white)));
                jsonSettings.put("prefsBackgroundTransparency", preferences.getFloat("prefsBackgroundTransparency", 1f));

                jsonSettings.put("prefCalendarPictureDesign", preferences.getString("prefCalendarPictureDesign", ""));

                // Same pattern as the captions file: a failure is logged and settingsCacheFile
                // stays null or partial, and the export carries on.
                settingsCacheFile = File.createTempFile("settings_", ".json", outputDir);
                outputStream = new FileOutputStream(settingsCacheFile);
                outputStream.write(jsonSettings.toString().getBytes());
            } catch(FileNotFoundException fne) {
                Log.e(logTag, "IOException writing to file for picture captions! " + fne.getMessage());
                fne.printStackTrace();

            } catch(IOException ioe) {
                Log.e(logTag, "IOException creationg temp file for picture captions! " + ioe.getMessage());
                ioe.printStackTrace();
            } catch(JSONException je) {
                je.printStackTrace();
                Log.e(logTag, "JSONException on writing settings to object!");
            } catch(Exception e) {
                Log.e(logTag, "Exception on getting JSON representation of picture captions! " + e.getMessage());
                e.printStackTrace();
            } finally {
                /* Always close output streams */
                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }

                } catch (IOException e) {
                    Log.w(logTag, "Error closing outputStream: " + e.getMessage());
                }
            }

            if(isCancelled()) {
                deleteFiles(null, null, null, null, captionsCacheFile, settingsCacheFile);
                return null;
            }
            Bitmap collage = null;
            File collageFile = null;
            String collagePath = null;
            // Only pictureMode 1 produces a collage; any other value leaves collagePath null in
            // the result.
            if(pictureMode == 1) {
                try {
                    // An OutOfMemoryError while building the collage is caught, so the collage is
                    // skipped rather than ending the export.
                    collage = PictureUtils.getCollage(activity.getApplicationContext(), widgetState.getMainPicturesPaths(), 4);
                } catch(OutOfMemoryError e) {
                    //if we have an out of memory error creating collage, skip the collage.
                    Log.w(logTag, "Out of memory error creating collage, skipped.");
                }
                if(collage != null) {
                    outputStream = null;
                    try {
                        collageFile = File.createTempFile(fileNamePrefix + "_collage", ".jpg", outputDir);
                        outputStream = new FileOutputStream(collageFile);
                        // collagePath is set only when compression reports success; the collage
                        // file itself is kept after a successful export because its path is
                        // returned to the caller.
                        if(collage.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream)) {
                            collagePath = collageFile.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        Log.e(logTag, "IOException while saving collage image, exception: " + e.getMessage());
                    } finally {
                        if(outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Log.w(logTag, "Error closing FileOutputStream: " + e.getMessage());
                            }
                        }
                    }
                }
                if(isCancelled()) {
                    deleteFiles(null, collageFile, null, collage, captionsCacheFile, settingsCacheFile);
                    return null;
                }
            }

            //check if resized main pictures are needed
            //if so create them
            String[] zipPaths = new String[12 + 2]; //12 main picture paths +2 captions and settings
            String[] resizedPaths = null;
            // Passed to ZipCompress; it is true when the original pictures are zipped and false
            // when resized copies are zipped instead.
            boolean zipOriginalToo = true;
            if(maxPictureSize > 0) {

                zipOriginalToo = false;
                resizedPaths = new String[12];

                for(int i=0; i < resizedPaths.length; i++) {
                    //if current picture is null, skip resizing,
                    //this way the pictures array indices are compatible with the resized pictures array
                    if(widgetState.getMainPicturesPaths()[i] != null) {

                        Bitmap scaledBitmap = null;
                        boolean outOfMemoryError;
                        // On each out-of-memory error the target size shrinks by a quarter using
                        // integer division until it drops below 128. For example 1024 becomes 768,
                        // 576, 432, 324, 243, 183, 138 and then 104, where retrying stops and
                        // scaledBitmap stays null.
                        do {
                            outOfMemoryError = false;
                            try {
                                scaledBitmap = PictureUtils.decodeSampledBitmapFromFile(
                                        widgetState.getMainPicturesPaths()[i], maxPictureSize, maxPictureSize, 1.0f);
                            } catch(OutOfMemoryError e) {
                                outOfMemoryError = true;
                                maxPictureSize -= maxPictureSize/4;
                            }
                        } while(outOfMemoryError && maxPictureSize >=128);

                        if(scaledBitmap != null) {
                            // The name is built from the index and prefix, so an existing file
                            // with the same name in the output directory is overwritten.
                            resizedPaths[i] = outputDir.getAbsolutePath() + "/" + i + "_" + fileNamePrefix + "_piccal.jpg";
                            File resizedFile = new File(resizedPaths[i]);
                            outputStream = null;
                            try {
                                outputStream = new FileOutputStream(resizedFile);
                                // The boolean result of compress is not checked here; only an
                                // exception counts as failure.
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                                outputStream.flush();
                                outputStream.close();

                            } catch(Exception e) {
                                Log.e(logTag, "Error saving resized bitmap: " + widgetState.getMainPicturesPaths()[i]);
                                e.printStackTrace();
                                try {
                                    if(outputStream != null) outputStream.close();
                                } catch (IOException ignore) {
                                }
                                // Any exception while saving one picture aborts the whole export
                                // after deleting all intermediates, and deliverResult then
                                // receives null.
                                deleteFiles(null, collageFile, resizedPaths, collage, captionsCacheFile, settingsCacheFile);
                                return null;
                            }
                        } else {
                            Log.w(logTag, "Bitmap could not be decoded from file: " + widgetState.getMainPicturesPaths()[i]);
                        }
                    }
                    // Progress is (i * 100) / 12 with integer division, so i = 6 reports 50 and
                    // the last picture reports 91; zip progress follows afterwards.
                    publishProgress((i * 100)/ resizedPaths.length);
                    if(isCancelled()) {
                        deleteFiles(null, collageFile, resizedPaths, collage, captionsCacheFile, settingsCacheFile);
                        return null;
                    }
                }
                // Copies the resized paths, including null gaps, into the first twelve zip slots.
                System.arraycopy(resizedPaths, 0, zipPaths, 0, resizedPaths.length);
            } else {
                // Uses the original paths directly; the widget state must provide at least twelve
                // entries or arraycopy throws.
                System.arraycopy(widgetState.getMainPicturesPaths(), 0, zipPaths, 0, 12);
            }

            if(settingsCacheFile != null) {
                zipPaths[12] = settingsCacheFile.getAbsolutePath();
            }
            if(captionsCacheFile != null) {
                zipPaths[13] = captionsCacheFile.getAbsolutePath();
            }

            //compress all files into one zip
            zipper = new ZipCompress(outputDir.getAbsolutePath(), zipPaths, fileNamePrefix, null, zipOriginalToo, this);
            String zipFullPath = zipper.zip();

            // Intermediate files are removed whether or not zipping succeeded; the collage file is
            // left in place because its path may be returned.
            deleteFiles(null, null, resizedPaths, collage, captionsCacheFile, settingsCacheFile);

            // A null zip path counts as failure; a cancelled or failed export also removes the zip
            // and the collage file.
            if(isCancelled() || zipFullPath == null) {
                //delete files
                deleteFiles(zipFullPath, collageFile, null, null, null, null);
                return null;
            }
            return new String[] { zipFullPath, collagePath };
        }

        /**
         * Deletes all files that are not null
         * @param zip the full path of the zip file, can be null
         * @param collage the full path of the colage file, can be null
         * @param resizedPictures the array of full pathes of resized pictures, can be null
         * @param collageBitmap the bitmap representing the collage, can be null
         * @param captionsCacheFile the File object of the captions json file, can be null
         * @param settingsFile the File of the settings, can be null
         */
        private void deleteFiles(String zip, File collage, String[] resizedPictures, Bitmap collageBitmap, File captionsCacheFile, File settingsFile) {
            // Each deletion is independent and the boolean results of delete() are ignored, so a
            // file that cannot be removed is left without any report.
            if(zip != null) {
                new File(zip).delete();
            }
            if(collage != null) {
                collage.delete();
            }
            if(resizedPictures != null) {
                for(int i = 0; i < resizedPictures.length; i++) {
                    if(resizedPictures[i] != null) {
                        new File(resizedPictures[i]).delete();
                    }
                }
            }
            if(captionsCacheFile != null) {
                captionsCacheFile.delete();
            }
            if(settingsFile != null) {
                settingsFile.delete();
            }

        }


        /**
         * Only the first progress value is forwarded; publishProgress is always called with a
         * single value here.
         */
        protected void reportProgress(Integer... progress) {
            if(callbacks != null) {
                callbacks.onCompressProgress(progress[0]);
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled() */
        @Override
        protected void onCancelled() {
            //cleanup
            preferences = null;

            // Runs on the UI thread after cancellation; preferences was cleared just above, and
            // onAttach assigns it again.
            if(callbacks != null) {
                callbacks.onCompressCancelled();
            }
            running = false;
        }

        /**
         * Runs on the UI thread with the doInBackground result; a null result is reported as a
         * finish with both paths null rather than as a cancel.
         */
        protected void deliverResult(String[] picCalZipPath) {
            running = false;
            if(callbacks != null) {
                if(picCalZipPath != null) {
                    // Index 0 holds the zip path and index 1 the collage path, which is null when
                    // no collage was saved.
                    callbacks.onCompressFinished(picCalZipPath[0], picCalZipPath[1], pictureMode);
                } else {
                    callbacks.onCompressFinished(null, null, pictureMode);
                }
            }
        }

        @Override
        public void onZipProgressUpdate(int progress) {
            // Called from inside zipper.zip() on the worker thread; after cancellation the zipper
            // is asked to stop instead of reporting progress.
            if(!isCancelled()) {
                publishProgress(progress);
            } else {
                zipper.cancel();
            }
        }

        @Override
        public void onZipProgressIncrement(int offset) {
            // Reports the offset as a progress value, with the same cancellation handling as
            // onZipProgressUpdate.
            if(!isCancelled()) {
                publishProgress(offset);
            } else {
                zipper.cancel();
            }
        }
    }

}
