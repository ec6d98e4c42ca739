/*
 * Keeps an in-memory list of TwittData filled from a cached copy or from JSON fetched over HTTP,
 * and reports each outcome with a local "BridarixFreshDataAvailable" broadcast. The constructor
 * tries readCache first and calls fetchDataFromServer only when no cache exists or reading it
 * throws. Every loader merges parsed items by equality: unknown items are inserted and known ones
 * are refreshed in place. The haveInitialData flag, set after the first successful load, switches
 * fetchDataFromServer from appending to prepending. getNextPage appends further pages, and
 * getSortedTwitt reorders the same shared list newest first.
 */
package org.bridarix.android.app.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.bridarix.android.app.Data.TwittData;

/**
 * Holds twitt items loaded from the cache or the server. Every outcome is reported as a local
 * "BridarixFreshDataAvailable" broadcast, and its "originator" extra tells listeners which
 * container sent it and whether it failed.
 */
public class TwittContainer {
    /**
     * Shared list that getSortedTwitt returns by reference, so callers holding it see every later
     * merge and re-sort.
     */
    public ArrayList<TwittData> items = null;
    /**
     * Static, so constructing another container replaces the context that every instance uses for
     * broadcasts and cache access.
     */
    private static Context mContext = null;
    private static final String TAG = "TWITT_CONTAINER";
    /**
     * Stays false until a cache read or a server response parses fully; once true,
     * fetchDataFromServer prepends new items instead of appending them.
     */
    public boolean haveInitialData = false;
    /**
     * Page number for the next getNextPage request; static, so all instances share one counter,
     * and it starts at 2.
     */
    private static int page = 2;

    public TwittContainer(Context cxt) {
        Log.d(TAG, "in constructor...");

        items = new ArrayList<TwittData>();
        mContext = cxt;
        // A cache that exists but fails to parse falls through to the server, so listeners may get
        // a failure broadcast from the fetch after a failed read.
        if (CacheManagerTwo.cacheExists(CacheManagerTwo.TWITT_CACHE, mContext)) {
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            if(!this.readCache()) {
                Log.d(TAG, "READING FAILED, FETCHING FROM SERVER");
                this.fetchDataFromServer();
            }
        } else {
            Log.d(TAG, "NO CAHCE, FETCHING FROM SERVER");
            this.fetchDataFromServer();
        }
    }

