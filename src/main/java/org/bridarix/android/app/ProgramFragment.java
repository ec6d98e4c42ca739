/*
 * Hosts the program section as a four-tab FragmentTabHost whose tabs show only selector icons and
 * swap in child fragments. The selected tab survives leaving the section: onPause writes its index
 * to the "nastavitve" preferences under "tabPosition", and onCreateView and onResume read it back,
 * defaulting to 0. A broadcast receiver reacts to event-data updates by walking the events in the
 * shared DataManager. onResume casts the host to MainActivity, so another host activity makes it
 * throw.
 */
package org.bridarix.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.datamodel.DataManager;
import org.bridarix.android.app.program.AbcFragment;
import org.bridarix.android.app.program.DateFragment;
import org.bridarix.android.app.program.FavouriteFragment;
import org.bridarix.android.app.program.GeoFragment;

public class ProgramFragment extends Fragment {
	private static final String TAG = ProgramFragment.class.getSimpleName();

	private FragmentTabHost mTabHost;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// Creates the tab host in code and returns it as the fragment's whole view. Child
		// fragments are managed through getChildFragmentManager and placed in the R.id.container
		// view.
		mTabHost = new FragmentTabHost(getActivity());
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.container);

		// The order of addTab fixes the indices stored under tabPosition: 0 date, 1 geo, 2 abc, 3
		// favourite. Each indicator has a null label and only an icon selector.
		mTabHost.addTab(mTabHost.newTabSpec("date").setIndicator(null, getResources().getDrawable(R.drawable.tab_date_selector)),DateFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("geo").setIndicator(null, getResources().getDrawable(R.drawable.tab_geo_selector)),GeoFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("abc").setIndicator(null, getResources().getDrawable(R.drawable.tab_abc_selector)),AbcFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("favourite").setIndicator(null, getResources().getDrawable(R.drawable.tab_favourite_full_selector)),FavouriteFragment.class, null);

		// Runs after all four tabs are added, so each indicator gets the program background; the
		// dividers between tabs are turned off afterwards.
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_program_color);
		}
		mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

		Log.w(TAG, "Tabs count: " + String.valueOf(mTabHost.getTabWidget().getChildCount()));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            	Log.d(TAG, "TAB: " + tabId);
            }
        });
		// Selects the last saved tab; before anything has been saved the key is absent, so 0
		// selects the date tab.
		mTabHost.setCurrentTab(getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE).getInt("tabPosition", 0));

		return mTabHost;
	}
	
	
	public void setFavouriteSelector(boolean yes) {
		
		return;
	}

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
		Log.i(TAG, "onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.i(TAG, "onStart");
	}
	
	@Override 
	public void onResume() {
		super.onResume();

		// Reports section 0 to MainActivity and restores its action bar; the cast throws
		// ClassCastException if another activity hosts this fragment.
		Log.i(TAG, "onResume");
		// update selection...
		((MainActivity) getActivity()).onSectionAttached(0);
		((MainActivity) getActivity()).restoreActionBar();
		
		// Reads the saved tab again on each resume, so the value written by the last onPause is
		// applied even when onCreateView did not run again.
		mTabHost.setCurrentTab(getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE).getInt("tabPosition", 0));
	}

	@Override
	public void onPause() {
		
		// Runs before super.onPause, while mTabHost is still set; onDestroyView clears it later.
		// commit writes the value synchronously.
		getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE).edit().putInt("tabPosition", mTabHost.getCurrentTab()).commit();
		
		super.onPause();
		
		Log.i(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "onDestroyView");
		
		// Drops the view reference so the tab host is not held after its view is destroyed.
		mTabHost = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i(TAG, "onDetach");
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		Log.i(TAG, "onSaveinstanceState");
	}
	
	
	
	/**
	 * Only intents whose "originator" extra equals "EVENT_CONTAINER" trigger a reload; intents
	 * without that extra are only logged.
	 */
	private BroadcastReceiver message = new BroadcastReceiver() {
	    // reacts to data update broadcasts
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.d(TAG, "INTENT RECEIVED: "+intent.toString());
	        String intentOriginator = intent.getStringExtra("originator");
	        if (intentOriginator!=null) {
	        	Log.d(TAG, "... INTENT ORIGINATOR: "+ intentOriginator);
	        	
	        	if (intentOriginator.equals("EVENT_CONTAINER")) {
	            	Log.d(TAG, "... EVENT DATA WAS UPDATED");
	            	
	            	ProgramFragment.this.reloadData();
	            	
	            } 	        	
	        }
	        
	        
	    }
	};	
	
	/**
	 * Fetches the shared DataManager and walks its events in alphabetical order, logging each
	 * title and ID.
	 */
	private void reloadData() {
		Log.d(TAG, "... HAVE NEW DATA - RELOAD IT...");
		
		DataManager dataManager = DataManager.getInstance(getActivity());
		
		Log.d(TAG, "check - chek - chek...");
		for (EventData e : dataManager.events.eventsInAlphabeticalOrder() ) {
			Log.d(TAG, "EVENT "+e.getTitle()+" has id "+e.getID());
		}
	}
	
	
	
}
