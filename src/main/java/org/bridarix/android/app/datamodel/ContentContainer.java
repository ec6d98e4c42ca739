/*
 * Keeps the content items for two fixed IDs, 2514 and 2515, which back the info and ticket pages.
 * The constructor loads them from the Content cache file when it exists, and makes two server
 * requests when the file is absent or fails to parse. Each server response is merged into items by
 * equality. haveInitialData becomes true after a successful cache read or once both IDs are held.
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
import org.bridarix.android.app.Data.ContentData;

/**
 * Holds ContentData items, filled from the Content cache file or else from the server. Changes are
 * announced through a local "BridarixFreshDataAvailable" broadcast whose "originator" extra names
 * the source.
 */
public class ContentContainer {
    /**
     * Filled from the cache or by the HTTP callbacks; getInfo and getTicket scan it by ID.
     */
    public ArrayList<ContentData> items;
    private static final String TAG = "CONTENT_CONTAINER";
    /**
     * Static, so each new container replaces the context that every instance uses for broadcasts
     * and cache access.
     */
    private static Context mContext;
    /**
     * Read by callers to know whether the initial load is done; nothing here sets it back to
     * false.
     */
    public boolean haveInitialData = false;

    public ContentContainer(Context context) {
        Log.d(TAG, "in constructor...");

        items = new ArrayList<ContentData>();
        mContext = context;

        //Init data: attempts to read cache
        if(CacheManagerTwo.cacheExists(CacheManagerTwo.CONTENT_CACHE, mContext)) {
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            if( !readCache() ) {
                Log.d(TAG, "READING FAILED, FETCHING FROM SERVER");
                fetchDataFromServer();
            }
        }
        else {
            Log.d(TAG, "NO CAHCE, FETCHING FROM SERVER");
            fetchDataFromServer();
        }
    }

    private void fetchDataFromServer() {
        // Two independent requests; their responses may arrive in either order, and each sends its
        // own broadcast.
        getContent(2514);
        getContent(2515);
    }

    public void getContent(final int eventID) {
        HttpTask task = new HttpTask();
        // Runs when the request succeeds; any exception while parsing or merging, including an
        // empty response, sends the error broadcast and returns before the success broadcast.
        task.setTaskHandler(new HttpTask.HttpTaskHandler() { @Override public void taskSuccessful(ArrayList<JSONObject> json){
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
            try {
                // Only the first object of the response is used; an empty response is an error.
                JSONObject tmp = json.get(0);
                ContentData d = gson.fromJson(tmp.toString(), ContentData.class);
                // Membership uses ContentData's equals, so when an item already held is fetched
                // again, the new data goes to that held object's refreshWithContentData instead of
                // being added twice.
                if (!items.contains(d)) {
                    items.add(d);
                } else {
                    items.get(items.indexOf(d)).refreshWithContentData(d);
                }
                // Set once both pages' items are held: until then Info and Tickets each fetch
                // their own item when opened.
                if (getInfo() != null && getTicket() != null) haveInitialData = true;
            }
            catch (Exception e) {
                Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","CONTENT_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
                e.printStackTrace();
                return;
            }

            Log.d(TAG, "SENDING BROADCAST (GET CONTENT) ID= " + eventID);
            Intent intent = new Intent("BridarixFreshDataAvailable");
            // The originator carries the ID, e.g. "EVENT_CONTENT_CONTAINER_2514", so a listener
            // can tell which page's item arrived.
            intent.putExtra("originator","EVENT_CONTENT_CONTAINER_"+eventID);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } @Override public void taskFailed(){
            Log.d(TAG, "SENDING ERROR BROADCAST");
            Intent intent = new Intent("BridarixFreshDataAvailable");
            intent.putExtra("originator","CONTENT_CONTAINER_ERROR_NO_DATA");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Log.e(TAG, "Task Failed");
        } });

        Log.d(TAG,"SENDING DATA REQUEST");
        // The ID is the query value; the task then calls one of the two handler methods above.
        task.execute("http://api.festival.example/content.json?ID="+eventID);
    }

    /**
     * Returns false on the first item that fails to parse, leaving earlier items in the list for
     * the constructor's server fetch to merge into; an empty file yields no items yet still counts
     * as success and sets haveInitialData.
     */
    private boolean readCache() {
        Log.d(TAG, "READING CACHE...");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readContent();

        try {
            for (int i = 0; i < events.length; i++) {
                ContentData d1 = gson.fromJson(events[i], ContentData.class);
                if (!items.contains(d1)) {
                    items.add(d1);
                }
            }
        }
        catch(Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }

        Log.d(TAG, "PARSE SUCCESS, Added: " + items.size() );
        //Return batch event
        Intent intent = new Intent("BridarixFreshDataAvailable");
        intent.putExtra("originator", "CONTENT_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        return true;
    }

    /**
     * Returns the first item with ID 2514 (the info page), or null when none is loaded.
     */
    public ContentData getInfo() {
        ContentData data = null;
        for ( int i = 0; i < items.size(); i++ ) {
            data = items.get(i);
            if ( data.getID() == 2514 ) {
                return data;
            }
        }
        return null;
    }

    /**
     * Like getInfo, but for ID 2515, the tickets page; null until that item is loaded.
     */
    public ContentData getTicket() {
        ContentData data = null;
        for ( int i = 0; i < items.size(); i++ ) {
            data = items.get(i);
            if ( data.getID() == 2515 ) {
                return data;
            }
        }
        return null;
    }


    /**
     * Reports only whether the Content file exists, not whether items holds anything.
     */
    public boolean dataCached() {
        return CacheManagerTwo.cacheExists(CacheManagerTwo.CONTENT_CACHE, mContext);
    }
}
