/*
 * Runs the extract-calendar fragment with its inputs filled in before the base class's lifecycle
 * needs them. onCreate swaps in this fragment's own OnViewChangedNotifier while init and
 * super.onCreate run, then restores the previous one. init copies the delete flag from the
 * arguments and fetches the PowerManager. Builder writes that flag under "mDeleteArchiveFile", the
 * same key injectFragmentArguments reads back.
 */
package de.quanolin.android.picturecalendar.fragments;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ArchiveImportFragment extends ExtractCalendarFragment implements HasViews {
	private View contentView;
	private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		// init runs before super.onCreate and calls getActivity(), so the fragment must already be
		// attached; powerManager has to be set before onStart starts the extract task, which calls
		// newWakeLock on it.
		init(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		// Returns null before onCreateView and after onDestroyView.
		return contentView == null ? null : contentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base onCreateView returns null, so for this headless fragment contentView stays null
		// and findViewById returns null.
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView = null;
	}

	private void init(Bundle savedInstanceState) {
		injectFragmentArguments();
		powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier.notifyViewChanged(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	private void injectFragmentArguments() {
		Bundle arguments = getArguments();
		// If the key is missing, deleteArchiveFile keeps its default of false.
		if (arguments != null && arguments.containsKey("mDeleteArchiveFile")) {
			deleteArchiveFile = arguments.getBoolean("mDeleteArchiveFile");
		}
	}

	public static class Builder extends FragmentBuilder<Builder, ExtractCalendarFragment> {
		@Override
		public ExtractCalendarFragment build() {
			ArchiveImportFragment fragment = new ArchiveImportFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public Builder deleteArchiveFile(boolean deleteArchiveFile) {
			args.putBoolean("mDeleteArchiveFile", deleteArchiveFile);
			return this;
		}
	}
}
