/*
 * Shows the user's favourite events in a list, read from the data manager's event container and
 * reloaded whenever the fragment resumes or a local "BridarixFreshDataAvailable" broadcast names
 * the event container as its originator. setDataToUI builds the adapter and item-click handler on
 * its first run, and afterwards only re-reads the favourites and notifies the adapter. Guide text
 * appears while the list is empty. Each row's star removes that event from favourites through the
 * inner adapter, which then calls back into refreshListView. The receiver is registered only
 * between onResume and onPause, and onDestroyView clears the adapter so that a new view gets a new
 * one.
 */
package org.bridarix.android.app.program;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class FavouriteFragment extends Fragment {

	private static final String TAG = FavouriteFragment.class.getSimpleName();
	
	/* VIEWS */
	private TextView textView;			//vodic
	/**
	 * Shown in place of both the list and the guide text when the data manager has no event
	 * container.
	 */
	private TextView error_text;
	private ListView mListview;
	
	/* ADAPTERS */
	public FavouriteListViewAdapter adapter;
	
	/* DATA MANAGER */
	private DataManager dataManager;

	/* LISTS */
	public ArrayList<EventData> favourites;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.i(TAG, "onCreate");
		// Fetched once per fragment instance; onResume skips loading while this is null, which
		// happens only after onDestroy.
		dataManager = DataManager.getInstance(getActivity());
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.listview_favourites, container, false);
		
		error_text = (TextView) view.findViewById(R.id.error_text);
		mListview = (ListView) view.findViewById(R.id.listView);
		textView = (TextView) view.findViewById(R.id.textview);
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int x = size.x;

		return view;
	}


	/*
	 * Setup UI
	 */
	private void setDataToUI() {
		Log.i(TAG, "setDataToUI");
		
		// With no event container there is nothing to list, so the else branch swaps the list for
		// the error text.
		if (dataManager.events != null) {
	
			//FIRST TIME, ADAPTER == NULL
			if (adapter == null) {
				Log.i(TAG, "adapter == null");

				// An ArrayAdapter displays the list object passed to its constructor, so this is
				// the list the rows are drawn from.
				favourites = dataManager.events.getFavourites();
				Log.i(TAG, "Favourite array size: " + favourites.size());
				
				//testing
				for (int i = 0; i < favourites.size(); i++) {
					Log.w(TAG, favourites.get(i).getTitle());
				}

				showGuideText();

				adapter = new FavouriteListViewAdapter(getActivity(),favourites);
				mListview.setAdapter(adapter);
				// The listener reads the favourites field at click time and uses the clicked
				// position to pick the event whose ID is sent to ProgramActivity as "eventID".
				mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(), ProgramActivity.class);
						intent.putExtra("eventID", favourites.get(position).getID());
						startActivity(intent);

					}
				});
			} else {
				Log.i(TAG, "adapter != null");

				// Re-read on every resume or matching broadcast, so additions made on other
				// screens appear here.
				favourites = dataManager.events.getFavourites();
				
				showGuideText();
				
				Log.w(TAG, "favourites array size: " + favourites.size());
				//testing
				for (int i = 0; i < favourites.size(); i++) {
					Log.w(TAG, favourites.get(i).getTitle());
				}
				// Makes the list redraw its rows from the adapter's list and count.
				adapter.notifyDataSetChanged();
			}
		} else {
			//favourites are obtained from DataManager
			
			textView.setVisibility(View.INVISIBLE);
			// INVISIBLE hides these views but keeps their layout space, so the error text does not
			// shift them.
			mListview.setVisibility(View.INVISIBLE);
			error_text.setVisibility(View.VISIBLE);
		}
		
	}

	/*
	 * Refresh list view
	 */
	private void refreshListView() {
		// Called by the adapter after a star click, so a view and an adapter always exist at that
		// point.
		favourites = dataManager.events.getFavourites();
		adapter.notifyDataSetChanged();
		
		showGuideText();
	}


	private void showGuideText() {
		// An empty list shows the guide; removing the last favourite drops the size to 0 and the
		// guide appears.
		if (favourites.size() == 0) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}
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

		// Null only after onDestroy; with no event container yet, the broadcast receiver does the
		// first load instead.
		if (dataManager != null) {
			if (dataManager.events != null) {
				setDataToUI();
			} else
				Log.w(TAG, "We probably don't have initial data and data manager is not sending us broadcasts");
		}

		// Registered after the initial load and removed in onPause, so updates sent while paused
		// are picked up by the next onResume reload.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				message, new IntentFilter("BridarixFreshDataAvailable"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				message);
		super.onPause();
		Log.i(TAG, "onPause");
	}

	/**
	 * Intents without an "originator" extra, or with any other originator, are ignored.
	 */
	private BroadcastReceiver message = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

			String intentOriginator = intent
					.getStringExtra("originator");
			if (intentOriginator != null) {
				Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

				if (intentOriginator.equals("EVENT_CONTAINER")) {
					Log.d(TAG, "... EVENT DATA WAS UPDATED");
					setDataToUI();
				} else if (intentOriginator.equals("EVENT_CONTAINER_ERROR_NO_DATA")){
					Log.d(TAG, "... EVENT DATA WAS UPDATED");
					showErrorText();
				}
			}
		}
	};


	private void showErrorText() {
		Log.i(TAG, "showErrorText");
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
		// Clearing the adapter forces the first-time path in setDataToUI, which binds a fresh
		// adapter and listener to the next view's ListView.
		adapter = null;
		mListview = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		favourites = null;
		this.dataManager = null;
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



	/*
	 * List View Adapter for the favourite events
	 */
	private class FavouriteListViewAdapter extends ArrayAdapter<EventData> {
	
		/**
		 * Shadows the outer TAG so the adapter's log lines carry its own class name.
		 */
		private String TAG = FavouriteListViewAdapter.class.getSimpleName();
		DataManager dataManager;
		ArrayList<EventData> favourites;
		Context context;
		
		public FavouriteListViewAdapter(Context context, ArrayList<EventData> objects) {
			// The layout id given to the superclass is not used for rows, because getView inflates
			// program_listview_item itself.
			super(context, R.layout.program_listview_item, objects);
			this.context = context;
			this.favourites = objects;
			this.dataManager = DataManager.getInstance(context);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.program_listview_item,parent, false);
			}

			ImageView thumbnailImage = (ImageView) convertView.findViewById(R.id.imageView);
			final ImageView favouriteImage = (ImageView) convertView.findViewById(R.id.imageView2);
			// Every row here is a favourite, so the star is reset to full; a recycled row may
			// still show the empty star from an earlier removal.
			favouriteImage.setImageResource(R.drawable.ic_zvezdica_polna);
			// A new listener is set on each bind so the captured position always matches the row's
			// current event.
			favouriteImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "remove favourite: " + favourites.get(position).getTitle());
					Toast.makeText(context, "Dogodek odstranjen iz priljubljenih.", Toast.LENGTH_SHORT).show();
					// Removes the event from the container, then refreshListView re-reads the
					// favourites so the row leaves the list.
					dataManager.events.removeFromFavourites(favourites.get(position));
					favouriteImage.setImageResource(R.drawable.ic_zvezdica_prazna);
					//update list
					refreshListView();
				}
			
			});

			// Picasso shows the loading placeholder until the image arrives and the error drawable
			// if the load fails.
			Picasso.with(context)
					.load(favourites.get(position).getImageURL())
					.placeholder(R.drawable.placeholder_loading)
					.error(R.drawable.placeholder_error).into(thumbnailImage);
			
			TextView title = (TextView) convertView.findViewById(R.id.textView);
			title.setText(favourites.get(position).getTitle());

			TextView geo = (TextView) convertView.findViewById(R.id.textView2);
			geo.setText(favourites.get(position).getVenue());

			TextView date = (TextView) convertView.findViewById(R.id.textView3);
			date.setText(favourites.get(position).getEventTime());

			TextView tickets = (TextView) convertView.findViewById(R.id.textView4);
			tickets.setText(favourites.get(position).getFee());

			TextView genre = (TextView) convertView.findViewById(R.id.textView5);
			genre.setText(favourites.get(position).getGenre());
			
			return convertView;
		}	
	}
}
