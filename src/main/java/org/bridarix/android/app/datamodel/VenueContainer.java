/*
 * Keeps an in-memory list of VenueData filled from the venue cache or from a single JSON request,
 * and reports each outcome with a local "BridarixFreshDataAvailable" broadcast. Its originator
 * extra is "VENUE_CONTAINER" on success or "VENUE_CONTAINER_ERROR_NO_DATA" on failure. The
 * constructor reads the cache first and fetches from the server only when there is no cache or
 * reading it throws. Lookup helpers scan items by ID, and the two list views are built from items
 * on first request and then returned unchanged.
 */
package org.bridarix.android.app.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONObject;
import org.bridarix.android.app.Data.VenueData;

public class VenueContainer {
    public ArrayList<VenueData> items = null;
    /**
     * Static, so the most recently constructed container's context is used by every instance.
     */
    private static Context mContext = null;
    private static final String TAG = "VENUE_CONTAINER";
    public boolean haveInitialData = false;

    /**
     * Lazily built views of items, created on the first getVenueList or getVenueList2 call and
     * never rebuilt afterwards.
     */
    private LinkedHashMap<Integer, String> venues = null;
    private LinkedList<String[]> venues2 = null;

    public VenueContainer(Context cxt) {
        Log.d(TAG, "in constructor...");

        items = new ArrayList<VenueData>();
        mContext = cxt;
        if (CacheManagerTwo.cacheExists(CacheManagerTwo.VENUE_CACHE, mContext)) {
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

    /**
     * Makes no network check here; any request failure reaches taskFailed and is reported as
     * "_NO_DATA".
     */
    public void fetchDataFromServer() {

        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");
                Log.d(TAG, "ARRAY SIZE: " + json.size());

                for (int n = 0; n < json.size(); n++) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

                    for (int i = 0; i < json.size(); i++) {
                        JSONObject tmp = json.get(i);
                        try {
                            VenueData data = gson.fromJson(tmp.toString(), VenueData.class);
                            // Membership uses VenueData's equals: unknown venues are appended and
                            // known ones are refreshed in place.
                            if (!items.contains(data)) {
                                items.add(data);

                            } else {
                                items.get(items.indexOf(data)).refreshWithVenueData(data);

                            }
                        } catch (Exception e) {
                            Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                            Intent i2 = new Intent("BridarixFreshDataAvailable");
                            i2.putExtra("originator", "VENUE_CONTAINER_ERROR_NO_DATA");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);
                            Log.e(TAG, "Task Failed");

                            e.printStackTrace();
                            // Venues merged before the bad entry stay, but no success broadcast is
                            // sent and haveInitialData is unchanged.
                            return;
                        }
                    }
                }

                Log.d(TAG, "SENDING BROADCAST");
                Intent i = new Intent("BridarixFreshDataAvailable");
                i.putExtra("originator", "VENUE_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");

            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent i = new Intent("BridarixFreshDataAvailable");
                i.putExtra("originator", "VENUE_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/venue.json");
    }

    /**
     * Linear scan that returns the first venue whose ID matches, or null when none does or items
     * is empty.
     */
    public VenueData venueWithId(int id) {

        VenueData venue = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getID() == id) {
                venue = items.get(i);
                break;
            }
        }

        return venue;
    }

    /**
     * Returns null for an unknown ID, so callers must handle a missing name.
     */
    public String getVenueName(int id) {

        String name = null;
        VenueData tmp = venueWithId(id);

        if (tmp != null)
            name = tmp.getTitle();

        return name;
    }

    /**
     * Maps ID to title in items order. If two venues share an ID, the key keeps its first position
     * but holds the last title. 16 is only the initial capacity.
     */
    public LinkedHashMap<Integer, String> getVenueList() {
        if (venues != null) {
            return venues;

        } else {
            venues = new LinkedHashMap<Integer, String>(16);

            for (VenueData d : items) {
                venues.put(d.getID(), d.getTitle());
            }
            return venues;
        }
    }

    public LinkedList<String[]> getVenueList2() {
        if (venues2 != null) {
            return venues2;

        } else {
            venues2 = new LinkedList<String[]>();

            int i = 0;
            for (VenueData d : items) {
                // Index i always equals the current size, so each pair is appended; ID 7 is stored
                // as the string "7".
                venues2.add(i, new String[] {String.valueOf(d.getID()), d.getTitle()});
                i++;
            }

            return venues2;
        }
    }


    /**
     * Parses every cached venue string and returns false if any entry throws, which makes the
     * constructor fetch from the server.
     */
    private boolean readCache() {
        boolean success = true;
        Log.d(TAG, "READING CACHE...");

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readVenue();
        try {
            for (int i = 0; i < events.length; i++) {
                VenueData data = gson.fromJson(events[i], VenueData.class);
                // Duplicates found in the cache are skipped, and entries parsed before a failure
                // remain in items.
                if (!items.contains(data))
                    items.add(data);
            }
        } catch (Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            success = false;
        }

        if (success) {
            Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());
            Intent i = new Intent("BridarixFreshDataAvailable");
            i.putExtra("originator", "VENUE_CONTAINER");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            haveInitialData = true;
        }


        return success;
    }
}
