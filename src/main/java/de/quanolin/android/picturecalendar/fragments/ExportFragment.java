/*
 * Reads widget state, output directory, picture mode, JPEG quality, maximum picture size and file
 * name prefix from the fragment arguments into the inherited CalendarExportFragment fields. It
 * then calls startExportTask, all inside onCreate before the parent's onCreate. The root view is
 * kept so findViewById searches inside it. The nested builder writes each value under the key that
 * readArguments reads.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import de.quanolin.android.picturecalendarlib.WidgetState;

public final class ExportFragment extends CalendarExportFragment implements HasViews
{
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
	
	private View rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This fragment's notifier stays installed during setup, and the previous one is restored
		// after super.onCreate.
		OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
		initialize(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(oldInjector);
	}
	
	@Override
	public View findViewById(int id)
	{
		// Without a view, lookups return null instead of throwing.
		if(rootView == null)
			return null;
		return rootView.findViewById(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		rootView = super.onCreateView(inflater,container,savedInstanceState);
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		rootView = null;
	}	
	
	private void initialize(Bundle savedInstanceState)
	{		
		readArguments();
		// The export starts here, after the arguments are read, so it sees the passed values; it
		// runs on every onCreate, before super.onCreate.
		startExportTask();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{		
		super.onViewCreated(view, savedInstanceState);
		
		injector.notifyViewChanged(this);
	}
	
	public static ExportFragmentBuilder newBuilder() 
	{
		return new ExportFragmentBuilder();
	}
	
	private void readArguments() 
	{
		Bundle args = this.getArguments();
		if (args != null) 
		{
			// Absent keys leave the inherited field values unchanged.
			if (args.containsKey("mCurrentWidgetState")) 
				widgetState = (WidgetState) args.getParcelable("mCurrentWidgetState");

			// Key names differ from the fields they fill: "mCacheDir" sets outputDirPath,
			// "mCalPackageAction" sets pictureMode and "mZipName" sets fileNamePrefix.
			if (args.containsKey("mCacheDir")) 
				outputDirPath = args.getString("mCacheDir");

			if (args.containsKey("mCalPackageAction")) 
				pictureMode = args.getInt("mCalPackageAction");

			if (args.containsKey("mJpegQuality")) 
				jpegQuality = args.getInt("mJpegQuality");

			if (args.containsKey("mMaxSizeInPx")) 
				maxPictureSize = args.getInt("mMaxSizeInPx");

			if (args.containsKey("mZipName")) 
				fileNamePrefix = args.getString("mZipName");
		}
	}	
	
	public static class ExportFragmentBuilder extends FragmentBuilder<ExportFragmentBuilder, CalendarExportFragment> 
	{
		@Override
		public CalendarExportFragment build() 
		{
			// The values stored here reach the fields only through readArguments, so each builder
			// key must match one read there.
			ExportFragment fragment = new ExportFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public ExportFragmentBuilder setWidgetState(WidgetState widgetState)
		{
			args.putParcelable("mCurrentWidgetState", widgetState);
			return this;
		}

		public ExportFragmentBuilder setCacheDir(String cacheDir)
		{
			args.putString("mCacheDir", cacheDir);
			return this;
		}

		public ExportFragmentBuilder setCalPackageAction(int calPackageAction)
		{
			args.putInt("mCalPackageAction", calPackageAction);
			return this;
		}

		public ExportFragmentBuilder setJpegQuality(int jpegQuality)
		{
			args.putInt("mJpegQuality", jpegQuality);
			return this;
		}

		public ExportFragmentBuilder setMaxSizeInPx(int maxSizeInPx)
		{
			args.putInt("mMaxSizeInPx", maxSizeInPx);
			return this;
		}

		public ExportFragmentBuilder setZipName(String zipName)
		{
			args.putString("mZipName", zipName);
			return this;
		}
	}

}
