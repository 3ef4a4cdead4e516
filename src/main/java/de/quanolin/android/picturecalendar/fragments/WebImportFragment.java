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
        org.androidannotations.api.view.OnViewChangedNotifier previous = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View findViewById(int id) {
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
        Bundle localBundle = getArguments();
        if (localBundle != null) {
            if (localBundle.containsKey("cacheDir")) {
                cacheDir = (File) localBundle.getSerializable("cacheDir");
            }

            if (localBundle.containsKey("zipName")) {
                zipName = localBundle.getString("zipName");
            }

            if (localBundle.containsKey("mDownloadUri")) {
                downloadUri = localBundle.getParcelable("mDownloadUri");
            }
        }
    }

    public static class Builder extends org.androidannotations.api.builder.FragmentBuilder<WebImportFragment.Builder, ProgressFragment> {
        public Builder() {
        }

        public ProgressFragment build() {
            WebImportFragment localWebImportFragment = new WebImportFragment();
            localWebImportFragment.setArguments(this.args);
            return localWebImportFragment;
        }

        public WebImportFragment.Builder setCacheDir(File paramFile) {
            this.args.putSerializable("cacheDir", paramFile);
            return this;
        }

        public WebImportFragment.Builder setDownloadUri(Uri paramUri) {
            this.args.putParcelable("mDownloadUri", paramUri);
            return this;
        }
    }
}