    public void fetchDataFromServer() {

        // With no network nothing is requested and listeners get the "_NO_INTERNET" originator,
        // unlike the "_NO_DATA" code used for failed or unparsable responses.
        if (!DataManager.isNetworkAvailable()) {
            Log.d(TAG, "SENDING ERROR BROADCAST");
            Intent i = new Intent("BridarixFreshDataAvailable");
            i.putExtra("originator", "TWITT_CONTAINER_ERROR_NO_INTERNET");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            Log.e(TAG, "Task Failed");
        } else {

            HttpTask task = new HttpTask();
            task.setTaskHandler(new HttpTask.HttpTaskHandler() {
                @Override
                public void taskSuccessful(ArrayList<JSONObject> json) {
                    Log.d(TAG, "WE HAVE DATA!");
                    Log.d(TAG, "ARRAY SIZE: " + json.size());

                    // Timestamps in the JSON must match this pattern; a mismatch throws inside
                    // fromJson and ends the loop through the catch below.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

                    for (int i = 0; i < json.size(); i++) {
                        JSONObject tmp = json.get(i);
                        try {
                            TwittData data = gson.fromJson(tmp.toString(), TwittData.class);
                            // Membership uses TwittData's equals. Before initial data, items are
                            // appended in response order; afterwards each new item goes to index
                            // 0, so a batch [A, B] ends up as B, A ahead of the older items.
                            if (!items.contains(data) && !haveInitialData) {
                                items.add(data);

                            } else if (!items.contains(data) && haveInitialData) {
                                items.add(0, data);

                            } else {
                                // An item already present keeps its list position and is updated
                                // from the fresh copy.
                                items.get(items.indexOf(data)).refreshWithTwittData(data);

                            }
                        } catch (Exception e) {
                            Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                            Intent i2 = new Intent("BridarixFreshDataAvailable");
                            i2.putExtra("originator", "TWITT_CONTAINER_ERROR_NO_DATA");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);
                            Log.e(TAG, "Task Failed");

                            e.printStackTrace();
                            // Items merged before the bad entry stay in the list, but no success
                            // broadcast is sent and haveInitialData keeps its value.
                            return;
                        }
                    }

                    Log.d(TAG, "SENDING BROADCAST");
                    Intent i = new Intent("BridarixFreshDataAvailable");
                    i.putExtra("originator", "TWITT_CONTAINER");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                    // Set only after a fully parsed response, so the next fetch prepends.
                    haveInitialData = true;

                    Log.d(TAG, "WE HAVE PARSED DATA!");

                }

                @Override
                public void taskFailed() {
                    Log.d(TAG, "SENDING ERROR BROADCAST");
                    Intent i = new Intent("BridarixFreshDataAvailable");
                    i.putExtra("originator", "TWITT_CONTAINER_ERROR_NO_DATA");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                    Log.e(TAG, "Task Failed");
                }
            });
            Log.d(TAG, "SENDING DATA REQUEST");
            task.execute("http://api.festival.example/twitt.json");
        }
    }

    /**
     * Fetches the next page without a network check; all outcomes, including no connection, arrive
     * through the handler. New items are always appended, whatever haveInitialData is.
     */
    public void getNextPage() {
        HttpTask task = new HttpTask();

        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");


                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

                for (int i = 0; i < json.size(); i++) {
                    JSONObject tmp = json.get(i);
                    try {
                        TwittData data = gson.fromJson(tmp.toString(), TwittData.class);
                        if (!items.contains(data)) {
                            items.add(data);

                        } else {
                            items.get(items.indexOf(data)).refreshWithTwittData(data);

                        }
                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");

                        Intent i2 = new Intent("BridarixFreshDataAvailable");
                        i2.putExtra("originator", "TWITT_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);
                        Log.e(TAG, "Task Failed");

                        e.printStackTrace();
                        return;
                    }
                }

                Log.d(TAG, "SENDING BROADCAST");
                Intent i = new Intent("BridarixFreshDataAvailable");
                i.putExtra("originator", "TWITT_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");

            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent i = new Intent("BridarixFreshDataAvailable");
                i.putExtra("originator", "TWITT_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/twitt.json?page=" + page);
        // The counter advances as soon as the request is sent, whatever the outcome: the first
        // call asks for page=2 and the next for page=3, even if page 2 failed.
        page += 1;
    }

    public ArrayList<TwittData> getSortedTwitt() {
        // Sorts descending by getTs: items with timestamps 5, 9 and 7 come out as 9, 7, 5. The
        // list is reordered in place, which also changes where later merges find items.
        Collections.sort(items, new Comparator<TwittData>() {
            public int compare(TwittData f1, TwittData f2) {
                return f2.getTs().compareTo(f1.getTs());
            }
        });
        return this.items;
    }


    /**
     * Parses every cached string into items and returns false if any entry throws, which makes the
     * constructor fall back to a server fetch.
     */
    private boolean readCache() {
        boolean success = true;
        Log.d(TAG, "READING CACHE...");

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readTwitt();
        try {
            for (int i = 0; i < events.length; i++) {
                TwittData data = gson.fromJson(events[i], TwittData.class);
                // Duplicates found in the cache are skipped, not refreshed.
                if (!items.contains(data))
                    items.add(data);
            }
        } catch (Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            success = false;
        }

        // On success, listeners get the same "TWITT_CONTAINER" broadcast as after a server load,
        // and later fetches switch to prepending.
        if (success) {
            Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());
            Intent i = new Intent("BridarixFreshDataAvailable");
            i.putExtra("originator", "TWITT_CONTAINER");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            haveInitialData = true;
        }


        return success;
    }

}
