/*
 * Supplies ProgressFragment's inputs from fragment arguments: in onCreate, before the parent's
 * onCreate, it reads the cache directory, zip name and download URI and gets the system
 * PowerManager. The Builder puts the cache directory and download URI into the argument bundle
 * under the same keys that readArguments looks for. A view-change notifier is swapped in during
 * onCreate and told when the view has been created, and findViewById looks up views in the root
 * view that onCreateView keeps.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public final class WebImportFragment extends ProgressFragment implements org.androidannotations.api.view.HasViews {
    private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();


    public WebImportFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier while initialize and super.onCreate run, then restores
        // the previous notifier.
        org.androidannotations.api.view.OnViewChangedNotifier previous = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
        // Fields are filled before super.onCreate and well before ProgressFragment.onStart uses
        // them to start the download.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View findViewById(int id) {
        // Returns null while there is no root view; ProgressFragment.onCreateView returns null, so
        // rootView stays null and lookups return null.
        return rootView == null ?null :rootView.findViewById(id);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    private void initialize(Bundle savedInstanceState) {
        this.readArguments();
        // getActivity is available here because onCreate follows onAttach.
        this.powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.injector.notifyViewChanged(this);
    }

    public static WebImportFragment.Builder newBuilder() {
        return new WebImportFragment.Builder();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each field is set only when its key is present; otherwise it keeps its current
            // value, null for a new instance.
            if (arguments.containsKey("cacheDir")) {
                cacheDir = (File) arguments.getSerializable("cacheDir");
            }

            if (arguments.containsKey("zipName")) {
                zipName = arguments.getString("zipName");
            }

            // The "mDownloadUri" key must match the one written by Builder.setDownloadUri.
            if (arguments.containsKey("mDownloadUri")) {
                downloadUri = arguments.getParcelable("mDownloadUri");
            }
        }
    }

    public static class Builder extends org.androidannotations.api.builder.FragmentBuilder<WebImportFragment.Builder, ProgressFragment> {
        public Builder() {
        }

        /**
         * Hands the builder's argument bundle to a new fragment, typed as ProgressFragment for the
         * caller.
         */
        public ProgressFragment build() {
            WebImportFragment fragment = new WebImportFragment();
            fragment.setArguments(this.args);
            return fragment;
        }

        public WebImportFragment.Builder setCacheDir(File cacheDir) {
            this.args.putSerializable("cacheDir", cacheDir);
            return this;
        }

        public WebImportFragment.Builder setDownloadUri(Uri downloadUri) {
            this.args.putParcelable("mDownloadUri", downloadUri);
            return this;
        }
    }
}
