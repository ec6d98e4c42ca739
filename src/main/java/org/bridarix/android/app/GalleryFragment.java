/*
 * Shows the galleries as tabs in a ViewPager, where each tab is a grid of one gallery's images,
 * and updates the screen from local broadcasts sent by the data layer. On resume the outer
 * fragment points the static galleryData at DataManager's gallery items. It then asks for a server
 * refresh, or, when offline with cached data, builds the pager straight away; a later
 * GALLERY_CONTAINER broadcast builds or refreshes the pager. Each GalleryGridFragment reads
 * galleryData at its page position, requests that gallery's details, and fills its grid when a
 * broadcast carrying its gallery ID arrives. The selected tab is saved to shared preferences on
 * pause and restored when the pager adapter is next created.
 */
package org.bridarix.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.bridarix.android.app.Data.GalleryData;
import org.bridarix.android.app.Data.GalleryImgData;
import org.bridarix.android.app.datamodel.DataManager;

public class GalleryFragment extends Fragment {
	 private static final String TAG = GalleryFragment.class.getSimpleName();
	 /**
	  * Obtained in onCreate and cleared in onDestroy, so it can only be used between those two
	  * calls.
	  */
	 private DataManager dataManager;
	 /**
	  * Null until showGalleryToUser first runs after a view is created. onDestroyView clears it so
	  * that a recreated view gets a new adapter instead of a notify on an adapter bound to the old
	  * pager.
	  */
	 private GalleryViewPagerAdapter adapterGallery; 
	 
	 private PagerTabStrip mPagerTabStrip;
	 private ViewPager mViewPager;
	 private ProgressBar mProgressBar;
	 private LinearLayout error_layout;
	 private ImageView error_refresh;
	 
	 
	 /**
	  * Shared with GalleryGridFragment and the pager adapter, which both index it by page
	  * position. It is assigned in onResume, before the restored pages resume, and in
	  * showGalleryToUser before the adapter is created, and cleared in onDestroy.
	  */
	 public static ArrayList<GalleryData> galleryData;
	 
