package de.quanolin.android.picturecalendar.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import a.a.a.a.b;
import a.a.a.b.a_2;
import a.a.a.b.c;

import java.io.File;

public final class AttachmentDownloadArgsFragment extends AttachmentDownloadFragment implements a_2 {
  private final c viewNotifier = new c();
  private View contentView;

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    c previousNotifier = c.a(viewNotifier);
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    c.a(previousNotifier);
  }

  @Override
  public View findViewById(int id) {
    return (contentView == null ? null : contentView.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView = super.onCreateView(inflater, container, savedInstanceState);
    return contentView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView = null;
  }

  private void initialize(Bundle b) {
    readArguments();
    powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewNotifier.a(this);
  }

  private void readArguments() {
    Bundle b = getArguments();
    if (b != null) {
      if (b.containsKey("cacheDir")) {
        cacheDir = (File) b.getSerializable("cacheDir");
      }
      if (b.containsKey("zipName")) {
        zipName = b.getString("zipName");
      }
      if (b.containsKey("mAttachmentUri")) {
        attachmentUri = (Uri) b.getParcelable("mAttachmentUri");
      }
    }
  }

  /**
   * This is a fragment builder for the AttachmentDownloadFragment
   */
  public static class Builder extends b<Builder, AttachmentDownloadFragment> {

    @Override
    public AttachmentDownloadFragment a() {
      AttachmentDownloadFragment fragment = new AttachmentDownloadArgsFragment();
      fragment.setArguments(a);
      return fragment;
    }

    public Builder setCacheDir(File cacheDir) {
      a.putSerializable("cacheDir", cacheDir);
      return this;
    }

    public Builder setAttachmentUri(Uri attachmentUri) {
      a.putParcelable("mAttachmentUri", attachmentUri);
      return this;
    }
  }
}
