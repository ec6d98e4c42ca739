/*
 * Keeps the live feed: a first batch from the cache or the unpaged server request, with older
 * pages added on demand. Fetches run through HttpTask, are parsed with Gson and merged into items,
 * and each outcome is announced with a "BridarixFreshDataAvailable" broadcast. A missing network
 * connection gets its own originator. The static page counter decides which page fetchNextPage
 * asks for next, and getSortedItems reorders the same list by ID.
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
import org.bridarix.android.app.Data.LiveData;

public class LiveContainer {

    /**
     * Decides where newly seen entries go in fetchDataFromServer: appended on the first load,
     * placed at the front after that.
     */
    public boolean haveInitialData = false;

    private static Context mContext;

    public ArrayList<LiveData> items = null;
    /**
     * The first call to fetchNextPage asks for page 2. The counter is static, so all instances
     * share it, and nothing resets it.
     */
    private static int page = 2;

    private static final String TAG = "LIVE_CONTAINER";

    /**
     * Tries the cache first and calls the server only when the cache is missing or unreadable.
     * Either way, listeners learn of data through the broadcast.
     */
    public LiveContainer(Context context) {


        Log.d(TAG, "READING CACHE...");

        Log.d(TAG, "in constructor...");
        items = new ArrayList<LiveData>();

        mContext = context;

        if (CacheManagerTwo.cacheExists(CacheManagerTwo.LIVE_CACHE, mContext)) {
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            if (readCache() == false) {
                Log.d(TAG, "READING FAILED, FETCHING FROM SERVER");
                fetchDataFromServer();
            }
        } else {
            Log.d(TAG, "NO CAHCE, FETCHING FROM SERVER");
            fetchDataFromServer();
        }
    }


    public void fetchDataFromServer() {


       // When DataManager reports no network, no request is made and only the NO_INTERNET error is
       // broadcast.
       if (DataManager.isNetworkAvailable() == false) {
           Log.d(TAG, "SENDING ERROR BROADCAST");
            Intent intent = new Intent("BridarixFreshDataAvailable");
            intent.putExtra("originator", "LIVE_CONTAINER_ERROR_NO_INTERNET");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Log.e(TAG, "Task Failed");
       } else {
           HttpTask task = new HttpTask();
           task.setTaskHandler(new HttpTask.HttpTaskHandler() {
               @Override
               public void taskSuccessful(ArrayList<JSONObject> json) {
                   Log.d(TAG, "WE HAVE DATA!");

                   Log.d(TAG, "ARRAY SIZE: " + json.size());

                   LiveData d2;
                   Gson gson = new GsonBuilder()
                           .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                           .create();

                   JSONObject tmp;
                   for (int i = 0; i < json.size(); i++) {
                       tmp = json.get(i);
                       try {
                           d2 = gson.fromJson(tmp.toString(), LiveData.class);

                           // No initial data yet, keep the server order
                           if (items.contains(d2) == false && haveInitialData == false) {
                               items.add(d2);
                           }

                           // If we already have data and we are getting a new one, ADD it TO TOP
                           else if (items.contains(d2) == false && haveInitialData == true) {
                               // For example, with items A, B, C, a refresh that brings new D then
                               // E gives D, A, B, C and then E, D, A, B, C.
                               items.add(0, d2);
                           } else {
                               // We are getting fresh data to refresh view with
                               items.get(items.indexOf(d2)).refreshWithLiveData(d2);
                           }

                       } catch (Exception e) {
                           Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                           Intent intent = new Intent("BridarixFreshDataAvailable");
                           intent.putExtra("originator", "LIVE_CONTAINER_ERROR_NO_DATA");
                           LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                           Log.e(TAG, "Task Failed");
                           e.printStackTrace();
                           // Stops at the first unparsable entry; earlier ones are kept and only
                           // the error goes out.
                           return;
                       }
                   }

                   // Alert Listeners
                   Log.d(TAG, "SENDING BROADCAST");
                   Intent intent = new Intent("BridarixFreshDataAvailable");
                   intent.putExtra("originator", "LIVE_CONTAINER");
                   LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                   haveInitialData = true;

                   Log.d(TAG, "WE HAVE PARSED DATA!");
               }

               @Override
               public void taskFailed() {
                   Log.d(TAG, "SENDING ERROR BROADCAST");
                   Intent intent = new Intent("BridarixFreshDataAvailable");
                   intent.putExtra("originator", "LIVE_CONTAINER_ERROR_NO_DATA");
                   LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                   Log.e(TAG, "Task Failed");
               }
           });
           Log.d(TAG, "SENDING DATA REQUEST");
           task.execute("http://api.festival.example/live.json");
       } // end network available



    }

    /**
     * Appends entries it has not seen to the end and refreshes known ones. Unlike
     * fetchDataFromServer, it does not check the network or set haveInitialData.
     */
    public void fetchNextPage() {
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");

                LiveData d1;
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                JSONObject tmp;
                for (int i = 0; i < json.size(); i++) {
                    tmp = json.get(i);
                    try {
                        d1 = gson.fromJson(tmp.toString(), LiveData.class);
                        if (items.contains(d1) == false) {
                            items.add(d1);
                        } else {
                            // We are getting fresh data to refresh view with
                            items.get(items.indexOf(d1)).refreshWithLiveData(d1);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator", "LIVE_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        return;
                    }
                }

                // Alert Listeners
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "LIVE_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                Log.d(TAG, "WE HAVE PARSED DATA!");
            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "LIVE_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/live.json?page="+page);
        // The counter advances when the request starts, not when it succeeds, so three calls ask
        // for pages 2, 3 and 4 even if page 3 fails.
        page = page + 1;

    }

    /**
     * Sorts items in place by descending ID, so IDs 3, 9, 5 become 9, 5, 3. It returns the same
     * list object, so later inserts at the front or end land relative to this order.
     */
    public ArrayList<LiveData> getSortedItems() {
        Collections.sort(items, new Comparator<LiveData>() {
            @Override
            public int compare(LiveData lhs, LiveData rhs) {
                return rhs.getID()-lhs.getID();
            }
        });
        return items;
    }

    /**
     * A null array or any bad entry ends the read with false, keeping entries parsed before it.
     * Only a full read broadcasts and sets haveInitialData.
     */
    private boolean readCache() {

        LiveData d;
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .create();
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readLive();

        try {
            for (int i = 0; i < events.length; i++) {
                d = gson.fromJson(events[i], LiveData.class);
                if (items.contains(d) == false) {
                    items.add(d);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());
        Intent intent = new Intent("BridarixFreshDataAvailable");
        intent.putExtra("originator", "LIVE_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        return true;
    }

}
