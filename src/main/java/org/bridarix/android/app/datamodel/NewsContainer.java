/*
 * Keeps an in-memory list of news items that is filled from the news cache first, and from the
 * server when no cache exists or the cache can't be parsed. Server and single-item responses are
 * parsed with Gson and merged into items by NewsData equality, so a known item is refreshed in
 * place instead of being added twice. Each finished load sends a local broadcast, and each
 * successful server merge writes the whole list back to the cache. haveInitialData decides whether
 * new server items go at the end or at the front, and the static context is shared by every
 * instance and replaced by each constructor.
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
import java.util.Iterator;

import org.json.JSONObject;
import org.bridarix.android.app.Data.NewsData;

/**
 * Holds the news list, filled from the local cache or the server, and announces every change with
 * a "BridarixFreshDataAvailable" local broadcast whose "originator" extra tells listeners which
 * container sent it and whether it failed.
 */
public class NewsContainer {

    private static final String TAG = "NEWS_CONTAINER";
    /**
     * Static, so one context is shared by all instances: each constructor overwrites it, and every
     * later broadcast and cache call from any instance uses the newest one.
     */
    private static Context mContext = null;

    /**
     * Becomes true after the first successful cache read or full server load; from then on
     * fetchDataFromServer puts unseen items at the front of the list instead of the end.
     */
    public boolean haveInitialData = false;
    public ArrayList<NewsData> items = null;

