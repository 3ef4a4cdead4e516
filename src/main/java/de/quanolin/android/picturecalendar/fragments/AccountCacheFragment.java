/*
 * Reads a cache directory and an account name from the fragment arguments into the inherited
 * download fields before the parent's onCreate runs, and keeps the root view so findViewById can
 * search inside it. The nested builder writes those two values under the same keys that
 * readArguments reads back.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.io.File;

public final class AccountCacheFragment extends DriveDownloadFragment implements HasViews
{
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
	
	private View rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This fragment's notifier stays installed while setup runs, and the previous one is
		// restored right after super.onCreate.
		OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
		// Arguments are read before super.onCreate, so cacheDir and accountName are already set
		// when the parent's setup runs.
		initialize(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(oldInjector);
	}
	
	@Override
	public View findViewById(int id)
	{
		// Before onCreateView or after onDestroyView there is no view, so lookups return null
		// instead of throwing.
		if(rootView == null)
			return null;
		return rootView.findViewById(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// DriveDownloadFragment.onCreateView returns null, so rootView stays null and findViewById
		// returns null for every id.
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
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{		
		super.onViewCreated(view, savedInstanceState);
		
		injector.notifyViewChanged(this);
	}
	
	public static AccountCacheFragmentBuilder newBuilder() 
	{
		return new AccountCacheFragmentBuilder();
	}
	
	private void readArguments() 
	{
		Bundle args = this.getArguments();
		if (args != null) 
		{
			// A missing key leaves the field unchanged; a null cacheDir makes downloadTo fall back
			// to the external storage root.
			if (args.containsKey("mCacheDir")) 
				cacheDir = (File) args.getSerializable("mCacheDir");

			if (args.containsKey("mAccountName"))
				accountName = args.getString("mAccountName");
		}
	}	
	
	public static class AccountCacheFragmentBuilder extends FragmentBuilder<AccountCacheFragmentBuilder, DriveDownloadFragment> 
	{
		@Override
		public DriveDownloadFragment build() 
		{
			// The arguments set here are read back by readArguments in onCreate, so the keys must
			// match.
			AccountCacheFragment fragment = new AccountCacheFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		public AccountCacheFragmentBuilder setCacheDir(File cacheDir)
		{
			args.putSerializable("mCacheDir", cacheDir);
			return this;
		}

        public AccountCacheFragmentBuilder setAccountName(String accountName)
        {
            args.putString("mAccountName",accountName);
            return this;
        }

	}

}
