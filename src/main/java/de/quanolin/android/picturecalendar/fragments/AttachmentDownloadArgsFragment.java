/*
 * Subclass of AttachmentDownloadFragment that fills its fields from the argument Bundle and the
 * system power service before the base onCreate runs. Its Builder writes the cache directory and
 * attachment Uri into that Bundle under the keys readArguments looks for. It also keeps the
 * created view for findViewById and notifies view-change listeners once the view exists.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.io.File;

public final class AttachmentDownloadArgsFragment extends AttachmentDownloadFragment implements HasViews {
  private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
  private View contentView;

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this fragment's notifier while initializing and restores the previous one
    // afterwards, so anything that registers during initialization lands on this fragment's
    // notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View findViewById(int id) {
    // Returns null before onCreateView and after onDestroyView; because the base onCreateView
    // returns null, the lookup finds nothing for this fragment.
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
    // Needs getActivity(), which is available because onCreate follows onAttach; DownloadTask
    // later draws its wake lock from this manager.
    powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewNotifier.notifyViewChanged(this);
  }

  private void readArguments() {
    Bundle arguments = getArguments();
    if (arguments != null) {
      if (arguments.containsKey("cacheDir")) {
        cacheDir = (File) arguments.getSerializable("cacheDir");
      }
      if (arguments.containsKey("zipName")) {
        zipName = arguments.getString("zipName");
      }
      if (arguments.containsKey("mAttachmentUri")) {
        attachmentUri = arguments.getParcelable("mAttachmentUri");
      }
    }
  }

  /**
   * This is a fragment builder for the AttachmentDownloadFragment
   */
  public static class Builder extends FragmentBuilder<Builder, AttachmentDownloadFragment> {

    @Override
    public AttachmentDownloadFragment build() {
      // Arguments are set before the fragment is added, so readArguments sees them in onCreate;
      // the keys must match those read there.
      AttachmentDownloadFragment fragment = new AttachmentDownloadArgsFragment();
      fragment.setArguments(args);
      return fragment;
    }

    public Builder setCacheDir(File cacheDir) {
      args.putSerializable("cacheDir", cacheDir);
      return this;
    }

    public Builder setAttachmentUri(Uri attachmentUri) {
      args.putParcelable("mAttachmentUri", attachmentUri);
      return this;
    }
  }
}
