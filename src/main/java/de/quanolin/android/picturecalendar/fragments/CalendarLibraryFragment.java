/*
 * Browses the signed-in user's Google Drive folders as a list and lets the user import or share a
 * calendar file from it. The hosting activity supplies connection state through
 * refreshConnectionState and updateConnectionState. These switch between the sign-in views and the
 * file list, and start loader 0 with the folder id in a Bundle. DriveFileLoader results come back
 * through onLoadFinished into displayFiles, which swaps the adapter contents behind a fade of the
 * progress overlay. Navigation state lives in two shared fields, currentFolderId and
 * parentFolderId, which the row click handler, getView, navigateUp and refreshFolder all read or
 * write. The view fields are assigned by the subclass, so every method that touches them needs the
 * views to be bound first.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.ShareFromDriveActivity_;
import de.quanolin.android.picturecalendar.callbacks.Callbacks;
import de.quanolin.android.picturecalendar.dbo.DriveFileLoader;
import de.quanolin.android.picturecalendar.util.local.ListViewUtils;
import de.quanolin.android.picturecalendar.util.local.TrackingListener;

import java.text.DecimalFormat;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Holds the browsing logic. onAttach casts the host to three types and casts this instance to
 * ParallaxCalendarLibraryFragment, so it works only as that subclass inside a
 * PictureCalendarActivity.
 */
public class CalendarLibraryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<com.google.api.services.drive.model.File>> {

    SignInButton signInButton;

    PlusOneButton plusOneButton;

    TextView signInMessage;

    ListView remoteCalendarsList;

    FrameLayout libraryPage;

    LinearLayout progressOverlay;

    ImageView driveErrorImage;

    protected ProgressDialog progressDialog;

    private Callbacks.ListCallbacks callbacks;

    /**
     * True when the activity reports a Google sign-in; it can be true while the API client is not
     * yet connected, which refreshConnectionState treats as a reason to start sign-in again.
     */
    private boolean signedIn;

    private TrackingListener tracker;

    private CalendarListAdapter listAdapter;

    private PictureCalendarActivity calendarActivity;

    /**
     * Whether the Google API client is connected; it gates the refresh and Drive menu items and
     * refreshFolder.
     */
    boolean connected = false;

    /**
     * Drive id of the folder being listed; "root" is the id that onCreateLoader defaults to and
     * that openInDrive maps to the top-level page. The subclass saves and restores it across
     * recreation.
     */
    String currentFolderId = "root";

    /**
     * Target of the ".." row and of navigateUp; null until a folder is opened or getView renders a
     * parent or root row, both of which overwrite it.
     */
    private String parentFolderId = null;

    private QuickAction actionMenu;

    /**
     * Drive file whose row last opened the action menu; both import and share act on it.
     */
    private com.google.api.services.drive.model.File selectedFile;

    // Flag to determine whether scroll and parallax
    // effects are active.
    boolean scrollListenerAttached = false;

    ImageView dropShadowTop;

    ParallaxScrollView contentScrollView;

    ImageView dropShadowBottom;

    /**
     * Five times the top drop shadow dimension in pixels; the scroll distance over which the top
     * shadow fades in.
     */
    private int topShadowHeight;

    /**
     * Set once updateConnectionState has run at least once.
     */
    boolean signInStateKnown = false;

    private int bottomShadowHeight;

    /**
     * True when onViewStateRestored received a saved state bundle.
     */
    boolean stateRestored;

    /**
     * Set while a sign-in or folder load is pending, and cleared when files are displayed or the
     * client is reported disconnected.
     */
    private boolean loading;