	 @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach");
	 }
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		 Log.i(TAG, "onCreate");
		 setHasOptionsMenu(true);
		 
		 dataManager = DataManager.getInstance(getActivity());		 
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	 {
		Log.i(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.viewpager_gallery, container, false);
		 
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
		error_refresh = (ImageView) rootView.findViewById(R.id.error_refresh);
			 
		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		mPagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.viewpager_tabstrip);
		mPagerTabStrip.setDrawFullUnderline(true);
		mPagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.view_pager_divider_2015));
			
		return rootView;
	}
	 
	 //viewpager adapter -> loading fragments into viewpager
		private class GalleryViewPagerAdapter extends FragmentStatePagerAdapter {
				 
		    	/**
		    	 * Built with the child fragment manager passed in by showGalleryToUser, so the
		    	 * page fragments belong to this fragment. A FragmentStatePagerAdapter destroys
		    	 * pages that go off screen and keeps only their saved state.
		    	 */
		    	public GalleryViewPagerAdapter(FragmentManager fm) {
		    		super(fm);
		    	}
		    	
		    	@Override
		    	public Fragment getItem(int position) {
		    		// Only the index is passed. The page looks up its gallery in galleryData
		    		// itself, so the list has to keep the same order while its pages exist.
		    		return GalleryGridFragment.newInstance(position);
		    	}
		    	
		    	public CharSequence getPageTitle(int position) {
		    		return galleryData.get(position).getTitle();
		    	}
		    	
		    	@Override
		    	public int getCount() {
		    		// Reads the shared list on every call, so notifyDataSetChanged picks up a
		    		// change in size without a new adapter.
		    		return galleryData.size();
		    	}
		}
	 
	 //gridview fragment for galleries
	 public static class GalleryGridFragment extends Fragment{
		 private static final String TAG = GalleryGridFragment.class.getSimpleName();
		 private DataManager dataManager;
		 private ArrayList<GalleryImgData> gallery;
		 private GridView mGridview;
		 /**
		  * Index into galleryData for this page; it is also sent to GalleryActivity as the day
		  * extra.
		  */
		 private int mPosition;
		 private GalleryGridViewAdapter adapter;
		 private ProgressBar pBar;		 
		 private LinearLayout error_layout;
		 private ImageView error_refresh;
		 
		 /**
		  * The position goes into the arguments bundle so that it is still available when the
		  * framework recreates the fragment.
		  */
		 static GalleryGridFragment newInstance(int position){
			 GalleryGridFragment d = new GalleryGridFragment();
			 Bundle args = new Bundle();
			 args.putInt("position", position);
			 d.setArguments(args);
			 return d;
		 }
		 
		 @Override
		 public void onCreate(Bundle savedInstanceState){
			 super.onCreate(savedInstanceState);
			 // Without arguments the page falls back to index 1, so galleryData then needs at
			 // least two entries.
			 mPosition = getArguments() != null ? getArguments().getInt("position") : 1;
			 Log.i(TAG, "onCreate DAY " + String.valueOf(mPosition));
			 
			 dataManager = DataManager.getInstance(getActivity());
			 
			 setHasOptionsMenu(true);
		 }
		 
		 @Override
		 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			 Log.i(TAG, "onCreateView DAY " + String.valueOf(mPosition));
			 View rootView = inflater.inflate(R.layout.gridview, container, false);
			 pBar = (ProgressBar) rootView.findViewById(R.id.progressBar);	
			 error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
			 error_refresh = (ImageView) rootView.findViewById(R.id.error_refresh);
			 
			 mGridview = (GridView) rootView.findViewById(R.id.gridView);
			 // Retry asks DataManager again for this page's gallery and shows the spinner. The
			 // grid is filled only when the receiver gets the matching broadcast.
			 error_refresh.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dataManager.gallery.getGallery(galleryData.get(mPosition));
					error_layout.setVisibility(View.GONE);
					pBar.setVisibility(View.VISIBLE);
				}
			 });
			 return rootView;			
		 }
		 
		 private void setDataToUI(){
			 Log.w(TAG, "setDataToUI: " + mPosition);
			 // The first call after a view is created builds the adapter over this gallery's image
			 // list and wires up item clicks. Later calls only notify the existing adapter that
			 // its data changed.
			 if(adapter == null){
				 adapter = new GalleryGridViewAdapter(getActivity(), galleryData.get(mPosition).getImages());
				 mGridview.setAdapter(adapter);
				 mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){	 
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Opens GalleryActivity with this page index as day and the tapped cell as
						// position; for example, the third image on page 0 sends day 0 and
						// position 2.
						Intent i = new Intent(getActivity(), GalleryActivity.class);
						i.putExtra("day", mPosition);
						i.putExtra("position", position);
						startActivity(i);
					}
				 });		
			 } else {
				 Log.i(TAG, "adapter != null: " + mPosition);
				 adapter.notifyDataSetChanged();
			 }
		 }
		 
		//this receiver gets called every time when fresh data is available 
		 private BroadcastReceiver message = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "INTENT RECEIVED: " + intent.toString());
				String intentOriginator = intent.getStringExtra("originator");
				if(intentOriginator != null){
					Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);
					// Every page listens for the same action, but the originator is compared
					// against text that includes this page's gallery ID. Each grid page therefore
					// reacts only to broadcasts about its own gallery.
					if(intentOriginator.equals("GALLERY_CONTAINER_" +
							"GALLERY ID=" 
							+ galleryData.get(mPosition).getID())) { //new data in container -> update UI
						Log.i(TAG, "... GALLERY DATA WAS UPDATED ID="
						+  galleryData.get(mPosition).getID());
						pBar.setVisibility(View.INVISIBLE);
						mGridview.setVisibility(View.VISIBLE);
						setDataToUI();
					} else  if(intentOriginator.equals("GALLERY_CONTAINER_ERROR_NO_DATA" +
							galleryData.get(mPosition).getID())) { //no data for this gallery -> show error
						Log.i(TAG, "GALLERY_CONTAINER_ERROR_NO_DATA" +
								galleryData.get(mPosition).getID());
						showErrorText();
					}
				}				
			}			 
		 };
		 
		 private void showErrorText(){ 
			Log.i(TAG, "showErrorText()"); 	
			mGridview.setVisibility(View.INVISIBLE);
			pBar.setVisibility(View.INVISIBLE);
			error_layout.setVisibility(View.VISIBLE);		
		 }
		 
		 @Override
		 public void onResume(){
			 super.onResume();
			 
			 Log.i(TAG, "onResume DAY " + String.valueOf(mPosition));
			 // Registered here and unregistered in onPause, so only resumed pages update their
			 // views. A broadcast sent while the page is paused is missed, and the request below
			 // repeats the fetch while the grid is still empty.
			 LocalBroadcastManager.getInstance(getActivity()).
					registerReceiver((message),
							new IntentFilter("BridarixFreshDataAvailable")
			 );
			 if(adapter == null) { //grid not populated yet
				 //get gallery details from server
				 dataManager.gallery.getGallery(galleryData.get(mPosition));
			 }
		}
		 
		 @Override
		 public void onPause(){
			 super.onPause();
			 Log.i(TAG, "onPause DAY " + String.valueOf(mPosition));
			 LocalBroadcastManager.getInstance(getActivity()).
				unregisterReceiver(message);		 
		 }
		 
		 @Override 
		 public void onDestroyView(){
			 super.onDestroyView();
			 Log.i(TAG, "onDestroyView DAY " + String.valueOf(mPosition));
			 
			 // Clearing adapter together with the view makes the next onResume request data again
			 // and the next setDataToUI rebuild the grid.
			 mGridview = null;
			 adapter = null; //will signal that adapter is null when fragment gets loaded for the first time
		 }
		 
		 @Override
		 public void onDestroy(){
			 super.onDestroy();
			 Log.i(TAG, "onDestroy DAY " + String.valueOf(mPosition));
			 
			 gallery = null;
			 dataManager = null;
		 }
	 }
	
	 
	 /**
	  * Called from onResume when offline with cached data, and from the receiver on
	  * GALLERY_CONTAINER. It reassigns galleryData from DataManager only in the branch that
	  * creates the adapter.
	  */
	 private void showGalleryToUser(){
		 Log.i(TAG, "setDataToUI"); 
			 //check if we have gallery in viewpager already loaded on screen
		if(adapterGallery == null){ //not present -> check if we need to populate it first
			Log.i(TAG, "adapter == null");
	    	mProgressBar.setVisibility(View.INVISIBLE);
		    mViewPager.setVisibility(View.VISIBLE);
		    galleryData = dataManager.gallery.items;
		    	
		    // The saved tab index, 0 by default, is applied after the adapter is set, because
		    // setCurrentItem works within the adapter's page count.
		    adapterGallery = new GalleryViewPagerAdapter(getChildFragmentManager());
		    mViewPager.setAdapter(adapterGallery);
		    
		    //set to the last view pager position
		    mViewPager.setCurrentItem(getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE).getInt("viewpagerGalleryPosition", 0));
		    	
		} else {
		     Log.i(TAG, "adapter != null");
		  	//just notify data set changed
			mProgressBar.setVisibility(View.INVISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			adapterGallery.notifyDataSetChanged();
		}
		// Both branches already set these, so the pager ends up visible whichever branch ran.
		mProgressBar.setVisibility(View.INVISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
	 }
	 
	 @Override
	 public void onResume()
	 {
		 super.onResume();
		 Log.i(TAG, "onResume");
		 
		 ((MainActivity) getActivity()).onSectionAttached(3);
		 ((MainActivity) getActivity()).restoreActionBar();
		
		 // Registered before the data request below, so a broadcast caused by that refresh can be
		 // received.
		 LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver((message),
					new IntentFilter("BridarixFreshDataAvailable")
		 );
		 
		 if(dataManager.gallery != null){ //check for null pointer
			 // Restored gallery pages resume after this and read galleryData.
			 galleryData = dataManager.gallery.items;
			 // When online it always refreshes and lets the GALLERY_CONTAINER broadcast build the
			 // pager. When offline it shows cached items at once, or with no cache it only waits.
			 if(dataManager.isNetworkAvailable()){ //check if network is available -> get fresh data
				 Log.i(TAG, "Network available --> refreshing gallery");
				 dataManager.gallery.fetchDataFromServer();				
			 } else {
				 Log.i(TAG, "Network not available --> check if cache datais available, else wait for broadcast");				 
				 //network is not available -> check if gallery has previous data available
				 if(dataManager.gallery.haveInitialData){ //gallery has initial data available -> display it
					 Log.i(TAG, "We have initial data");
					 showGalleryToUser();
				 } else { //gallery has no data, wait for broadcast to be recieved.
					 Log.i(TAG, "Wait for broadcast -- should check if container is running");
				 }
			 }
		 } else {
			 Log.e(TAG, "Error --> gallery container null pointer");
			 showError();
		 }
	}
	 
	 //this receiver gets called every time when fresh data is available
	 private BroadcastReceiver message = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "INTENT RECEIVED: " + intent.toString());
			String intentOriginator = intent.getStringExtra("originator");
			if(intentOriginator != null){
				Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);
				// Matches exactly, so the longer per-gallery originators meant for the grid pages
				// are ignored here.
				if(intentOriginator.equals("GALLERY_CONTAINER")) { //new data in container -> update UI
					Log.d(TAG, "... GALLERY DATA WAS UPDATED");
					showGalleryToUser();
				} else  if(intentOriginator.equals("GALLERY_CONTAINER_ERROR_NO_DATA")) { //no gallery data -> show error
					Log.d(TAG, "... GALLERY DATA ERROR");
					showError();
				}
			}				
		}			 
	 };
	 
	 private void showError(){
		 Log.i(TAG, "showError"); 	
	 }
	
	@Override
	 //save the current view pager position
	 public void onPause()
	 {
		 super.onPause();
		 Log.i(TAG, "onPause");
		 
		 LocalBroadcastManager.getInstance(getActivity()).
			unregisterReceiver(message);
		 
		 // commit writes the value synchronously. showGalleryToUser reads it back when it next
		 // creates the adapter.
		 getActivity().getSharedPreferences("nastavitve", Context.MODE_PRIVATE).
		edit().putInt("viewpagerGalleryPosition", mViewPager.getCurrentItem()).commit();
	 }
	 
	 @Override 
	 public void onDestroyView(){
		super.onDestroyView();
		// A later view then gets a fresh adapter from showGalleryToUser instead of a notify on an
		// adapter tied to the destroyed pager.
		adapterGallery = null;
		mViewPager = null;
		mPagerTabStrip = null;
		mProgressBar = null;
		Log.i(TAG, "onDestroyView");
	 }
	 
	 @Override
	 public void onDestroy(){
		 super.onDestroy();
		 Log.i(TAG, "onDestroy");
		 
		 // Clears the list shared with every page; onResume assigns it again before restored pages
		 // resume.
		 galleryData = null;
		 dataManager = null;
	 }
}
