/*
 * Shows one tab per day in a ViewPager, and each page is a nested DateListFragment listing the
 * events on that day's date. The parent fills a static days list from DataManager when a
 * DAYS_CONTAINER broadcast arrives or when it resumes with initial data; the pager adapter and
 * every page read that list. The current tab is saved to the "nastavitve" preferences on pause and
 * restored when the adapter is first created. Each page registers its own receiver, reloading on
 * EVENT_CONTAINER or DAYS_CONTAINER and showing an error layout on EVENT_CONTAINER_ERROR_NO_DATA.
 */
package org.bridarix.android.app.program;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.bridarix.android.app.Data.DaysData;
import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class DateFragment extends Fragment {

    private static final String TAG = DateFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private PagerTabStrip mPagerTabStrip;
    private ProgressBar mProgressBar;
    private TextView errorText;
    /**
     * Static so that the static nested page class can read it; it is set in setDataToUI and
     * cleared in onDestroy, and pages check it for null before use.
     */
    private static ArrayList<DaysData> days;
    private DateViewPagerAdapter adapterDate;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.viewpager_pagertabstrip, container, false);

        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        errorText = (TextView)rootView.findViewById(R.id.error_text);

        mViewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        mPagerTabStrip = (PagerTabStrip)rootView.findViewById(R.id.viewpager_tabstrip);
        mPagerTabStrip.setDrawFullUnderline(true);
        mPagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.view_pager_divider_2015));

        return rootView;
    }

    /**
     * On the first call with day data, it takes the day list, builds the pager adapter and jumps
     * to the saved tab. On later calls it only notifies the existing adapter. Without a days
     * container it shows the error text.
     */
    private void setDataToUI() {
        Log.i(TAG, "setDataToUI");

        if (dataManager.days != null) {

            if (adapterDate == null) {

                Log.i(TAG, "adapter == null");

                errorText.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mViewPager.setVisibility(View.VISIBLE);

                days = dataManager.days.items;

                // The child fragment manager is used because the pages are fragments nested inside
                // this one.
                adapterDate = new DateViewPagerAdapter(getChildFragmentManager());
                mViewPager.setAdapter(adapterDate);
                // The saved tab index defaults to 0, the first day, when nothing has been stored
                // yet.
                mViewPager.setCurrentItem(getActivity().getSharedPreferences("nastavitve", Activity.MODE_PRIVATE).getInt("viewpagerDatePosition", 0));
            } else {

                Log.i(TAG, "adapter != null");

                errorText.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mViewPager.setVisibility(View.VISIBLE);

                adapterDate.notifyDataSetChanged();
            }


        } else {

            showErrorText();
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

        errorText.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);

    }

    private void resetViewVisibility() {
        Log.i(TAG, "resetViewVisibility");

        errorText.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Registered here and unregistered in onPause, so day updates that arrive while paused are
        // caught by the check below.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));

        // Check if we have initial data
        if (dataManager.days != null) {
            Log.w(TAG, "days initial data available");
            if (dataManager.days.haveInitialData)
                setDataToUI();
            else
                Log.w(TAG, "We probably don't have initial data and data manager is not sending us broadcasts");
        } else {
            Log.w(TAG , "days no initial data waiting for broadcast");
        }
    }

    /**
     * Only day broadcasts are handled here: DAYS_CONTAINER refreshes the pager and
     * DAYS_CONTAINER_ERROR_NO_DATA shows the error text. Event broadcasts are left to the pages'
     * own receivers.
     */
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

            String intentOriginator = intent.getStringExtra("originator");

            if (intentOriginator != null) {

                Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

                if (intentOriginator.equals("DAYS_CONTAINER")) {

                    Log.d(TAG, "... DAYS DATA WAS UPDATED");

                    setDataToUI();

                } else if (intentOriginator.equals("DAYS_CONTAINER_ERROR_NO_DATA")) {

                    Log.e(TAG, "... ERROR DAYS CONTAINER");

                    showErrorText();
                }
            }
        }
    };

    @Override
    public void onPause() {

        // Before onPause, we have to save current position of viewPager

        getActivity().getSharedPreferences("nastavitve", Activity.MODE_PRIVATE)
                .edit()
                .putInt("viewpagerDatePosition", mViewPager.getCurrentItem())
                .commit();

        // Unregistered before super.onPause so no broadcast can reach views of a paused fragment.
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

        // Dropping the adapter and views makes the next setDataToUI attach a fresh adapter to the
        // newly inflated ViewPager.
        adapterDate = null;
        mViewPager = null;
        mPagerTabStrip = null;
        mProgressBar = null;

        Log.i(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        days = null;
        dataManager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onSaveInstanceState (Bundle saveInstanceState){
        super.onSaveInstanceState(saveInstanceState);
        Log.i(TAG, "onSaveInstanceState");
    }

    /**
     * Page count and tab titles come from the static days list, so it must be set before this
     * adapter is attached. FragmentStatePagerAdapter saves and destroys pages that move out of
     * range and recreates them through getItem.
     */
    private class DateViewPagerAdapter extends FragmentStatePagerAdapter {

        public DateViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // A page receives only its index and later looks up its own date in days.
            return DateListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Tab i shows the day-and-date text of days.get(i); for example, tab 0 is titled from
            // the first day.
            return days.get(position).getDayAndDate();
        }

        @Override
        public int getCount() {
            return days.size();
        }
    }

    /**
     * Static, with its index in the argument bundle, so the framework can recreate it without an
     * outer instance.
     */
    public static class DateListFragment extends Fragment {

        private static final String TAG = DateListFragment.class.getSimpleName();

        int mPosition;
        private DataManager dataManager;
        private ListView mListview;
        private ProgramListViewAdapter adapter;
        private ArrayList<EventData> events;
        private ProgressBar pBar;
        private LinearLayout error_layout;
        private ImageView error_refresh;

        /**
         * Passing the index through arguments rather than a field lets it survive recreation of
         * the fragment.
         */
        static DateListFragment newInstance(int position) {
            DateListFragment fragment = new DateListFragment();


            Bundle args = new Bundle();
            args.putInt("position", position);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments the page falls back to index 1. The logs print mPosition + 1, so
            // index 0 appears as "DAY 1".
            mPosition = getArguments() != null ? getArguments().getInt("position") : 1;

            Log.i(TAG, "onCreate DAY " + String.valueOf(mPosition + 1));
            dataManager = DataManager.getInstance(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i(TAG, "onCreateView DAY " + String.valueOf(mPosition + 1));

            View rootView = inflater.inflate(R.layout.listview, container, false);

            mListview = (ListView)rootView.findViewById(R.id.listView);
            pBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
            error_layout = (LinearLayout)rootView.findViewById(R.id.error_layout);
            error_refresh = (ImageView)rootView.findViewById(R.id.error_refresh);
            error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fetch result arrives later as an EVENT_CONTAINER broadcast, which this
                    // page's receiver turns into a reload.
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
         * On the first call it loads the events for its day and builds the adapter and click
         * listener. Later calls refill the same events list in place and notify the adapter.
         * Without an events container it shows the error layout.
         */
        private void setDataToUI() {
            Log.i(TAG, "setDataToUI");

            // A page restored after recreation can come before the parent has its days; the
            // DAYS_CONTAINER broadcast fills it then.
            if (days == null) return;

            if (dataManager.events != null) {

                error_layout.setVisibility(View.GONE);
                pBar.setVisibility(View.INVISIBLE);
                mListview.setVisibility(View.VISIBLE);


                if (adapter == null) {

                    Log.i(TAG, "adapter == null");

                    // The page's index selects its day; for example, mPosition 2 loads the events
                    // on days.get(2).getDate().
                    events = dataManager.events.eventsOnDate(days.get(mPosition).getDate());

                    adapter = new ProgramListViewAdapter(getActivity(), events);

                    mListview.setAdapter(adapter);
                    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Intent intent = new Intent(getActivity(), ProgramActivity.class);
                            // position indexes the same list the adapter displays, so each tap
                            // opens the event shown in that row.
                            intent.putExtra("eventID", events.get(position).getID());
                            startActivity(intent);
                        }
                    });
                } else {

                    Log.i(TAG, "adapter != null");
                    // Cleared and refilled in place because the adapter holds this list instance;
                    // assigning a new list would leave the adapter showing stale rows.
                    events.clear();
                    events.addAll(dataManager.events.eventsOnDate(days.get(mPosition).getDate()));
                    adapter.notifyDataSetChanged();
                }
            } else {

                showErrorText();
            }
        }

        private void showErrorText() {
            Log.i(TAG, "showErrorText");

            mListview.setVisibility(View.INVISIBLE);
            pBar.setVisibility(View.INVISIBLE);
            error_layout.setVisibility(View.VISIBLE);

        }

        @Override
        public void onResume() {
            super.onResume();

            Log.i(TAG, "onResume DAY " + String.valueOf(mPosition + 1));

            // Each page has its own registration, so every resumed page reacts to the same
            // broadcast independently.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));

            // With no container or no initial data, the page stays blank until a broadcast
            // arrives.
            if (dataManager.events != null) {
                if (dataManager.events.haveInitialData)
                    setDataToUI();
                else
                    Log.w(TAG, "We probably don't have initial data and data manager is not sending us broadcasts");
            }

        }

        /**
         * A page needs both events and days, so an update to either one triggers a reload.
         * DAYS_CONTAINER_ERROR_NO_DATA is ignored here because the parent handles it.
         */
        private BroadcastReceiver message = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

                String intentOriginator = intent.getStringExtra("originator");

                if (intentOriginator != null) {

                    Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

                    if (intentOriginator.equals("EVENT_CONTAINER") || intentOriginator.equals("DAYS_CONTAINER")) {

                        Log.d(TAG, "... EVENT DATA WAS UPDATED");

                        pBar.setVisibility(View.INVISIBLE);
                        mListview.setVisibility(View.VISIBLE);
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
            super.onPause();

            Log.i(TAG, "onPause DAY " + String.valueOf(mPosition + 1));

            // Unregistering on pause matches the registration in onResume, so a page that is off
            // screen or paused does not update its views.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            Log.i(TAG, "onDestroyView DAY " + String.valueOf(mPosition + 1));

            // Clearing the adapter makes the next setDataToUI attach a new adapter to the ListView
            // inflated in the next onCreateView.
            mListview = null;
            adapter = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i(TAG, "onDestroy DAY " + String.valueOf(mPosition + 1));

            // The page's event list and manager reference are dropped here; a recreated page
            // rebuilds them in onCreate and setDataToUI.
            events = null;
            dataManager = null;
        }
    }
}
