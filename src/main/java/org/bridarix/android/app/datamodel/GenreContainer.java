/*
 * Keeps the list of genres, loaded from the local cache when it can be read and from the server
 * otherwise. The constructor tries the cache and falls back to an asynchronous HttpTask fetch.
 * Each successful load merges Gson-parsed entries into the list and broadcasts
 * "BridarixFreshDataAvailable". Callers then look up genre titles by ID from that list.
 */
package org.bridarix.android.app.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONObject;
import org.bridarix.android.app.Data.GenreData;

/**
 * Holds the genre list, loaded from cache or server, and announces changes with a
 * "BridarixFreshDataAvailable" broadcast whose originator is "GENRE_CONTAINER" or, on failure,
 * "GENRE_CONTAINER_ERROR_NO_DATA".
 */
public class GenreContainer {

    /**
     * Becomes true after the first successful cache read or server fetch and is never reset.
     */
    public boolean haveInitialData = false;

    public ArrayList<GenreData> items = null;

    /**
     * This field is static, so all instances share it and the most recent constructor's context is
     * the one used.
     */
    private static Context mContext;
    private static final String TAG = "GENRE_CONTAINER";

    /**
     * Falls back to the server when the cache file is missing or any cached entry fails to parse.
     * Data arrives later, announced by the broadcast.
     */
    public GenreContainer(Context context) {

        Log.d(TAG, "in constructor...");
        items = new ArrayList<GenreData>();

        mContext = context;

        if (CacheManagerTwo.cacheExists(CacheManagerTwo.GENRE_CACHE, mContext)) {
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

        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");

                Log.d(TAG, "ARRAY SIZE: " + json.size());

                GenreData d2;
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                JSONObject tmp;
                for (int i = 0; i < json.size(); i++) {
                    tmp = json.get(i);
                    try {
                        d2 = gson.fromJson(tmp.toString(), GenreData.class);
                        // New genres are appended in server order, while genres already present,
                        // as judged by GenreData's equals, are refreshed in place.
                        if (items.contains(d2) == false) {
                            items.add(d2);
                        } else {
                            // We are getting fresh data to refresh view with
                            items.get(items.indexOf(d2)).refreshWithGenreData(d2);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator", "GENRE_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        // Stops at the first unparsable entry; earlier entries are kept and only
                        // the error goes out.
                        return;
                    }
                }

                // Alert Listeners
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GENRE_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // The flag is reached only when the whole response parsed without error.
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");
            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GENRE_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/genre.json");


    }

    // GET Genre title with ID
    public String getGenreTitle(int genreID) {

        // Returns the title of the first genre with this ID. It returns "" when the ID is absent,
        // including before any data has loaded, so a lookup for ID 3 on an empty list gives "".
        for (int i = 0; i < items.size(); i++) {
            GenreData d = items.get(i);
            if (d.getID() == genreID) {
                return d.getTitle();
            }
        }
        return "";
    }

    /**
     * Stops and returns false on the first bad entry or on a null array, keeping the genres parsed
     * so far. Only a complete read broadcasts and sets the flag.
     */
    private boolean readCache() {
        Log.d(TAG, "READING CACHE...");

        GenreData d1;
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .create();
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readGenre();

        try {
            for (int i = 0; i < events.length; i++) {
                d1 = gson.fromJson(events[i], GenreData.class);
                if (items.contains(d1) == false) {
                    items.add(d1);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());
        Intent intent = new Intent("BridarixFreshDataAvailable");
        intent.putExtra("originator", "GENRE_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        return true;
    }

}
