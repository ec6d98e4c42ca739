/*
 * Shows one content item, chosen by INFO_ID from DataManager's content list, as HTML in a WebView,
 * with a spinner while loading and an error layout with a retry icon. On resume it renders cached
 * content at once or asks DataManager for the item. A local broadcast whose originator ends in
 * INFO_ID then triggers the rendering. The receiver is registered only between onResume and
 * onPause.
 */
package org.bridarix.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.bridarix.android.app.Data.ContentData;
import org.bridarix.android.app.datamodel.DataManager;

public class InfoFragment extends Fragment {
	 private static final String TAG = InfoFragment.class
				.getSimpleName();
	 
	 /**
	  * Compared with each ContentData ID, and appended to the originator string that the receiver
	  * waits for.
	  */
	 private static final int INFO_ID = 2514; //information ID number
	 
	 private ProgressBar pBar; 
	 /**
	  * Holds DataManager's whole content list as read in setContentToUI; only the entry with
	  * INFO_ID is shown.
	  */
	 private ArrayList<ContentData> content; //all content from container files -> not only info
	 private WebView contentWebView; //this is main display element
	 private LinearLayout error_layout;
	 private ImageView error_refresh;
	 
	 	private DataManager dataManager; //Global data manager instance

		@Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        Log.i(TAG, "onAttach");        
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "onCreate");
			
			dataManager = DataManager.getInstance(getActivity()); //get Global data manager instance
		}
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 	Log.i(TAG, "onCreateView");
		 	View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		 	
		 	//UI elements and references
		 	error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
		 	error_refresh = (ImageView) rootView.findViewById(R.id.error_refresh);
		 	pBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		 	contentWebView = (WebView) rootView.findViewById(R.id.contentWebView);
		 	contentWebView.setBackgroundColor(Color.TRANSPARENT);
		 	contentWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		 	
		 	//EventListeners
		 	error_refresh.setOnClickListener(new View.OnClickListener(){
		 		@Override
				public void onClick(View v) {
		 			// dataManager is null after onDestroy, so a click that arrives late does
		 			// nothing instead of throwing.
		 			if(dataManager != null){
			 			dataManager.content.getContent(INFO_ID); 
			 			error_layout.setVisibility(View.GONE);
			 			pBar.setVisibility(View.VISIBLE);	
		 			}
				}
		 	});		 	
	        return rootView;
	 }	 
	 
	@Override
	 public void onResume()
	 {
		super.onResume();
		Log.i(TAG, "onResume");
		
		((MainActivity) getActivity()).onSectionAttached(5);
		((MainActivity) getActivity()).restoreActionBar();
		
		// haveInitialData means cached items can be shown at once. Otherwise the item is requested
		// and the page fills in when the matching broadcast arrives. A null container shows the
		// error layout.
		if(dataManager.content != null){
			if(dataManager.content.haveInitialData)
				setContentToUI();
			else
				dataManager.content.getContent(INFO_ID); 
		} else
			showErrorText();		
		
		LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver((message),
					new IntentFilter("BridarixFreshDataAvailable")
		);	
	}
	
	@Override
	 public void onPause()
	 {
		super.onPause();
		Log.i(TAG, "onPause");
		
		LocalBroadcastManager.getInstance(getActivity()).
			unregisterReceiver(message);
	 }
	
	@Override
	 public void onStop()
	 {
		super.onStop();
		Log.i(TAG, "onStop");
	 }
	
	@Override
	 public void onDestroyView()
	 {
		super.onDestroyView();
		Log.i(TAG, "onDestroyView");
	}
	 
	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 Log.i(TAG, "onDestroy");
		 
		 content = null;
		 dataManager = null;
	 }
	 
	 /**
	  * Scans every item and keeps the content of the last one whose ID equals INFO_ID. If none
	  * matches, an empty HTML string is loaded. For example, a list with IDs 12 and 2514 shows the
	  * second item's content.
	  */
	 private void setContentToUI(){
		 Log.i(TAG, "setContentToUI");
		 
		if(dataManager.content != null){
			String htmlInfo = "";
			//get downloaded content
			content = dataManager.content.items;
				
			//check which content ID should go to the main display element
			for(int i=0; i<content.size(); i++){
				Log.i(TAG, content.get(i).getTitle());
				if(content.get(i).getID() == INFO_ID) {
					Log.i(TAG, content.get(i).getContent());
					htmlInfo = content.get(i).getContent();
				}		
			}
			//do some formatatting here
			if(android.os.Build.VERSION.SDK_INT < 16){
			 	Log.i(TAG, "WebVIew in APi 15 and 14 - plain text");
			    // The base URL lets relative links and resources in the HTML resolve against that
			    // site; the empty last argument is the history URL.
			    contentWebView.loadDataWithBaseURL("http://www.festival.example/", htmlInfo, "text/html", "UTF-8", "");
			} else {
				String htmlData = "<link href='http://fonts.googleapis.com/css?family=Roboto+Condensed:300italic,400,300,700&subset=latin,latin-ext' rel='stylesheet' type='text/css'>" +
						"<style type='text/css'>" +
						"body { font-family: 'Roboto Condensed'; font-size: 14px; line-height: 18px; color: #000000; font-weight: 300;}" +
						"</style>" +
						htmlInfo;
				Log.w(TAG, htmlData);
			  contentWebView.loadDataWithBaseURL("http://www.festival.example/",
						htmlData, "text/html", "UTF-8", "");
			}
			contentWebView.setVisibility(View.VISIBLE);
			error_layout.setVisibility(View.GONE);
			pBar.setVisibility(View.INVISIBLE);
		} else
			showErrorText();
	 }
	 
	 private void showErrorText(){ 
			Log.i(TAG, "showErrorText()"); 	
			contentWebView.setVisibility(View.INVISIBLE);
			pBar.setVisibility(View.INVISIBLE);
			error_layout.setVisibility(View.VISIBLE);		
		 }
	 
	 //This receiver gets called every time when fresh data is available
	 private BroadcastReceiver message = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "INTENT RECEIVED: " + intent.toString());
				String intentOriginator = intent.getStringExtra("originator");
				if(intentOriginator != null){
					Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);
					// A general content update is only logged. The page redraws only for the
					// originator tagged with INFO_ID, which is EVENT_CONTENT_CONTAINER_2514.
					if(intentOriginator.equals("CONTENT_CONTAINER")) {
						Log.d(TAG, "... CONTENT CONTAINER DATA WAS UPDATED");
					} else if(intentOriginator.equals("EVENT_CONTENT_CONTAINER_" + INFO_ID)) { //new data in container -> update UI
						Log.d(TAG, "... CONTENT CONTAINER INFO DATA WAS UPDATED");
						setContentToUI();
					}  else if(intentOriginator.equals("CONTENT_CONTAINER_ERROR_NO_DATA")) { 
						Log.e(TAG, "... CONTENT CONTAINER ERROR");
						showErrorText();
					}
				}				
			}			 
		 };
}
