/*
 * Keeps an in-memory list of points of interest, filled from the POI cache or, when that is absent
 * or can't be parsed, from the server, and merged by PoiData equality so that known entries are
 * refreshed in place. A successful server load also folds in venue entries taken from DataManager,
 * and every outcome is announced with a local broadcast carrying a POI originator. The ten
 * type-code getters then filter items by numeric type, each building its list on first call and
 * returning that same list afterwards. Nothing here writes the POI cache, and the static context
 * is shared by all instances.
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
import org.bridarix.android.app.Data.PoiData;

public class PoiContainer {

    private static final String TAG = "POI_CONTAINER";
    /**
     * Static, so each constructor replaces the context that every instance uses for broadcasts,
     * cache reads and DataManager lookups.
     */
    private static Context mContext = null;

    /**
     * Set after the first successful cache read or full server load; from then on
     * fetchDataFromServer inserts unseen entries at the front.
     */
    public boolean haveInitialData = false;
    public ArrayList<PoiData> items = null;

    /**
     * Venue entries built by setVenues from DataManager's venue list; null until setVenues first
     * runs.
     */
    private ArrayList<PoiData> venuePoi;
    /**
     * This list and the nine below stay null until their getter first runs, then hold the filtered
     * snapshot of items from that moment.
     */
    private ArrayList<PoiData> pijacaPoi;
    private ArrayList<PoiData> hranaPoi;
    private ArrayList<PoiData> sladkoPoi;
    private ArrayList<PoiData> prenociscePoi;
    private ArrayList<PoiData> bankPoi;
    private ArrayList<PoiData> parkPoi;
    private ArrayList<PoiData> taxiPoi;
    private ArrayList<PoiData> avtobusPoi;
    private ArrayList<PoiData> vlakPoi;
    private ArrayList<PoiData> wiFiPoi;

    public PoiContainer(Context context) {
        Log.d(TAG, "in constructor...");
        items = new ArrayList<>();

        mContext = context;
        // A cache that exists but fails to parse falls through to the server, keeping any entries
        // parsed before the failure.
        if (CacheManagerTwo.cacheExists(CacheManagerTwo.POI_CACHE, mContext)){
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            if (readCache() == false)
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
     * Unlike the news container, a successful load is not saved anywhere, so the POI cache is not
     * updated from here.
     */
    public void fetchDataFromServer()
    {
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");
                Log.d(TAG, "ARRAY SIZE: " + json.size() );
                // PARSE
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
                for ( int j = 0; j < json.size(); j++ )
                {
                    JSONObject tmp = json.get(j);

                    try {
                        PoiData d1 = gson.fromJson(tmp.toString(), PoiData.class);

                        // Same merge rule as the news list: unseen entries are appended during the
                        // first load and put at index 0 afterwards, and known entries are
                        // refreshed in place through refreshWithPoiData.
                        if (items.contains(d1) == false && haveInitialData == false) {
                            items.add(d1);
                        }
                        else if (items.contains(d1) == false && haveInitialData == true)
                        {
                            items.add(0, d1);
                        }
                        else {
                            int index = items.indexOf(d1);
                            PoiData tmp1 = items.get(index);
                            tmp1.refreshWithPoiData(d1);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");;
                        intent.putExtra("originator", "POI_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        // Stops at the first bad entry, keeping the ones already merged; only the
                        // error is reported.
                        return;
                    }
                }

                // Venues are merged after the server entries and before the broadcast, so
                // listeners find them in items; they are appended to items only on the first
                // setVenues call.
                setVenues();

                // SEND BROADCAST
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                intent.putExtra("originator", "POI_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // Set only after the batch and the venues are merged, so a batch that fails midway
                // leaves haveInitialData false.
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");


            }

            // A failed request changes no state and reports only the generic no-data originator.
            public void taskFailed()
            {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                intent.putExtra("originator", "POI_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.events.example/poi.json");
    }


    /**
     * Fetches one entry by ID and merges only the first object of the response: an unseen entry is
     * appended at the end whatever haveInitialData is, and a known one is refreshed in place. An
     * empty response throws on get(0) and is reported like a parse error. The result is not
     * cached, and neither venues nor category lists are rebuilt.
     */
    public void getContent(final int eventID)
    {
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            public void taskSuccessful(ArrayList<JSONObject> json) {
                // PARSE
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
                try {
                    JSONObject tmp = json.get(0);
                    PoiData d1 = gson.fromJson(tmp.toString(), PoiData.class);

                    if (items.contains(d1) == false) {
                        items.add(d1);
                    } else {
                        int index = items.indexOf(d1);
                        PoiData tmp1 = items.get(index);
                        tmp1.refreshWithPoiData(d1);
                    }
                }
                catch (Exception e)
                {
                    // Parse failures send the generic originator without the ID, while a failed
                    // request in taskFailed below sends POI_CONTENT_CONTAINER_<id>_ERROR, so a
                    // listener waiting on one ID needs to handle both.
                    Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                    Intent intent = new Intent("BridarixFreshDataAvailable");;
                    intent.putExtra("originator", "POI_CONTAINER_ERROR_NO_DATA");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    Log.e(TAG, "Task Failed");
                    e.printStackTrace();
                    return;
                }

                // SEND BROADCAST
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                // On success the ID is part of the originator, for example POI_CONTENT_CONTAINER_7
                // for ID 7.
                intent.putExtra("originator", "POI_CONTENT_CONTAINER_" + eventID);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

            public void taskFailed()
            {
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                intent.putExtra("originator", "POI_CONTENT_CONTAINER_" + eventID + "_ERROR");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.events.example/poi.json?ID=" + eventID);
    }

    // poi venue

    boolean venuesThere = true;

    /**
     * Wraps each DataManager venue in a new PoiData and adds it to venuePoi unless an equal entry
     * is already there, so repeated calls only add unseen venues. venuesThere starts true and is
     * cleared at the end, so the whole venuePoi list is appended to items on the first call only.
     * Example: a first call with venues A and B puts A and B in both lists; a later call that
     * finds C puts C only in venuePoi.
     */
    private void setVenues()
    {
        if ( venuePoi == null )
        {
            venuePoi = new ArrayList<>();
        }

        // Reads dm.venues.items directly, so this depends on the venues list already being set on
        // the DataManager instance.
        DataManager dm = DataManager.getInstance(mContext);

        for (int i = 0; i < dm.venues.items.size(); i++)
        {
            PoiData d = new PoiData(dm.venues.items.get(i));
            if ( venuePoi.contains(d) == false ) {
                venuePoi.add(d);
            }
        }

        // The check sits inside the loop, but venuesThere doesn't change within it, so either
        // every venuePoi entry is appended or none is.
        for (int i = 0; i < venuePoi.size(); i++) {
            if ( venuesThere ) {
                items.add(venuePoi.get(i));
            }
        }

        venuesThere = false;
    }

    /**
     * Builds venuePoi on first use through setVenues, so if no server load has run yet this call
     * also appends the venues to items and turns off the later append.
     */
    public ArrayList<PoiData> getVenuePoi()
    {
        if (venuePoi != null)
        {
            return venuePoi;
        }
        else
        {
            setVenues();
            return venuePoi;
        }

    }

    /**
     * Filters items for type 0 once and keeps the result, so entries added to items later, for
     * example by a fetch, never appear, and a call made before any data arrives keeps an empty
     * list. The getters below follow the same pattern for types 1 to 9.
     */
    public ArrayList<PoiData> getPijacaPoi()
    {
        if (pijacaPoi != null)
        {
            return pijacaPoi;
        }
        else {
            pijacaPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 0)
                {
                    pijacaPoi.add(tmp);
                }
            }
            return pijacaPoi;
        }
    }

    public ArrayList<PoiData> getHranaPoi()
    {
        if (hranaPoi != null)
        {
            return hranaPoi;
        }
        else {
            hranaPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 1)
                {
                    hranaPoi.add(tmp);
                }
            }
            return hranaPoi;
        }
    }

    /**
     * Type 2; same one-time filter, sharing the PoiData objects held in items.
     */
    public ArrayList<PoiData> getSladkoPoi()
    {
        if (sladkoPoi != null)
        {
            return sladkoPoi;
        }
        else {
            sladkoPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 2)
                {
                    sladkoPoi.add(tmp);
                }
            }
            return sladkoPoi;
        }
    }

    public ArrayList<PoiData> getPrenociscePoi()
    {
        if (prenociscePoi != null)
        {
            return prenociscePoi;
        }
        else {
            prenociscePoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 3)
                {
                    prenociscePoi.add(tmp);
                }
            }
            return prenociscePoi;
        }
    }

    /**
     * Backed by the bankPoi field; type 4.
     */
    public ArrayList<PoiData> getBankomatPoi()
    {
        if (bankPoi != null)
        {
            return bankPoi;
        }
        else {
            bankPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 4)
                {
                    bankPoi.add(tmp);
                }
            }
            return bankPoi;
        }
    }

    public ArrayList<PoiData> getParkiriscePoi()
    {
        if (parkPoi != null)
        {
            return parkPoi;
        }
        else {
            parkPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 5)
                {
                    parkPoi.add(tmp);
                }
            }
            return parkPoi;
        }
    }

    /**
     * Type 6; same one-time filter as the getters above.
     */
    public ArrayList<PoiData> getTaxiPoi()
    {
        if (taxiPoi != null)
        {
            return taxiPoi;
        }
        else {
            taxiPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 6)
                {
                    taxiPoi.add(tmp);
                }
            }
            return taxiPoi;
        }
    }

    public ArrayList<PoiData> getAvtobusPoi()
    {
        if (avtobusPoi != null)
        {
            return avtobusPoi;
        }
        else {
            avtobusPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 7)
                {
                    avtobusPoi.add(tmp);
                }
            }
            return avtobusPoi;
        }
    }

    public ArrayList<PoiData> getVlakPoi()
    {
        if (vlakPoi != null)
        {
            return vlakPoi;
        }
        else {
            vlakPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 8)
                {
                    vlakPoi.add(tmp);
                }
            }
            return vlakPoi;
        }
    }

    /**
     * Type 9 is the last code checked, so entries with any other type code appear in no category
     * list.
     */
    public ArrayList<PoiData> getWiFiPoi()
    {
        if (wiFiPoi != null)
        {
            return wiFiPoi;
        }
        else {
            wiFiPoi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                PoiData tmp = items.get(i);
                if (tmp.getNumericType() == 9)
                {
                    wiFiPoi.add(tmp);
                }
            }
            return wiFiPoi;
        }
    }

    /**
     * Parses each cached POI string and adds the unseen ones; any exception, including one from a
     * null array returned by readPoi, returns false at once and keeps the entries added so far.
     * setVenues is not called here, so after a cache load venues reach items only through
     * whichever comes first, getVenuePoi or a server load.
     */
    private boolean readCache()
    {
        boolean success = true;

        Log.d(TAG, "READING CACHE...");

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);

        String[] events = cm.readPoi();

        try {
            for ( int i = 0; i < events.length; i++ ) {

                PoiData d1 = gson.fromJson(events[i], PoiData.class);

                if ( items.contains(d1) == false ) {
                    items.add(d1);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }

        Log.d(TAG, "PARSE SUCCESS, Added: " + String.valueOf(items.size()));

        // SEND BROADCAST
        Intent intent = new Intent("BridarixFreshDataAvailable");;
        intent.putExtra("originator", "POI_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        // success is never changed, so this path always returns true.
        return success;
    }
    

}