    public NewsContainer(Context context){
        Log.d(TAG, "in constructor...");
        items = new ArrayList<>();

        mContext = context;
        // A cache that exists but fails to parse falls through to the server, and any entries
        // parsed before the failure stay in items.
        if (CacheManagerTwo.cacheExists(CacheManagerTwo.NEWS_CACHE, mContext)){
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
     * Sorts items in place, newest timestamp first because o2 is compared to o1, and returns the
     * same list rather than a copy, so callers share the reordered field; for example, timestamps
     * 10:00 and 12:00 come back as 12:00 then 10:00.
     */
    public ArrayList<NewsData> getSortedNews() {

        Collections.sort(items, new Comparator<NewsData>() {
            public int compare(NewsData o1, NewsData o2) {
                return o2.getTs().compareTo(o1.getTs());
            }
        });

        return items;
    }

    public void fetchDataFromServer()
    {
        // Without a network no request is sent; listeners only receive the no-internet originator,
        // and items and haveInitialData stay unchanged.
        if (!DataManager.isNetworkAvailable())
        {
            // SEND ERROR MESSAGE
            Log.d(TAG, "SENDING ERROR BROADCAST");
            Intent intent = new Intent("BridarixFreshDataAvailable");
            intent.putExtra("originator", "NEWS_CONTAINER_ERROR_NO_INTERNET");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Log.e(TAG, "Task Failed");
        }
        else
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
                            NewsData d1 = gson.fromJson(tmp.toString(), NewsData.class);

                            // Merge rule: during the first load an unseen item is appended, which
                            // keeps server order, but once initial data exists it is inserted at
                            // index 0, so new items X then Y in one later batch end up as Y, X
                            // ahead of the older ones. A known item keeps its position, and its
                            // stored object is updated through refreshWithNewsData.
                            if (items.contains(d1) == false && haveInitialData == false) {
                                items.add(d1);
                            }
                            else if (items.contains(d1) == false && haveInitialData == true)
                            {
                                items.add(0, d1);
                            }
                            else {
                                int index = items.indexOf(d1);
                                NewsData tmp1 = items.get(index);
                                tmp1.refreshWithNewsData(d1);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                            Intent intent = new Intent("BridarixFreshDataAvailable");;
                            intent.putExtra("originator", "NEWS_CONTAINER_ERROR_NO_DATA");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            Log.e(TAG, "Task Failed");
                            e.printStackTrace();
                            // Stops at the first bad entry and keeps the ones already merged; only
                            // the error is reported.
                            return;
                        }
                    }

                    // SEND BROADCAST
                    Log.d(TAG, "SENDING BROADCAST");
                    Intent intent = new Intent("BridarixFreshDataAvailable");;
                    intent.putExtra("originator", "NEWS_CONTAINER");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // Set only after the whole batch has parsed, so a batch that fails midway
                    // leaves the append-at-end rule in place for the next fetch.
                    haveInitialData = true;

                    Log.d(TAG, "WE HAVE PARSED DATA!");

                    // The whole list, including items merged earlier from the cache, is written
                    // back after each successful full load.
                    CacheManagerTwo.getInstance(mContext).saveNews(items);


                }

                // A failed request changes no state; it only sends the generic no-data originator.
                public void taskFailed()
                {
                    Log.d(TAG, "SENDING ERROR BROADCAST");
                    Intent intent = new Intent("BridarixFreshDataAvailable");;
                    intent.putExtra("originator", "NEWS_CONTAINER_ERROR_NO_DATA");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    Log.e(TAG, "Task Failed");
                }
            });
            Log.d(TAG, "SENDING DATA REQUEST");
            // Results arrive only through the handler set above; this method body itself changes
            // no field.
            task.execute("http://api.events.example/news.json");
        }


    }

    /**
     * Linear scan that returns the first item whose ID matches, or null when none matches or items
     * is null.
     */
    public NewsData newsWithId(int ID)
    {
        if ( items != null ) {
            for (NewsData one : items) {
                if (one.getID() == ID) {
                    return one;
                }
            }
        }
        return null;
    }

    /**
     * Fetches one item by ID and merges only the first object of the response. New items are
     * appended whatever haveInitialData is. The originator carries the ID so a listener can match
     * its own request; an empty or unparsable answer sends only the error.
     */
    public void getContent(final int eventID)
    {
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            public void taskSuccessful(ArrayList<JSONObject> json) {
                // PARSE
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
                try {
                    // Only the first object of the list is used, and any further objects in the
                    // response are ignored.
                    JSONObject tmp = json.get(0);
                    NewsData d1 = gson.fromJson(tmp.toString(), NewsData.class);

                    if (items.contains(d1) == false) {
                        items.add(d1);
                    } else {
                        int index = items.indexOf(d1);
                        NewsData tmp1 = items.get(index);
                        tmp1.refreshWithNewsData(d1);
                    }
                }
                catch (Exception e)
                {
                    Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                    Intent intent = new Intent("BridarixFreshDataAvailable");;
                    // Parse errors report the generic originator without the ID, so a listener
                    // waiting on its ID sees only this shared error.
                    intent.putExtra("originator", "NEWS_CONTAINER_ERROR_NO_DATA");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    Log.e(TAG, "Task Failed");
                    e.printStackTrace();
                    return;
                }

                // SEND BROADCAST
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                intent.putExtra("originator", "NEWS_CONTENT_CONTAINER_" + eventID);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // The merged list is saved to the news cache, just as after a full load.
                CacheManagerTwo.getInstance(mContext).saveNews(items);

            }

            public void taskFailed()
            {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");;
                intent.putExtra("originator", "NEWS_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        // The ID is sent as a query parameter on the same news endpoint used for the full list.
        task.execute("http://api.events.example/news.json?ID=" + eventID);
    }

    public boolean contentExists(int IDnews)
    {
        // RETURNS TRUE IF NEWS HAVE CONTENT LOADED ALREADY
        NewsData tmp = newsWithId(IDnews);
        // False both for an unknown ID and for a known item whose contentExists() is false.
        return tmp != null && tmp.contentExists();
    }

    /**
     * Parses each cached string into a NewsData and adds the ones not already in items. Any
     * exception, including one from a null array returned by readNews, returns false at once and
     * leaves the entries added so far in place. On success it sends the plain NEWS_CONTAINER
     * originator and sets haveInitialData, the same as a full server load.
     */
    private boolean readCache()
{
    boolean success = true;

    Log.d(TAG, "READING CACHE...");

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();

    CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);

    String[] events = cm.readNews();

    try {
        for ( int i = 0; i < events.length; i++ ) {

            NewsData d1 = gson.fromJson(events[i], NewsData.class);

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
    intent.putExtra("originator", "NEWS_CONTAINER");
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    haveInitialData = true;

    // success is never changed, so reaching this point always returns true; the only false result
    // comes from the catch.
    return success;
}


}
