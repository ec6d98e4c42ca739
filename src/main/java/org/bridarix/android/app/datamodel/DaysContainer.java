package org.bridarix.android.app.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.bridarix.android.app.Data.DaysData;

/**
 * Holds the festival days, filled from the cache file or from the server, and announces changes
 * with "BridarixFreshDataAvailable".
 */
public class DaysContainer {
    /**
     * True after a cache read or a server response; stays false when both fail.
     */
    public boolean haveInitialData = false;
    private static final String TAG = "DAYS_CONTAINER";
    public ArrayList<DaysData> items = null;
    /**
     * Static, so each new instance replaces the context seen by all of them.
     */
    private static Context mContext;

    public DaysContainer(Context context) {
        Log.d(TAG, "in constructor...");

        items = new ArrayList<DaysData>();
        mContext = context;

        /* if cache exists, read it */
        if (CacheManagerTwo.cacheExists(CacheManagerTwo.DAYS_CACHE, mContext))
        {
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            // Entries parsed before a failed cache read stay in items, and the server data is
            // merged on top.
            if (!readCache())
            {
                Log.d(TAG, "READING FAILED, FETCHING FROM SERVER");
                fetchDataFromServer();
            }
        }
        else
        {
            Log.d(TAG, "NO CAHCE, FETCHING FROM SERVER");
            fetchDataFromServer();
        }
    }

    /**
     * This method fetches data from the server
     * **/
    public void fetchDataFromServer() {

        /* create the task and execute it with the days URL.
         * NOTE: all the magic is delegated to the task handler. It handles
         * success and failure. It brakes the returned data and stuffs it into
         * the array, and it also sends out a broadcast to let anyone interested
         * in the receiving end know that fresh data is locally available.
         * */
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");
                Log.d(TAG, "ARRAY SIZE: " + json.size());

                // delegate JSON deserialization to GSON
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

                for (int i = 0; i < json.size(); i++) {
                    JSONObject tmp = json.get(i);

                    try {
                        DaysData d2 = gson.fromJson(tmp.toString(), DaysData.class);

                        // contains and indexOf use DaysData.equals. A day already present is
                        // refreshed in place, and new days go on the end.
                        if (!items.contains(d2)) {
                            items.add(d2);
                        } else {
                            items.get(items.indexOf(d2)).refreshWithDaysData(d2);
                        }
                    } catch (Exception e)
                    {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator", "DAYS_CONTAINER_ERROR_NO_DATA");

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        // Keeps the days parsed before the bad element; only the error broadcast
                        // goes out.
                        return;
                    }
                }

                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "DAYS_CONTAINER");

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");
            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "DAYS_CONTAINER_ERROR_NO_DATA");

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });

        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/days.json");
    }

    public void sortByDate() {
        // Order comes from DaysData's compareTo.
        Collections.sort(items);
    }

    private boolean readCache() {
        Log.d(TAG, "READING CACHE...");

        // delegate JSON deserialization to GSON
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

        // read the data from cache
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] cachedDays = cm.readDays();

        try {
            // A null array or a bad entry is caught below and reported as false.
            for (int i = 0; i < cachedDays.length; i++) {
                DaysData d1 = gson.fromJson(cachedDays[i], DaysData.class);

                // Unlike a server response, a cached day that is already present is skipped, not
                // refreshed.
                if (!items.contains(d1)) {
                    items.add(d1);
                }
            }
        }catch(Exception e)
        {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }

        // Counts all items, including any that were present before this read.
        Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());

        Intent intent = new Intent("BridarixFreshDataAvailable");
        intent.putExtra("originator", "DAYS_CONTAINER");

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        return true;
    }
}
