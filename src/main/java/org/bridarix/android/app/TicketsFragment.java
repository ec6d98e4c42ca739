/*
 * Shows the ticket page, the content item whose ID is TICKET_ID, as HTML in a WebView. A progress
 * bar shows while loading, and an error panel with a retry icon shows on failure. On resume it
 * renders at once if the DataManager's content container already has its initial data; otherwise
 * it asks the container to fetch the item and waits for a local broadcast. The receiver is
 * registered in onResume and removed in onPause, so broadcasts sent while the fragment is paused
 * are not delivered here.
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

public class TicketsFragment extends Fragment {
	private static final String TAG = TicketsFragment.class.getSimpleName();
	/**
	 * Matched against ContentData.getID(), and part of the originator string this fragment
	 * listens for.
	 */
	private static final int TICKET_ID = 2515; 
	
	
	/**
	 * View references bound in onCreateView; setContentToUI and showErrorText use them, so neither
	 * may run before the view exists.
	 */
	private ProgressBar pBar;
	private LinearLayout error_layout;
	private ImageView error_refresh;
	private DataManager dataManager;
	private WebView contentWebView;
	
	/**
	 * The item list last read from the content container, kept until onDestroy.
	 */
	private ArrayList<ContentData> content;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// our data manager
		dataManager = DataManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		View rootView = inflater.inflate(R.layout.fragment_tickets, container,
				false);
		
		error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
		error_refresh = (ImageView) rootView.findViewById(R.id.error_refresh);
		pBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		contentWebView = (WebView) rootView.findViewById(R.id.contentWebView);
		
		// A transparent background lets whatever lies behind the WebView show through, and the
		// WebView is drawn with a software layer.
		contentWebView.setBackgroundColor(Color.TRANSPARENT);
		contentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Retry asks the content container to fetch the ticket item again and swaps the error
		// panel for the progress bar; the result arrives later through the broadcast receiver. If
		// the container is null, the tap does nothing.
		error_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (dataManager.content!=null) {
					dataManager.content.getContent(TICKET_ID);
					error_layout.setVisibility(View.GONE);
					pBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		
		
		return rootView;
	}

	@Override 
	public void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");
		

		// update selection...
		((MainActivity) getActivity()).onSectionAttached(4);
		((MainActivity) getActivity()).restoreActionBar();

		
		
		// Three cases: a container with initial data renders at once; a container without it
		// starts a fetch whose completion is signalled by broadcast; a missing container shows the
		// error panel.
		if (dataManager.content!=null) {
			if (dataManager.content.haveInitialData) {
				setContentToUI();
			} else {
				dataManager.content.getContent(TICKET_ID);
			}
		} else {
			showErrorText();
		}

		
		// Listens for "BridarixFreshDataAvailable" local broadcasts until onPause unregisters the
		// receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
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
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		
		// Releases the item list and the manager reference; the view fields stay set.
		content=null;
		dataManager=null;
	}
	
	
	// receives data update info from datamanager
	private BroadcastReceiver message = new BroadcastReceiver() {
	    // this gets invoked when we get a broadcast we care about
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.d(TAG, "INTENT RECEIVED: "+intent.toString());
	        String intentOriginator = intent.getStringExtra("originator");
	        if (intentOriginator!=null) {
	        	Log.d(TAG, "... INTENT ORIGINATOR: "+ intentOriginator);
	        	
	        	// data available updates UI if it is required...
	            if (intentOriginator.equals("CONTENT_CONTAINER")) {
	            	Log.d(TAG, "... CONTENT CONTAINER DATA WAS UPDATED");
	            	// this is just general invoke Origin
	            	
	            } else if (intentOriginator.equals("EVENT_CONTENT_CONTAINER_" + TICKET_ID)) {
	            	Log.d(TAG, "... CONTENT CONTAINER TICKETS DATA WAS UPDATED");
	            	TicketsFragment.this.setContentToUI();
	            	
	            } else if (intentOriginator.equals("CONTENT_CONTAINER_ERROR_NO_DATA")) {
	            	Log.e(TAG, "... CONTENT CONTAINER ERROR");
	            	
	            	// show error if there was an error
	            	TicketsFragment.this.showErrorText();
	            	
	            }
	            
	        }
	        
	        
	    }

	};
	
	/**
	 * Scans every item for ID TICKET_ID; if several match, the last one's content wins, and if
	 * none match, htmlTickets keeps its initial value.
	 */
	private void setContentToUI() {
		Log.i(TAG, "setContentToUI");
		
		if (dataManager.content!=null) {
			
			String htmlTickets = "";
			
			// get ticket
			content = dataManager.content.items;
			
			for (int i=0; i<content.size();i++) {
				Log.i(TAG, content.get(i).getTitle());
				if (content.get(i).getID()==TICKET_ID) {
					Log.i(TAG, content.get(i).getContent());
					
					htmlTickets = content.get(i).getContent();
				}
			}
			
			// Below API 16 the raw HTML is loaded as it is; from API 16 on, a Google Fonts
			// stylesheet link and an inline body style are put in front of it. Both branches pass
			// the same base URL, so relative links and images in the content resolve against that
			// site.
			if ( Build.VERSION.SDK_INT < 16) {
				Log.i(TAG, "WebVIew in APi 15 and 14 - plain text");
				Log.w(TAG, htmlTickets);
				contentWebView.loadDataWithBaseURL("http://www.festival.example/", htmlTickets, "text/html", "UTF-8", "");
			} else {
				String htmlData = "<link href='http://fonts.googleapis.com/css?family=Roboto+Condensed:300italic,400,300,700&subset=latin,latin-ext' rel='stylesheet' type='text/css'><style type='text/css'>body { font-family: 'Roboto Condensed'; font-size: 14px; line-height: 18px; color: #000000; font-weight: 300;}</style>" + htmlTickets;
				Log.w(TAG, htmlData);
				contentWebView.loadDataWithBaseURL("http://www.festival.example/", htmlData, "text/html", "UTF-8", "");
			}
			
			
			pBar.setVisibility(View.INVISIBLE);
			contentWebView.setVisibility(View.VISIBLE);
			error_layout.setVisibility(View.GONE);
		} else {
			showErrorText();
		}
		
	}
	
	
	/**
	 * INVISIBLE rather than GONE keeps the WebView's and the progress bar's space in the layout
	 * while the error panel shows.
	 */
	private void showErrorText() {
		Log.i(TAG, "showErrorText()");
		
		contentWebView.setVisibility(View.INVISIBLE);
		pBar.setVisibility(View.INVISIBLE);
		error_layout.setVisibility(View.VISIBLE);
	}
	
	
	
}
