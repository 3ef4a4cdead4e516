package de.quanolin.android.picturecalendar.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public final class PictureDownloadFragment extends ProgressFragment implements a.a.a.b.a_2 {
    private final a.a.a.b.c injector = new a.a.a.b.c();


    public PictureDownloadFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a.a.a.b.c previous = a.a.a.b.c.a(injector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        a.a.a.b.c.a(previous);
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
        this.powerManager = (PowerManager) getActivity().getSystemService("power");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.injector.a(this);
    }

    public static PictureDownloadFragment.Builder newBuilder() {
        return new PictureDownloadFragment.Builder();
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

    public static class Builder extends a.a.a.a.b<PictureDownloadFragment.Builder, ProgressFragment> {
        public Builder() {
        }

        public ProgressFragment a() {
            PictureDownloadFragment localPictureDownloadFragment = new PictureDownloadFragment();
            localPictureDownloadFragment.setArguments(this.a);
            return localPictureDownloadFragment;
        }

        public PictureDownloadFragment.Builder setCacheDir(File paramFile) {
            this.a.putSerializable("cacheDir", paramFile);
            return this;
        }

        public PictureDownloadFragment.Builder setDownloadUri(Uri paramUri) {
            this.a.putParcelable("mDownloadUri", paramUri);
            return this;
        }
    }
}
