/*
 * Shows every event in alphabetical order as a list, and a search field in the options menu
 * narrows it to events whose titles contain the typed text. Event data comes from the shared
 * DataManager instance. A local broadcast receiver, registered in onResume and unregistered in
 * onPause, rebuilds the list or shows the error layout when DataManager reports fresh data or a
 * failure. The list the adapter displays is one ArrayList that every method clears and refills in
 * place, followed by notifyDataSetChanged. Tapping a row opens ProgramActivity for that event's
 * ID.
 */
package org.bridarix.android.app.program;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class AbcFragment extends Fragment {

    private static final String TAG = AbcFragment.class.getSimpleName();

    private DataManager dataManager;
    private ListView mListView;
    private ProgressBar pBar;
    private LinearLayout error_layout;
    private ImageView error_refresh;
    private ProgramListViewAdapter adapter;
    /**
     * The one list the adapter is built on; methods refill this instance rather than replacing it,
     * because the adapter keeps its reference and would go on showing the old list.
     */
    private ArrayList<EventData> selectedEvents;
    private SearchView mSearchView;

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
        // The shared manager is obtained once per fragment instance and released in onDestroy.
        dataManager = DataManager.getInstance(getActivity());

        selectedEvents = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.listview, container, false);
        mListView = (ListView)rootView.findViewById(R.id.listView);
        pBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        error_layout = (LinearLayout)rootView.findViewById(R.id.error_layout);
        error_refresh = (ImageView)rootView.findViewById(R.id.error_refresh);
        // Starts a fetch only when the network is up. The list comes back when a
        // BridarixFreshDataAvailable broadcast arrives with originator EVENT_CONTAINER.
        error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataManager.isNetworkAvailable()) {
                    dataManager.events.fetchDataFromServer();
                    error_layout.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                }else {
                    Toast.makeText(getActivity(), "Vključite internetno povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return rootView;
    }

    /**
     * Shows the error layout when there is no event container; otherwise makes the list visible.
     * On the first call it builds the adapter and click listener. On later calls it refills the
     * same list and notifies the adapter. It then reapplies a non-empty search query, so fresh
     * data does not wipe the filter. For example, with "jazz" typed and new data arriving, the
     * list is first filled with all events, then cleared and refilled with only the matching
     * titles.
     */
    private void setDataToUI() {
        Log.i(TAG, "setDataToUI");
        if (dataManager.events != null) {

            error_layout.setVisibility(View.GONE);
            pBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);


            if (adapter == null) {
                Log.i(TAG, "adapter == null");

                populateWithInitalData();

                adapter = new ProgramListViewAdapter(getActivity(), selectedEvents);

                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intent = new Intent(getActivity(), ProgramActivity.class);
                        // position indexes selectedEvents, the list the adapter shows, so a tap on
                        // a filtered row opens the event shown in that row.
                        intent.putExtra("eventID", selectedEvents.get(position).getID());
                        startActivity(intent);
                    }
                });
            } else {
                Log.i(TAG , "adapter != null");

                populateWithInitalData();
                adapter.notifyDataSetChanged();
            }

            if (mSearchView != null) {

                Log.w(TAG, "SearchView != null");

                if (!mSearchView.getQuery().toString().equals("")) {
                    Log.w(TAG, "SearcView is not empty --> update listview");
                    selectedEvents.clear();
                    searchAndUpdateArray(mSearchView.getQuery().toString());
                    adapter.notifyDataSetChanged();
                }
            }

        } else {

            showErrorText();
        }

    }

    /**
     * Returns true only when the search field was expanded and has just been iconified, and false
     * when it was already collapsed, so a caller can tell whether this call changed anything.
     */
    public boolean collapseSearchViewIfVisible() {
        boolean searchVisible = true;

        Log.i(TAG, "collapseSearchViewIfVisible");

        if (!mSearchView.isIconified()) {
            Log.i(TAG, "SearchView is visible");

            mSearchView.setIconified(true);

        } else {
            Log.i(TAG, "SearchView is not visible");
            searchVisible = false;
        }

        return searchVisible;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is inflated here, so mSearchView stays null until the options menu is created;
        // setDataToUI checks for that.
        inflater.inflate(R.menu.abc_fragment, menu);

        final MenuItem item = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) item.getActionView();

        // Looks up the platform search button by resource name to swap its icon; any exception,
        // such as the lookup finding no view, is logged and the default icon stays.
        int search_icon_id = 0;

        try {
            search_icon_id = mSearchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);

            ImageView searchIcon = (ImageView) mSearchView.findViewById(search_icon_id);

            searchIcon.setImageResource(R.drawable.ic_lupa_selected);
        } catch (Exception e) {
            Log.e(TAG , e.toString());
        }



        // Both callbacks apply the same rule: non-empty text replaces the list with the matches,
        // and empty text restores the full list. The adapter can still be null here when the menu
        // exists before data has arrived, which is why each notify is guarded.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String s) {

                Log.w(TAG, "SearcView onQueryTextSubmit: " + s);

                if (!s.isEmpty()) {

                    selectedEvents.clear();
                    searchAndUpdateArray(s);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    populateWithInitalData();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Returning false leaves the SearchView's default handling of the submit in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                Log.w(TAG, "SearcView onQueryTextChange: " + s);

                if (!s.isEmpty()) {
                    selectedEvents.clear();
                    searchAndUpdateArray(s);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    populateWithInitalData();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                return false;
            }
        });

    }


    /**
     * Appends, in alphabetical order, every event whose title contains the query, ignoring case;
     * it does not clear the list first, so callers clear it. For example, the query "JAZ" keeps
     * "Jazz Night" and drops "Rock". counter always equals the number added so far, so each add
     * goes to the end.
     */
    private void searchAndUpdateArray(String title) {
        Log.i(TAG, "searchAndUpdateArray: " + title);

        int counter = 0;

        for (int i = 0 ; i < dataManager.events.eventsInAlphabeticalOrder().size() ; i++) {

            if (dataManager.events.eventsInAlphabeticalOrder().get(i).getTitle().toLowerCase().contains(title.toLowerCase())) {

                selectedEvents.add(counter, dataManager.events.eventsInAlphabeticalOrder().get(i));
                counter++;
            }
        }

    }

    /**
     * Replaces the list contents with all events in alphabetical order. Each index k equals the
     * current size, so add(k, ...) appends.
     */
    private void populateWithInitalData() {

        Log.i(TAG, "populateWithInitalData");

        selectedEvents.clear();

        for (int k = 0 ; k < dataManager.events.eventsInAlphabeticalOrder().size() ; k++) {

            selectedEvents.add(k, dataManager.events.eventsInAlphabeticalOrder().get(k));

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

    }

    private void showErrorText() {
        Log.i(TAG, "showErrorText");

        // Hides the list and spinner, leaving only the error layout with its refresh button.
        mListView.setVisibility(View.INVISIBLE);
        pBar.setVisibility(View.INVISIBLE);
        error_layout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // Broadcasts sent while the fragment is paused are missed, so the check below catches up
        // on data that arrived meanwhile.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));

        // When the container is null, or has no initial data yet, nothing is shown and the
        // fragment waits for a broadcast.
        if (dataManager.events != null) {
            if (dataManager.events.haveInitialData)
                setDataToUI();
            else
                Log.w(TAG, "We probably don't have initial data and data manager is not sending us broadcasts");
        }

    }

    /**
     * Reacts only to broadcasts whose originator is EVENT_CONTAINER (show the data) or
     * EVENT_CONTAINER_ERROR_NO_DATA (show the error layout). Broadcasts with no originator or any
     * other originator are ignored.
     */
    private BroadcastReceiver message = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

            String intentOriginator = intent.getStringExtra("originator");

            if (intentOriginator != null) {

                Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

                if (intentOriginator.equals("EVENT_CONTAINER")) {

                    Log.d(TAG, "... EVENT DATA WAS UPDATED");

                    pBar.setVisibility(View.INVISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    setDataToUI();

                } else if (intentOriginator.equals("EVENT_CONTAINER_ERROR_NO_DATA")) {

                    Log.d(TAG, "... EVENT DATA ERROR");

                    showErrorText();
                }
            }
        }
    };

    @Override
    public void onPause() {

        // Paired with the registration in onResume, so the receiver never touches views while the
        // fragment is not resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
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
        // Clearing the adapter makes the next setDataToUI build a new one for the new ListView;
        // otherwise it would only notify an adapter attached to the destroyed view.
        adapter = null;
        mListView = null;

        Log.i(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Instance references are dropped when the fragment is destroyed; a new instance rebuilds
        // them in onCreate.
        selectedEvents = null;
        dataManager = null;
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

}