    /**
     * Cached in onActivityCreated and null before that, so updateConnectionState needs the
     * activity to be created before it can start a load.
     */
    private LoaderManager loaderManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the list callbacks are checked here, but the casts below also require the host to
        // implement TrackingListener and to be a PictureCalendarActivity; otherwise a
        // ClassCastException is thrown.
        if (!(activity instanceof Callbacks.ListCallbacks)) {
            throw new IllegalStateException(
                    "Activity must implement the CalLibraryCallbacks interface.");
        }
        this.callbacks = (Callbacks.ListCallbacks) activity;
        this.tracker = (TrackingListener) activity;
        this.calendarActivity = (PictureCalendarActivity) activity;
        // Registers this fragment with the host as soon as it is attached; the cast succeeds only
        // for the parallax subclass.
        this.callbacks.onLibraryFragmentReady((ParallaxCalendarLibraryFragment) this);
        // A new attachment starts without scroll effects until initParallax runs again.
        scrollListenerAttached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached here because updateConnectionState and restartLoader need it, and the loader
        // manager is only available once the activity exists.
        loaderManager = getLoaderManager();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                super.onViewStateRestored(savedInstanceState);
        }
        // Records whether this is a recreation with saved state (non-null bundle) or a fresh view
        // (null).
        stateRestored = savedInstanceState != null;
    }

    /**
     * Computes the drop shadow heights and attaches the scroll listener
     * when the first tab is active.
     */
    void initParallax() {
        scrollListenerAttached = true;
        // Worked example: a 4 px top shadow resource gives a 20 px fade range for scrollListener.
        // The bottom height is derived the same way.
        topShadowHeight = 5 * calendarActivity.getResources()
                .getDimensionPixelSize(R.dimen.dropshadow_top_height);
        bottomShadowHeight = 5 * calendarActivity.getResources()
                .getDimensionPixelSize(R.dimen.dropshadow_bottom_height);
        // The scroll listener is attached only when tab 0 is showing; otherwise it stays detached
        // until addScrollListener is called.
        if (calendarActivity.getActiveTab() == 0) {
            addScrollListener();
        }

    }

    /**
     * Starts sign-in. It fades in the progress overlay, hides the sign-in button and message once
     * the fade starts, then asks the host to sign in. The view parameter is not read.
     */
    void showProgressOverlay(View item) {
        YoYo.with(Techniques.FadeIn).duration(250L)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        progressOverlay.setVisibility(View.VISIBLE);
                        signInButton.setVisibility(View.GONE);
                        signInMessage.setVisibility(View.GONE);
                    }
                }).playOn(progressOverlay);
        driveErrorImage.setVisibility(View.GONE);
        loading = true;
        // Sign-in is requested at once, not after the animation. The overlay stays until
        // displayFiles fades it out or updateConnectionState(false) hides it.
        callbacks.signIn();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the connection each time the fragment resumes, so coming back from sign-in or
        // another activity reloads the list.
        refreshConnectionState();
    }

    /**
     * Derives two flags. signedIn comes from the activity; connected comes from the connection
     * fragment's API client, and a missing fragment or client counts as disconnected. Signed in
     * but disconnected shows the overlay and requests sign-in. Only a connected client goes on to
     * updateConnectionState; the disconnected UI is not set from this method.
     */
    public void refreshConnectionState() {
        signedIn = calendarActivity.isConnectedToGoogle();
        connected = false;
        if (calendarActivity.getConnectionFragment() != null
                && calendarActivity.getConnectionFragment().getGoogleApiClient() != null) {
            connected = calendarActivity.getConnectionFragment()
                    .getGoogleApiClient().isConnected();
        }
        // This branch reads the connection fragment and client without the null checks above, so
        // signedIn being true requires both to exist.
        if (signedIn && !connected) {
            showProgressOverlay(getView());
            // Read again after requesting sign-in, so a client that is already connected goes
            // straight on to the list.
            connected = calendarActivity.getConnectionFragment()
                    .getGoogleApiClient().isConnected();
        }
        if (connected) {
            updateConnectionState(connected);
        }
    }

    /**
     * Switches the page between the connected file browser and the sign-in prompt, and notifies
     * the host afterwards in both cases. When connected, it shows the scroll content, installs the
     * row click handler, creates the adapter once and calls initLoader for currentFolderId.
     * initLoader reuses an existing loader 0 instead of reloading. When disconnected, it shows the
     * sign-in views and destroys loader 0 so no stale results are delivered.
     */
    public void updateConnectionState(boolean connected) {
        this.connected = connected;
        signInStateKnown = true;
        loading = true;
        if (connected) {
            driveErrorImage.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            signInMessage.setVisibility(View.GONE);
            plusOneButton.setVisibility(View.VISIBLE);
            plusOneButton.initialize(
                    "https://play.google.com/store/apps/details?id=example.appmaker.android.picturecalendar",
                    9500);
            contentScrollView.setVisibility(View.VISIBLE);
            remoteCalendarsList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // The row tags set in getView decide the action. ".." moves to
                            // parentFolderId, "FOLDER" descends into the row's id tag, and
                            // anything else is a file row that opens the action menu.
                            if (view.getTag(R.integer.tag_key_type)
                                    .toString().equals("..")) {
                                Bundle loaderManagerArgs = new Bundle();
                                currentFolderId = parentFolderId;
                                loaderManagerArgs.putString(
                                        "LOADER_MANAGER_ARGS_PARENTDIR",
                                        currentFolderId);
                                restartLoader(0, loaderManagerArgs);
                            } else if (view.getTag(R.integer.tag_key_type)
                                    .toString().equals("FOLDER")) {

                                Bundle loaderManagerArgs = new Bundle();
                                // The parent is recorded before currentFolderId changes. Example:
                                // opening folder B from the root sets parentFolderId to "root" and
                                // currentFolderId to B. getView may overwrite parentFolderId again
                                // when the new listing contains a parent or root row.
                                parentFolderId = currentFolderId;
                                currentFolderId = view.getTag(R.integer.tag_key_id).toString();
                                loaderManagerArgs.putString(
                                        "LOADER_MANAGER_ARGS_PARENTDIR",
                                        currentFolderId);
                                restartLoader(0, loaderManagerArgs);
                            } else {
                                showItemActions(view);
                            }
                        }
                    });
            // The adapter is created only once, so later reconnects keep the same list binding and
            // only the loader reloads.
            if (listAdapter == null) {
                listAdapter = new CalendarListAdapter(this.calendarActivity);
                remoteCalendarsList.setAdapter(listAdapter);
            }

            Bundle loaderManagerArgs = new Bundle();
            loaderManagerArgs.putString("LOADER_MANAGER_ARGS_PARENTDIR",
                    currentFolderId);
            // Start calendar file browser if connected.
            loaderManager.initLoader(0, loaderManagerArgs, this);
        } else {
            plusOneButton.setVisibility(View.GONE);
            driveErrorImage.setVisibility(View.GONE);
            progressOverlay.setVisibility(View.GONE);
            contentScrollView.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);

            signInMessage.setVisibility(View.VISIBLE);
            // Null check because this branch can run before onActivityCreated has cached the
            // loader manager.
            if (loaderManager != null) {
                loaderManager.destroyLoader(0);
            }
            loading = false;
        }
        // The host is notified after the views are updated, whichever branch ran.
        callbacks.onConnectionStateUpdated();
    }

    /**
     * Fades in the progress overlay and reloads with the new folder args. restartLoader on loader
     * 0 discards any load in flight, so only the newest folder's result reaches onLoadFinished.
     */
    private void restartLoader(int id, Bundle args) {
        YoYo.with(Techniques.FadeIn).duration(250L)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        progressOverlay.setVisibility(View.VISIBLE);
                    }
                }).playOn(progressOverlay);
        driveErrorImage.setVisibility(View.GONE);

        loading = true;
        loaderManager.restartLoader(0, args, this);

    }

    /**
     * Builds a DriveFileLoader for the folder id in args, using "root" when args is null. If the
     * loader constructor throws IllegalArgumentException, the error is logged and reported to the
     * tracker and null is returned.
     */
    @Override
    public Loader<List<com.google.api.services.drive.model.File>> onCreateLoader(int id,
                                                               Bundle args) {
        try {
            String parentDir = "root";
            if (args != null) {
                // A non-null Bundle without this key yields null here, not "root".
                parentDir = args.getString("LOADER_MANAGER_ARGS_PARENTDIR");
            }
            return new DriveFileLoader(this.calendarActivity
                    .getApplicationContext(),
                    this.calendarActivity.getConnectionFragment()
                            .getCredential(), parentDir);
        } catch (IllegalArgumentException e) {
            Log.e("FragmentCalLibrary", "Exception getting a new Driverloader: "+e.getMessage());
            tracker.reportException(e, true);
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<com.google.api.services.drive.model.File>> loader,
                               List<com.google.api.services.drive.model.File> files) {
        displayFiles(loader, files);
    }

    /**
     * Fades out the progress overlay after 100 ms. When that fade starts, the adapter contents are
     * swapped and both the list and the scroll view go back to the top; the overlay is hidden when
     * the fade ends or is cancelled. Apart from the animation, a null result shows an error
     * snackbar, hides the list and fades in the error image. A non-empty result hides the error
     * image and fades the list back in if an earlier error hid it. An empty non-null list changes
     * no visibility.
     */
    public void displayFiles(Loader<List<com.google.api.services.drive.model.File>> loader,
                             final List<com.google.api.services.drive.model.File> files) {
        YoYo.with(Techniques.FadeOut).delay(100L).duration(500L)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        progressOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                        progressOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                        if (listAdapter != null) {
                            listAdapter.replaceItems(files);
                            ListViewUtils.scrollListToTop(calendarActivity,
                                    remoteCalendarsList);
                            contentScrollView.setScrollY(0);
                        } else {
                            Log.w("FragmentCalLibrary",
                                    "mDriveListAdapter null, no data can be shown.");
                        }
                    }
                }).playOn(progressOverlay);

        // A null list is handled as a read error. The isDetached check keeps this from running for
        // a fragment no longer attached to its activity.
        if (files == null && !isDetached()) {
            if (calendarActivity != null) {
                showMessage(calendarActivity
                        .getString(R.string.errorReadingFilesFromDrive), Snackbar.LENGTH_LONG);
            }
            remoteCalendarsList.setVisibility(View.GONE);
            YoYo.with(Techniques.FadeIn)
                    .duration(250L)
                    .playOn(driveErrorImage);
        } else if (files != null && !files.isEmpty()) {
            driveErrorImage.setVisibility(View.GONE);
            if (remoteCalendarsList.getVisibility() == View.GONE) {
                YoYo.with(Techniques.FadeIn)
                        .duration(500L)
                        .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                            }

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                                remoteCalendarsList
                                        .setVisibility(View.VISIBLE);
                            }
                        }).playOn(remoteCalendarsList);
            }
        }
        // Cleared right away, while the fade animations are still running.
        loading = false;
    }

    /**
     * replaceItems(null) empties the list without adding anything when loader 0 is reset.
     */
    @Override
    public void onLoaderReset(Loader<List<com.google.api.services.drive.model.File>> loader) {
        if (listAdapter != null) {
            listAdapter.replaceItems(null);
        }
    }

    /**
     * Builds a new two-entry popup for a file row. Action id 1 imports and id 2 shares; these ids
     * match the cases in the click listener's switch. selectedFile is read from the row's file tag
     * before the popup shows, so both actions act on this row.
     */
    private void showItemActions(View view) {
        actionMenu = new QuickAction(getActivity().getApplicationContext(),
                0, true);

        selectedFile = (com.google.api.services.drive.model.File) view
                .getTag(R.integer.tag_key_file);
        ActionItem actionImport = new ActionItem(
                1,
                calendarActivity.getString(R.string.action_import),
                calendarActivity.getResources().getDrawable(
                        R.drawable.ic_action_import_calendar));
        ActionItem actionShare = new ActionItem(2,
                calendarActivity.getString(R.string.action_share), calendarActivity.getResources().getDrawable(
                R.drawable.ic_action_share_calendar_pink));

        actionMenu.addActionItem(actionImport);
        actionMenu.addActionItem(actionShare);
        actionMenu
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        switch (actionId) {
                            case 1:
                                importSelectedFile();
                                break;
                            case 2:
                                shareSelectedFile();
                                break;
                        }
                    }
                });
        // The dismiss listener does nothing, so dismissing the popup leaves selectedFile set.
        actionMenu.setOnDismissListener(dismissListener);
        actionMenu.show(view);

    }

    QuickAction.OnDismissListener dismissListener = new QuickAction.OnDismissListener() {

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Asks for confirmation through the activity's overwrite dialog. Only the positive button
     * passes selectedFile to the host's onFileSelected; the negative button only sends a tracking
     * event. Both buttons dismiss the dialog.
     */
    protected void importSelectedFile() {
        tracker.sendEvent("Library", "ActionStartImportFromDrive",
                "User selected a calendar to import from Drive");

        PictureCalendarActivity.showOverwriteConfirm(calendarActivity,
                getFragmentManager(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callbacks != null) {
                            callbacks
                                    .onFileSelected(selectedFile);
                        }
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.sendEvent(
                                "Library",
                                "ActionNegative",
                                "User cancelled Drive Import");
                        dialog.dismiss();
                    }
                });

    }

    /**
     * Opens the share screen with the selected file's id, thumbnail link and download URL plus the
     * account name. Request code 11500 must match the case in the subclass's onActivityResult.
     */
    private void shareSelectedFile() {
        Intent intent = new Intent(calendarActivity, ShareFromDriveActivity_.class);
        intent.setAction("example.appmaker.android.picturecalendar.INTENT_ACTION_SHARE_FROM_DRIVE");
        intent.putExtra("EXTRA_DRIVE_FILE_ID", selectedFile.getId());
        intent.putExtra("EXTRA_THUMBNAIL_URL", selectedFile.getThumbnailLink());
        intent.putExtra("EXTRA_DOWNLOAD_URL", selectedFile.getDownloadUrl());
        intent.putExtra("EXTRA_ACCOUNT_NAME", calendarActivity.getAccountName());
        startActivityForResult(intent, 11500);
    }

    /**
     * Maps the share screen's result code to a snackbar. RESULT_OK (-1) and 2 report success; 1
     * and RESULT_CANCELED (0) report an error; any other code shows nothing. data is not read.
     */
    void handleShareResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
            case 2:
                showMessage(getString(R.string.msgCalendarShared), Snackbar.LENGTH_LONG);
                break;
            case 1:
            case Activity.RESULT_CANCELED:
                showMessage("Error sharing file!", Snackbar.LENGTH_LONG);
                break;
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Refresh and open-in-Drive both follow the connected flag, so they are hidden until the
        // API client connects.
        menu.findItem(R.id.action_refresh).setVisible(connected);
        menu.findItem(R.id.action_drive).setVisible(connected);
    }

    /**
     * Reloads the current folder through restartLoader; it does nothing while disconnected, so no
     * loader starts without a client.
     */
    void refreshFolder() {

        if (connected) {
            Bundle loaderManagerArgs = new Bundle();
            loaderManagerArgs.putString(
                    "LOADER_MANAGER_ARGS_PARENTDIR", currentFolderId);
            restartLoader(0, loaderManagerArgs);
        }
    }

    /**
     * Builds a web address for the current folder and opens it with an ACTION_VIEW intent. The
     * root id, compared ignoring case, maps to the top-level page; any other id is appended to the
     * folders path.
     */
    void openInDrive() {
        String folderUrl;
        if (currentFolderId.equalsIgnoreCase("root")) {
            folderUrl = "https://drive.google.com/?authuser=0#my-drive";
        } else {
            folderUrl = "https://drive.google.com/?authuser=0#folders"
                    + "/" + currentFolderId;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(folderUrl));
        startActivity(i);
    }

    /**
     * The snackbar is anchored to libraryPage, so that view must be bound when this runs.
     */
    protected void showMessage(String message, int length) {
          Snackbar.make(libraryPage, message, length).show();
    }

    /**
     * Adapter of Drive file entries. Each row carries the tags the click handler reads:
     * tag_key_type ("FOLDER", "FILE" or ".."), tag_key_id, and for files tag_key_file.
     */
    public class CalendarListAdapter extends
            ArrayAdapter<com.google.api.services.drive.model.File> {

        private final LayoutInflater inflater;

        public CalendarListAdapter(Context context) {
            // The built-in two-line layout passed here is never used for rows, because getView
            // always inflates one of its own layouts.
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears the adapter, then adds each entry in order; a null list leaves it empty.
         */
        public void replaceItems(List<com.google.api.services.drive.model.File> entries) {
            clear();
            if (entries != null) {
                for (com.google.api.services.drive.model.File entry : entries) {
                    add(entry);
                }
            }
        }

        /**
         * Picks one of five row types from the entry, inflates a new row every time without
         * reusing convertView, then fills in the title and tags. Type 0 is a folder without a ".."
         * key. Type 2 is a folder with a ".." key and at least one parent, and type 3 a ".."
         * folder with no parents. Type 1 is a shared file whose owner names do not include the
         * signed-in account. Type 4 is any other file.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = 0;
            com.google.api.services.drive.model.File item = getItem(position);
            List<com.google.api.services.drive.model.ParentReference> parents = item.getParents();
            if (item.getMimeType().equals("application/vnd.google-apps.folder")) {
                // folder layout
                if (!item.containsKey("..")) {
                    // regular folder layout
                    type = 0;
                } else if (!parents.isEmpty()) {
                    // parent folder layout
                    type = 2;
                } else {
                    // Drive root layout
                    type = 3;
                }
            } else {
                // Ownership is decided by comparing the file's owner names with the account name
                // that the Plus account API returns for the connection fragment's client.
                if (item.getShared()
                        && !item.getOwnerNames()
                        .contains(
                                Plus.AccountApi
                                        .getAccountName(calendarActivity
                                                .getConnectionFragment()
                                                .getGoogleApiClient()))) {
                    // shared file layout
                    type = 1;
                } else {
                    // regular file layout
                    type = 4;
                }
            }
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    // folder layout
                    convertView = inflater.inflate(
                            R.layout.calendar_list_folder, parent, false);
                    break;
                case 1:
                    // shared file
                    convertView = inflater.inflate(
                            R.layout.calendar_list_shared, parent, false);
                    break;
                case 2:
                    // parent folder layout
                    convertView = inflater.inflate(
                            R.layout.calendar_list_parent, parent, false);
                    break;
                case 3:
                    // Drive root layout
                    convertView = inflater.inflate(R.layout.calendar_list_root,
                            parent, false);
                    break;
                case 4:
                    // regular file
                    convertView = inflater.inflate(R.layout.calendar_list_item,
                            parent, false);
                    break;
                default:
                    Log.w("FragmentCalLibrary",
                            "Error selecting layout for Calendar List Item, itemType was: "
                                    + type);
                    break;
            }

            // Every row layout needs these three ids; the title is set for every row type, the
            // subtitle only for files, and the icon is stored but not set here.
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tvItemText);
            holder.subtitleView = (TextView) convertView
                    .findViewById(R.id.tvItemSubText);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.ivItemImage);
            convertView.setTag(holder);
            holder.titleView.setText(item.getTitle());
            // The id tag is set here for every row; parent rows overwrite it below with the
            // parent's id.
            convertView.setTag(R.integer.tag_key_id, item.getId());
            switch (type) {
                case 0:
                    // regular folder
                    convertView
                            .setTag(R.integer.tag_key_type, "FOLDER");
                    break;
                case 4:
                    // regular file
                case 1:
                    // shared file
                    Float itemSize = Float.valueOf(0.0f);
                    if (item.getFileSize() != null) {
                        itemSize = Float.valueOf(
                                item.getFileSize().longValue()
                                        / 1024.0f);
                    }
                    String fileSizeUnit = " kB";
                    if (itemSize >= 1024f) {
                        itemSize = itemSize / 1024;
                        fileSizeUnit = " MB";
                    }
                    DecimalFormat twoDForm = new DecimalFormat(",##0.0");
                    holder.subtitleView.setText(twoDForm
                            .format(itemSize) + fileSizeUnit);
                    convertView
                            .setTag(R.integer.tag_key_type,
                                    "FILE");
                    convertView.setTag(R.integer.tag_key_file, item);
                    break;
                case 2:
                    // Parent
                    convertView
                            .setTag(R.integer.tag_key_type, "FOLDER");
                    // A parent row acts as a folder that opens its first parent. Rendering it also
                    // records that id as parentFolderId for navigateUp.
                    convertView.setTag(R.integer.tag_key_id,
                            parents.get(0).getId());
                    parentFolderId = parents.get(0).getId();
                    break;
                case 3:
                    // Root
                    convertView
                            .setTag(R.integer.tag_key_type, "..");
                    convertView.setTag(R.integer.tag_key_id,
                            item.getId());
                    // Rendering the root row sets parentFolderId to "root", so navigateUp then
                    // returns false.
                    parentFolderId = "root";
                    break;
                default:
                    Log.w("FragmentCalLibrary",
                            "Error selecting layout for Calendar List Item, itemType was: "
                                    + type);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Holds a row's three views. It is stored as the row's default tag but not read back, since
     * rows are always newly inflated.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
    }

    /**
     * Loads parentFolderId and returns true, unless it is null or "root"; in that case it returns
     * false and leaves the back action to the caller. currentFolderId becomes the parent, but
     * parentFolderId is not changed here; the next listing's parent or root row updates it.
     */
    public boolean navigateUp() {
        if (parentFolderId != null) {
            if (!parentFolderId.equals("root")) {
                Bundle loaderManagerArgs = new Bundle();
                currentFolderId = parentFolderId;
                loaderManagerArgs.putString(
                        "LOADER_MANAGER_ARGS_PARENTDIR",
                        currentFolderId);
                restartLoader(0, loaderManagerArgs);
                return true;
            }

        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if one was assigned; the shown code never assigns it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both methods need contentScrollView to be bound, and they share the one scrollListener
     * instance so that removal matches the earlier add.
     */
    public void removeScrollListener() {
        contentScrollView.getViewTreeObserver()
                .removeOnScrollChangedListener(scrollListener);
    }

    public void addScrollListener() {
        contentScrollView.getViewTreeObserver()
                .addOnScrollChangedListener(scrollListener);
    }

    /**
     * Fades in the top drop shadow while the content scroll view is scrolled
     * within the shadow's height from its top.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {

            int scrollY = contentScrollView.getScrollY(); // For ScrollView

            // Alpha rises linearly from 0 at the top to 1 at topShadowHeight and stays at 1
            // beyond. Example: with a 20 px range, scrollY 5 gives 1 - 15/20 = 0.25.
            float alpha = Float.valueOf(1);
            if (scrollY < topShadowHeight) {
                alpha = (1 - (topShadowHeight - scrollY) / Float.valueOf(topShadowHeight));
            }
            dropShadowTop.setAlpha(alpha);
        }

    };

}
