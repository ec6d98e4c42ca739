/*
 * Shows events grouped by venue: a ViewPager holds one page per entry of the data manager's venue
 * list, and each page is a GeoListFragment listing that venue's events. The outer fragment creates
 * the pager adapter once venues exist, restores the last selected page from shared preferences and
 * saves it again in onPause. The venue list sits in a static field so that nested pages can read
 * each entry's ID at index 0, with the tab title taken from index 1. Both fragments listen for the
 * local "BridarixFreshDataAvailable" broadcast while resumed. The outer one reacts to venue
 * updates, and the pages react to event and venue updates; pages also offer a retry that asks the
 * event container to fetch from the server.
 */
package org.bridarix.android.app.program;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class GeoFragment extends Fragment {

	private static final String TAG = GeoFragment.class.getSimpleName();
	/* VIEWS */
	private ViewPager mViewPager;
	private ProgressBar mProgressBar;
	private TextView errorText;
	private PagerTabStrip mPagerTabStrip;

	/* ADAPTER */
	private GeoViewPagerAdapter adapterGeo;

	/* LISTS */
	private static LinkedList<String[]> geo;

	/* DATA MANAGER */
	private DataManager dataManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		dataManager = DataManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// This single layout holds the pager, its tab strip, the progress bar and the error text,
		// and the other methods toggle them.
		View view = inflater.inflate(R.layout.viewpager_pagertabstrip,
				container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		errorText = (TextView) view.findViewById(R.id.error_text);
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mPagerTabStrip = (PagerTabStrip) view.findViewById(R.id.viewpager_tabstrip);  
		mPagerTabStrip.setDrawFullUnderline(true); 
		// Draws a full-width underline under the tabs and colours the indicator from a resource.
		mPagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.view_pager_divider_2015));
		
        return view;
	}

	/*
	 * Setup UI
	 */
	private void setDataToUI() {
		Log.i(TAG, "setDataToUI");
		// Without a venue container there are no pages, so the else branch shows the error text.
		if (dataManager.venues != null) {
			// if adapter == null
			if (adapterGeo == null) {
				Log.i(TAG, "adapter == null");

				// geo must be set before the adapter is attached, because the pager immediately
				// asks it for getCount and the page titles.
				geo = dataManager.venues.getVenueList2();

				// The child fragment manager is used because the pages are fragments nested inside
				// this one.
				adapterGeo = new GeoViewPagerAdapter(getChildFragmentManager());
				mViewPager.setAdapter(adapterGeo);
				
				//restore the last selected page
				SharedPreferences pref = getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE);
				// Defaults to 0, the first page, when no position has been saved yet.
				int position = pref.getInt("viewpagerGeoPosition", 0);
				mViewPager.setCurrentItem(position);
				
			} else {
				Log.i(TAG, "adapter != null");

				mProgressBar.setVisibility(View.INVISIBLE);
				mViewPager.setVisibility(View.VISIBLE);
				
				// geo is not re-read here; this only makes the pager query the count and titles
				// again from the list it already holds.
				adapterGeo.notifyDataSetChanged();
			}
			
			// Applied on both paths, so after any successful load the pager is visible and the
			// progress bar and error text are hidden.
			mProgressBar.setVisibility(View.INVISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.INVISIBLE);
			
		} else {
			errorText.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mViewPager.setVisibility(View.INVISIBLE);
		}
	}

	private void showErrorText() {
		Log.i(TAG, "showErrorText");
		errorText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mViewPager.setVisibility(View.INVISIBLE);
	}

	/**
	 * Loading state: the progress bar is shown, the pager stays visible and the error text is
	 * hidden.
	 */
	private void resetViewVisibility() {
		Log.i(TAG, "resetViewVisibility");
		errorText.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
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
		Log.i(TAG, "onResume");
		// Registered for the resumed period only; onPause removes it, so each resume and pause
		// pair stays balanced.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				message, new IntentFilter("BridarixFreshDataAvailable"));

		if (dataManager.venues != null) {
			// Until the container reports initial data, the VENUE_CONTAINER broadcast triggers the
			// first load.
			if (dataManager.venues.haveInitialData)
				setDataToUI();
			else
				Log.w(TAG,
						"We probably don't have initial data and data manager is not sending us broadcasts");
		}
	}

	@Override
	public void onPause() {
		
		SharedPreferences pref = getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE);
		// Saved while the view still exists, so mViewPager is non-null; commit writes
		// synchronously before the fragment pauses.
		pref.edit().putInt("viewpagerGeoPosition", mViewPager.getCurrentItem()).commit();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				message);
		super.onPause();
		Log.i(TAG, "onPause");
	}

	private BroadcastReceiver message = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

			String intentOriginator = intent
					.getStringExtra("originator");
			if (intentOriginator != null) {
				Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

				// A venue update rebuilds or refreshes the pages, and a venue no-data error shows
				// the error text.
				if (intentOriginator.equals("VENUE_CONTAINER")) {
					Log.d(TAG, "... EVENT DATA WAS UPDATED");
					setDataToUI();
				} else if (intentOriginator.equals("VENUE_CONTAINER_ERROR_NO_DATA")){
					Log.d(TAG,"VENUE_CONTAINER_ERROR");
					showErrorText();
				}

			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new view therefore gets a new adapter, and with it the saved page position is applied
		// again.
		adapterGeo = null;
		mViewPager = null;
		mPagerTabStrip = null;
		mProgressBar = null;
		Log.i(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// geo is static and shared by every GeoFragment and its pages, so clearing it here affects
		// them all.
		geo = null;
		dataManager = null;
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
	 * FragmentStatePagerAdapter destroys off-screen pages and keeps only their saved state,
	 * recreating them through getItem when needed.
	 */
	private class GeoViewPagerAdapter extends FragmentStatePagerAdapter {

		public GeoViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives only its index; it looks up its venue in geo itself.
			return GeoListFragment.newInstance(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The tab title is element 1 of the entry; for page 2, the tab shows geo.get(2)[1].
			return geo.get(position)[1];
		}

		@Override
		public int getCount() {
			// The page count equals the number of venue entries, so geo must be non-null whenever
			// the pager asks.
			return geo.size();
		}
	}// GeoViewPagerAdapter

	

	/**
	 * Declared public and static so the framework can recreate it with its no-argument constructor
	 * after a configuration change.
	 */
	public static class GeoListFragment extends Fragment {

		private static final String TAG = GeoListFragment.class
				.getSimpleName();
		/* VIEWS */
		private ListView mListview;
		private ProgressBar pBar;
		private LinearLayout error_layout;
		private ImageView error_refresh;
		/* LISTS */
		private ArrayList<EventData> venues;
		/* ADAPTER */
		private ProgramListViewAdapter adapter;

		private SwipeRefreshLayout swipeLayout;

		private int mPosition;

		/* DataManager */
		private DataManager dataManager;


		/**
		 * The position is stored in the arguments bundle, which the framework keeps across
		 * recreation, unlike a plain field.
		 */
		static GeoListFragment newInstance(int position) {
			GeoListFragment d = new GeoListFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("position", position);
			d.setArguments(args);

			return d;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Log.i(TAG, "onCreate DAY " + String.valueOf(mPosition + 1));

			// Read out the original argument again to get the position
			mPosition = getArguments() != null ? getArguments().getInt(
					"position") : 1;

			dataManager = DataManager.getInstance(getActivity());
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.i(TAG, "onCreateView DAY " + String.valueOf(mPosition));
			View view = inflater.inflate(R.layout.listview, container, false);

			mListview = (ListView) view.findViewById(R.id.listView);
			pBar = (ProgressBar) view.findViewById(R.id.progressBar);
			error_layout = (LinearLayout) view.findViewById(R.id.error_layout);
			error_refresh = (ImageView) view.findViewById(R.id.error_refresh);
			// Retry: with a network connection, it starts a server fetch and shows the progress
			// bar. The receiver then gets an event update or error broadcast. Without a
			// connection, only a toast is shown.
			error_refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (DataManager.isNetworkAvailable())  {
						dataManager.events.fetchDataFromServer();
						error_layout.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);
					}
					else 
						Toast.makeText(getActivity(),
								"Vklju\u010dite internetno povezavo in poskusite znova.",
								Toast.LENGTH_SHORT).show();						
				}
			});
			return view;
		}

		/*
		 * Setup UI
		 */
		private void setDataToUI() {
			Log.w(TAG, "setDataToUI");

			// A page restored after recreation can come before the pager has its venues; the
			// VENUE_CONTAINER broadcast fills it then.
			if (geo == null) return;
			
			// Without an event container, the page shows the error layout with its retry button.
			if (dataManager.events != null) {

				error_layout.setVisibility(View.GONE);
				pBar.setVisibility(View.INVISIBLE);
				mListview.setVisibility(View.VISIBLE);
				
				// FIRST TIME, ADAPTER == NULL
				if (adapter == null) {
					Log.i(TAG, "adapter == null");

					// The page index selects the venue, whose ID at [0] must parse as an integer.
					// Later updates refill this same list, which the adapter shows.
					venues = dataManager.events.eventsAtVenueID(Integer.parseInt(geo.get(mPosition)[0]));

					adapter = new ProgramListViewAdapter(getActivity(), venues);

					mListview.setAdapter(adapter);
					mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							Intent intent = new Intent(getActivity(), ProgramActivity.class);
							// Reads venues at click time, so the event ID matches the list
							// currently shown.
							intent.putExtra("eventID", venues.get(i).getID());
							startActivity(intent);
						}
					});
				} else {
					Log.i(TAG, "adapter != null");
					// Clears and refills the list in place so the adapter keeps showing the same
					// list object. For example, if the venue now has 3 events instead of 5, the
					// list holds those 3 and notifyDataSetChanged redraws them.
					venues.clear();
					venues.addAll(dataManager.events.eventsAtVenueID(Integer.parseInt(geo.get(mPosition)[0])));
					adapter.notifyDataSetChanged();
				}
			} else {
				showErrorText();
			}
				
		}

		private void showErrorText() {
			Log.i(TAG, "showErrorText()");
			mListview.setVisibility(View.INVISIBLE);
			pBar.setVisibility(View.INVISIBLE);
			error_layout.setVisibility(View.VISIBLE);

		}

		/*
		 * Fragment Lifecycle methods
		 */
		@Override
		public void onResume() {
			super.onResume();
			Log.i(TAG, "onResume");
			// Registered before loading, so a broadcast sent while this fragment is resumed also
			// reaches it.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					message, new IntentFilter("BridarixFreshDataAvailable"));

			if (dataManager.events != null) {
				Log.i(TAG, "dataManager.events != null");
				// Until the event container has initial data, the EVENT_CONTAINER broadcast
				// triggers the first load.
				if (dataManager.events.haveInitialData)
					setDataToUI();
				else
					Log.w(TAG,
							"We probably don't have initial data and data manager is not sending us broadcasts");
			}

		}

		@Override
		public void onPause() {
			super.onPause();
			Log.i(TAG, "onPause");
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					message);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// The next view's setDataToUI then takes the first-time path, re-reading this page's
			// events and creating a new adapter.
			mListview = null;
			adapter = null;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			venues = null;
			dataManager = null;
		}

		private BroadcastReceiver message = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

				String intentOriginator = intent
						.getStringExtra("originator");
				if (intentOriginator != null) {
					Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

					// A page's content depends on both containers: the venue ID comes from geo and
					// the events from the event container, so either update reloads it.
					if (intentOriginator.equals("EVENT_CONTAINER") || intentOriginator.equals("VENUE_CONTAINER")) {
						Log.d(TAG, "... EVENT DATA WAS UPDATED");
						// Set here as well because setDataToUI returns early while geo is null,
						// and these lines still end the loading state.
						pBar.setVisibility(View.INVISIBLE);
						mListview.setVisibility(View.VISIBLE);
						setDataToUI();
					} else if (intentOriginator.equals("EVENT_CONTAINER_ERROR_NO_DATA")){
						Log.d(TAG, "... EVENT DATA ERROR");
						showErrorText();
					}
				}
			}
		};

	}// GeoListFragment

}
