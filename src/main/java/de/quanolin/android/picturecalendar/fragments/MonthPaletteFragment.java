/*
 * Retained, headless fragment that holds state which must survive activity recreation. This covers
 * one bitmap and one colour palette per month, plus the Drive service, credential, auth token,
 * Google API client, connection result, widget state and billing helper set by the activity. Month
 * arrays are indexed by the Calendar month constants, so January is 0 and December is 11, and
 * every month accessor validates the index first. After each attachment it notifies the activity
 * through onFragmentReady so the activity can pick its stored state back up.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import androidx.palette.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.callbacks.Callbacks;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendar.billing.util.BillingHelper;

import java.util.Calendar;

/**
 * This class retains the month bitmaps and palettes across configuration changes.
 */
public class MonthPaletteFragment extends Fragment implements Palette.PaletteAsyncListener {
  /**
   * String used for logging
   */
  public static final String TAG = MonthPaletteFragment.class.getSimpleName();
  private BillingHelper fileInfo;
  private HttpRequestInitializer credential;
  private boolean loaded = false;
  private boolean folderUsed = false;

  private String authToken;
  private Callbacks.FragmentReadyListener listener;
  private com.google.api.services.drive.Drive driveService;
  private WidgetState widgetState = null;
  private PictureCalendarActivity activity;
  /**
   * Indexed by the Calendar month constant; null means no picture for that month.
   */
  private Bitmap[] bitmaps = new Bitmap[12];
  private Palette.PaletteAsyncListener paletteListener;
  private Palette[] palettes = new Palette[12];
  private final Object lock = new Object();
  private GoogleApiClient googleApiClient;
  private ConnectionResult connectionResult;
  private ProgressDialog progressDialog;

  /**
   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof Callbacks.ListCallbacks)) {
      throw new IllegalStateException("Activity must implement the CalLibraryCallbacks interface.");
    }
    listener = (Callbacks.FragmentReadyListener) activity;
    this.activity = (PictureCalendarActivity) activity;
  }

  public com.google.api.services.drive.Drive getDriveService() {
    return driveService;
  }

  public void setDriveService(com.google.api.services.drive.Drive driveService) {
    this.driveService = driveService;
  }

  public Palette getPalette(int month) {
    checkMonth(month);
    return palettes[month];
  }

  private void checkMonth(int month) throws IllegalArgumentException {
    // Accepts 0 through 11, so a 1-based December of 12 throws IllegalArgumentException.
    if (month < Calendar.JANUARY || month > Calendar.DECEMBER) {
      throw new IllegalArgumentException("month has to be between Calendar.JANUARY and Calendar.DECEMBER (" + month + ")!");
    }
  }

  public void setMonthBitmap(int month, Bitmap bitmap, Palette.PaletteAsyncListener listener) {
    checkMonth(month);
    bitmaps[month] = bitmap;
    paletteListener = listener;
    if (bitmap != null) {
      // Palette.generate runs on the calling thread, so a large bitmap holds that thread up; the
      // listener is then called immediately with the new palette.
      palettes[month] = Palette.generate(bitmap);
      notifyPaletteListener(month, listener);
    } else {
      // Clearing a month drops its palette without calling the listener.
      palettes[month] = null;
    }
  }

  /** Notify the listener
   * @param month is the month to send.
   * @param listener is the listener to notify.
   */
  void notifyPaletteListener(final int month, final Palette.PaletteAsyncListener listener) {
    // Invoked synchronously from setMonthBitmap rather than through an asynchronous palette task.
    listener.onGenerated(palettes[month]);
  }

  public Bitmap getBitmap(int month) {
    checkMonth(month);
    return bitmaps[month];
  }

  public GoogleApiClient getGoogleApiClient() {
    return googleApiClient;
  }

  public void setGoogleApiClient(GoogleApiClient googleApiClient) {
    this.googleApiClient = googleApiClient;
  }

  public ConnectionResult getConnectionResult() {
    return connectionResult;
  }

  public void setConnectionResult(ConnectionResult connectionResult) {
    this.connectionResult = connectionResult;
  }

  public ProgressDialog getProgressDialog() {
    if (progressDialog == null) {
      // Built lazily against the activity attached at call time; onDetach drops it so a later call
      // makes a dialog for the new activity instead of the destroyed one.
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(getString(R.string.msgSigningIn));
    }
    return progressDialog;
  }

  /**
   * @see Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining keeps the bitmaps, palettes and service objects when the activity is recreated;
    // onCreate then runs only once, so the bitmap reset here does not wipe data on rotation.
    setRetainInstance(true);
    bitmaps = new Bitmap[12];
  }

  /**
   * @see Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Fires on every new activity, letting it fetch the retained state.
    listener.onFragmentReady(this);
  }

  /**
   * @see Fragment#onCreateView
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return null;
  }

  /**
   * @see Fragment#onViewCreated
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * @see Fragment#onDestroyView
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * @see Fragment#onDetach
   */
  @Override
  public void onDetach() {
    super.onDetach();
    progressDialog = null;
  }

  /**
   * @see Fragment#onStart
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * @see Fragment#onResume
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * @see Fragment#onPause
   */
  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * @see Fragment#onStop
   */
  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * @see Fragment#onDestroy
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Plain holders: each setter stores a reference that the activity reads back after recreation,
   * with no validation.
   */
  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public WidgetState getWidgetState() {
    return widgetState;
  }

  public void setWidgetState(WidgetState widgetState) {
    this.widgetState = widgetState;
  }

  public BillingHelper getFileInfo() {
    return fileInfo;
  }

  public void setFileInfo(BillingHelper fileInfo) {
    this.fileInfo = fileInfo;
  }

  public HttpRequestInitializer getCredential() {
    return credential;
  }

  public void setCredential(HttpRequestInitializer credential) {
    this.credential = credential;
  }

  public boolean isFolderUsed() {
    return folderUsed;
  }

  public void setFolderUsed(boolean folderUsed) {
    this.folderUsed = folderUsed;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  @Override
  public void onGenerated(Palette palette) {
    // The fragment only implements the listener interface; palettes go to the listener passed to
    // setMonthBitmap, so any call here fails fast.
    throw new IllegalStateException("This method should never be called!");
  }

  public void resetBitmaps() {
    // Fresh 12-slot arrays drop every month's picture and palette at once, without notifying any
    // listener.
    bitmaps = new Bitmap[12];
    palettes = new Palette[12];
  }
}
