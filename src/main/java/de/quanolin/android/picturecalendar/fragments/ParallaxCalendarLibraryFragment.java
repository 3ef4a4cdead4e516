/*
 * Binds the layout's views into the base fragment's fields, wires up the sign-in button and
 * options menu, and keeps currentFolderId across recreation. With the AndroidAnnotations API,
 * onCreate registers this object with an OnViewChangedNotifier and onCreateView inflates the
 * parallax library layout. onViewCreated then notifies the notifier, so onViewChanged looks up
 * each view by id and calls initParallax. Several base methods are overridden to queue their base
 * version on the UI thread through UiThreadExecutor. onDestroyView sets the view fields to null
 * again, so base methods that use them must not run between then and the next onViewChanged.
 */
package de.quanolin.android.picturecalendar.fragments;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusOneButton;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.quanolin.android.picturecalendar.R;

import java.util.List;

public final class ParallaxCalendarLibraryFragment extends
        CalendarLibraryFragment implements HasViews, OnViewChangedListener {

    /**
     * Collects view-change listeners during onCreate, and in onViewCreated tells them the views
     * exist.
     */
    private final OnViewChangedNotifier helper = new OnViewChangedNotifier();

    private View rootView;

    /**
     * Routes loader results through this class's displayFiles, which queues the base display on
     * the UI thread.
     */
    @Override
    public void onLoadFinished(
            Loader<List<com.google.api.services.drive.model.File>> loader,
            List<com.google.api.services.drive.model.File> files) {
        displayFiles(loader, files);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The static notifier is swapped in only while setupDelegate runs, so
        // registerOnViewChangedListener targets this fragment's helper; the previous notifier is
        // put back afterwards.
        final OnViewChangedNotifier previousHelper = OnViewChangedNotifier
                .replaceNotifier(helper);
        setupDelegate(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
    }

    /**
     * Looks up ids in the inflated root; returns null before onCreateView and after onDestroyView.
     */
    @Override
    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Uses the base class's view if it returns one; otherwise inflates the parallax layout
        // without attaching it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pic_cal_library_parallax,
                    container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every bound view with the view hierarchy; onViewChanged binds them again for
        // the next view.
        rootView = null;
        signInButton = null;
        plusOneButton = null;
        signInMessage = null;
        remoteCalendarsList = null;
        libraryPage = null;
        progressOverlay = null;
        driveErrorImage = null;
        contentScrollView = null;
        dropShadowTop = null;
        dropShadowBottom = null;
    }

    private void setupDelegate(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The folder is restored in onCreate, before any view exists, so the first initLoader in
        // updateConnectionState already uses the saved folder.
        restoreFolderId(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once the view exists, so the field lookups below see the new
        // hierarchy.
        helper.notifyViewChanged(this);
    }

    /**
     * Returns a new builder for this fragment.
     */
    public static ParallaxCalendarLibraryFragmentBuilder newBuilder() {
        return new ParallaxCalendarLibraryFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews injectable) {
        // These lookups go through this class's findViewById on rootView; an id missing from the
        // layout leaves its field null.
        signInButton = (SignInButton) injectable.findViewById(R.id.signInButton);
        plusOneButton = (PlusOneButton) injectable.findViewById(R.id.plusOneButton);
        signInMessage = (TextView) injectable.findViewById(R.id.tvSignInMessage);
        remoteCalendarsList = (ListView) injectable.findViewById(R.id.lvRemoteCalendars);
        libraryPage = (FrameLayout) injectable.findViewById(R.id.lyt_LibraryPage);
        progressOverlay = (LinearLayout) injectable.findViewById(R.id.lyt_ProgressBarOverlay);
        driveErrorImage = (ImageView) injectable.findViewById(R.id.ivPicCalDriveError);
        contentScrollView = (ParallaxScrollView) injectable.findViewById(R.id.psvContent);
        dropShadowTop = (ImageView) injectable.findViewById(R.id.ivDropShadowTop);
        dropShadowBottom = (ImageView) injectable.findViewById(R.id.ivDropShadowBottom);
        // Clicking sign-in shows the overlay and asks the host to sign in through
        // showProgressOverlay.
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showProgressOverlay(view);
                }
            });
        }
        // Parallax setup reads contentScrollView and dropShadowTop, so it runs only after the
        // lookups above.
        initParallax();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_pic_cal_library, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh reloads the current folder; the Drive item opens it outside the app; other items
        // go to the base class.
        if (itemId == R.id.action_refresh) {
            refreshFolder();
            return true;
        } else if (itemId == R.id.action_drive) {
                openInDrive();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreFolderId.
        outState.putString("mCurrentFolderId", currentFolderId);

    }

    private void restoreFolderId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key sets currentFolderId to null.
            currentFolderId = savedInstanceState.getString("mCurrentFolderId");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Only the request code used by shareSelectedFile is handled; other results are
            // ignored.
            case 11500:
                handleShareResult(resultCode, data);
                break;

        }
    }

    @Override
    public void updateConnectionState(
            final boolean connected) {
        // Queues the base update on the UI thread with zero delay, so it runs after this call
        // returns and can touch views.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        ParallaxCalendarLibraryFragment.super
                                .updateConnectionState(connected);
                    }
                }, 0L);
    }

    @Override
    public void displayFiles(
            final Loader<List<com.google.api.services.drive.model.File>> loader,
            final List<com.google.api.services.drive.model.File> files) {
        // Queues the base display on the UI thread the same way, so loader results reach views
        // only on that thread.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        ParallaxCalendarLibraryFragment.super
                                .displayFiles(loader, files);
                    }
                }, 0L);
    }

    @Override
    protected void importSelectedFile() {
        // The confirmation dialog is shown from the UI thread even when the popup callback runs
        // elsewhere.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        ParallaxCalendarLibraryFragment.super
                                .importSelectedFile();
                    }
                }, 0L);
    }

    @Override
    protected void showMessage(final String message, final int length) {
        // The snackbar is also queued on the UI thread; the message and length are captured as
        // final values.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        ParallaxCalendarLibraryFragment.super
                                .showMessage(message, length);
                    }
                }, 0L);
    }

    /**
     * Builder for the {@link ParallaxCalendarLibraryFragment} fragment.
     */
    public static class ParallaxCalendarLibraryFragmentBuilder extends
            FragmentBuilder<ParallaxCalendarLibraryFragmentBuilder, CalendarLibraryFragment> {

        /**
         * Attaches the builder's collected arguments to a new parallax fragment. This subclass
         * must be used because the base class fails its onAttach cast.
         */
        @Override
        public CalendarLibraryFragment build() {
            final ParallaxCalendarLibraryFragment fragment = new ParallaxCalendarLibraryFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

}
