/*
 * Configures month pictures on top of SelectMonthFragment, binding its views, options menu and
 * saved state. onCreate makes this fragment's notifier current while init registers the view
 * listener, reads the arguments and restores state, before super.onCreate runs. Once the view
 * exists, onViewCreated triggers onViewChanged to look up the grid, scroll view and shadow images.
 * The image-saved, picture-loaded and snackbar callbacks are moved onto the UI thread, and
 * loadPicture is moved onto a background executor.
 */
package de.quanolin.android.picturecalendar.fragments;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.settings.Thumbnail;

import java.lang.ref.WeakReference;

public final class MonthConfigureFragment extends SelectMonthFragment implements HasViews, OnViewChangedListener {
	private View contentView;
	private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// While this fragment's notifier is current, registerOnViewChangedListener in init
		// attaches this listener to it, so the later notifyViewChanged reaches onViewChanged.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		init(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		return contentView == null ? null : contentView.findViewById(id);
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
		// Clears view references so they do not outlive the destroyed view hierarchy.
		grid = null;
		scrollView = null;
		shadowTopImage = null;
		shadowBottomImage = null;
	}

	private void init(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments();
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Runs before super.onCreate, so the base class sees the restored month, thumbnail and
		// menu state.
		restoreSavedInstanceState(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Views are bound before super.onViewCreated, so the base class can use grid and
		// scrollView there.
		onViewChangedNotifier.notifyViewChanged(this);
		super.onViewCreated(view, savedInstanceState);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// findViewById resolves against contentView, so these lookups need the inflated layout.
		grid = (GridLayout) hasViews.findViewById(R.id.lyt_months);
		scrollView = (ScrollView) hasViews.findViewById(R.id.sv_configure);
		shadowTopImage = (ImageView) hasViews.findViewById(R.id.ivDropShadowTop);
		shadowBottomImage = (ImageView) hasViews.findViewById(R.id.ivDropShadowBottom);
	}

	private void injectFragmentArguments() {
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("mAdFree")) {
			// The "mAdFree" argument written by Builder.adFree lands in unusedFlag.
			unusedFlag = arguments.getBoolean("mAdFree");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.select_month, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The "new" action opens the reset dialog; any other item goes to the base class.
		if (item.getItemId() == R.id.action_new) {
			showResetDialog();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in restoreSavedInstanceState.
		outState.putBoolean("mOkEnabled", saveMenuVisible);
		outState.putInt("mCurrentMonth", selectedMonth);
		outState.putParcelable("mCurrentThumbnail", pictureCalendar);
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			saveMenuVisible = savedInstanceState.getBoolean("mOkEnabled");
			selectedMonth = savedInstanceState.getInt("mCurrentMonth");
			pictureCalendar = (Thumbnail) savedInstanceState.getParcelable("mCurrentThumbnail");
		}
	}

	@Override
	protected void onImageSaved(final boolean success) {
		// Posts to the UI thread with no delay, since this callback may be invoked from a worker
		// thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				MonthConfigureFragment.super.onImageSaved(success);
			}
		}, 0L);
	}

	@Override
	protected void onPictureLoaded(final Bitmap highResCalendarPicture, final String errorMessage, final WeakReference<View> rootViewReference) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				MonthConfigureFragment.super.onPictureLoaded(highResCalendarPicture, errorMessage, rootViewReference);
			}
		}, 0L);
	}

	@Override
	protected void showSnackbar(final String message, final int duration) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				MonthConfigureFragment.super.showSnackbar(message, duration);
			}
		}, 0L);
	}

	@Override
	protected void loadPicture(final Uri pictureUri, final WeakReference<View> rootViewReference) {
		// Runs the base loadPicture on a background thread, so its results come back through
		// onPictureLoaded, which returns to the UI thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					MonthConfigureFragment.super.loadPicture(pictureUri, rootViewReference);
				} catch (Throwable e) {
					// Any exception from the background load is handed to the default
					// uncaught-exception handler.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class Builder extends FragmentBuilder<Builder, SelectMonthFragment> {
		@Override
		public SelectMonthFragment build() {
			MonthConfigureFragment fragment = new MonthConfigureFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public Builder adFree(boolean adFree) {
			args.putBoolean("mAdFree", adFree);
			return this;
		}
	}
}
