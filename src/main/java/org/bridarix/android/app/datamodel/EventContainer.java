/*
 * Keeps the festival's events in memory together with the subset marked as favourites, and tells
 * the rest of the app when they change. The constructor fills the list from the event cache if it
 * parses, and otherwise asks the server. Server and cache entries are parsed with Gson and merged
 * into items by equality: new events are appended and known ones are refreshed in place. After a
 * full server load, favourite alarms are re-synced and items are saved back to the cache. Every
 * load ends in a local "BridarixFreshDataAvailable" broadcast whose originator extra tells
 * listeners which load it was and whether it failed.
 */
package org.bridarix.android.app.datamodel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;
import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.Data.GalleryImgData;
import org.bridarix.android.app.Data.VenueData;
import org.bridarix.android.app.program.AlarmReceiver;

/**
 * Holds the event list and the favourites, and announces changes through local
 * "BridarixFreshDataAvailable" broadcasts whose "originator" extra names the source.
 */
public class EventContainer {

    /**
     * Log tag shared by every message from this class.
     */
    final private static String TAG = "EVENT_CONTAINER";

    /**
     * Becomes true after a successful cache read, after a server load is parsed, and after a
     * gallery load; it stays false while the only attempts have failed.
     */
    public boolean               haveInitialData = false;
    /**
     * Master event list, which the constructor replaces with an empty list; merges match entries
     * by EventData equality, not by identity.
     */
    public ArrayList<EventData>  items          = null;
    /**
     * Holds the same objects as items, so a favourite flag set on one is seen through the other;
     * readCache rebuilds it from the flags saved in items.
     */
    public ArrayList<EventData>  favourites     = new ArrayList<EventData>();
    /**
     * Static, so each new container overwrites the manager used by every instance for setting and
     * cancelling reminders.
     */
    public static AlarmManager   am;
    /**
     * Reused by both reminder methods, so it only ever holds the intent that was built last.
     */
    Intent myIntent;
    /**
     * Static like am, so the context of the last container built is used by all instances,
     * including in callbacks that are still pending.
     */
    private static Context       mContext;

    /**
     * A successful cache read skips the server, so newer data only arrives when
     * fetchDataFromServer is called again; am is set before any load so later reminder calls have
     * a manager.
     */
    public EventContainer(Context context) {
        Log.d(TAG, "in constructor...");
        items = new ArrayList<EventData>();
        mContext = context;
            am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        boolean cache_exists = CacheManagerTwo.cacheExists(CacheManagerTwo.EVENT_CACHE,mContext);
        if (cache_exists) {
            Log.d(TAG, "CACHE EXISTS, ATTEMPTING TO READ");
            // readCache returns false on the first bad entry, but entries parsed before it stay in
            // items, and the server load then merges into them.
            boolean cache_read = this.readCache();
            if (!cache_read) {
                Log.d(TAG, "READING FAILED, FETCHING FROM SERVER");
                this.fetchDataFromServer();
            }
            
        } else {
            Log.d(TAG, "NO CAHCE, FETCHING FROM SERVER");
            this.fetchDataFromServer();
        }


    }

    /**
     * Starts an asynchronous request and returns at once; items changes only later, when one of
     * the handler methods runs.
     */
    public void fetchDataFromServer () {

        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {

                Log.d(TAG, "WE HAVE DATA!");
                Log.d(TAG, "ARRAY SIZE: " + json.size());

                // WE HAVE DATA, PARSE IT INTO OUR ITEM LIST
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                for (int i=0; i<json.size(); i++) {
                    JSONObject tmp = json.get(i);

                    try {
                        // Each object is parsed in its own try, so one bad object is skipped while
                        // the rest load; it still sends an error broadcast, so one response can
                        // produce both error and success broadcasts.
                        EventData d = gson.fromJson(tmp.toString(), EventData.class);


                        // Adding genre name, venue name and coordinates is best-effort: if it
                        // fails, the event is still kept without them.
                        try{
                            d.setGenreTitle(getEventGenreTitle(d));
                            d.setVenueTitle (getEventVenueTitle(d));
                            setCoords(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // we might already have this
                        if (!items.contains(d)) {
                            // might not
                            items.add(d);
                        } else {
                            // refresh
                            EventData current = items.get(items.indexOf(d));
                            // The instance already in items is kept and refreshed from d, so
                            // references to it held elsewhere, such as in favourites, still point
                            // at the list's entry.
                            current.refreshWithEventData(d);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                    }

                }

                // Sent after the loop even if every object failed to parse; after that, reminders
                // are re-synced from the favourite flags and the merged list is saved to the
                // cache.
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","EVENT_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                haveInitialData = true;
                Log.d(TAG, "WE HAVE PARSED DATA!");
                
                // make sure our favourites are accurate
                validateFavourites();

                // save to cache
                CacheManagerTwo.getInstance(mContext).saveEvent(items);

            }

            @Override
            public void taskFailed() {
                // On request failure items and the cache are left untouched; only the error
                // originator is broadcast.
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }

        });
        Log.d(TAG, "SENDING DATA REQUEST (FETCH DATA)");
        task.execute("https://api.festival.example/event.json");
    }

    /**
     * Linear scan that returns the first event with that ID; it returns null if none matches or
     * items is null.
     */
    public EventData eventWithId (int eventId) {

        if (items != null) {
            for (EventData d : items) {
                if (d.getID() == eventId) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The string must be in yyyyMMdd form; the event start and the parameter are both reformatted
     * to that pattern, so only the calendar day in the default time zone counts, not the time.
     */
    public ArrayList<EventData> eventsOnDate (String date) {

        ArrayList<EventData> list = new ArrayList<EventData>();
        for (EventData d : items) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            // A string that cannot be parsed throws here for every event, is logged each time, and
            // so gives an empty list; an event with no start is logged and left out.
            try {
                Date paramDate = fmt.parse(date);
                Date eventDate = d.getEventStart();
                if (fmt.format(eventDate).equals(fmt.format(paramDate))) {
                    list.add(d);
                }
            } catch (Exception e) {

                Log.e(TAG,e.toString());
            }
        }

        // sort by our start date
        Collections.sort(list, new Comparator<EventData>() {
            // Ascending by start time; every event in the list has a start, because those without
            // one failed to format above.
            public int compare(EventData a, EventData b) {
                return a.getEventStart().compareTo(b.getEventStart());
            }
        });
        return list;
    }

    /**
     * Collects the events whose venue ID equals venueID, in a new list sorted by start time; an
     * empty list means there are none.
     */
    public ArrayList<EventData> eventsAtVenueID (int venueID) {

        ArrayList<EventData> list = new ArrayList<EventData>();

        for (EventData e : items) {

            try {
            if (e.getVenueID() == venueID) {
                list.add(e);
            }
            } catch (Exception exp) {

                Log.e(TAG,exp.toString());
            }
        }

        // sort by our start date
        Collections.sort(list, new Comparator<EventData>() {
            public int compare(EventData a, EventData b) {
                return a.getEventStart().compareTo(b.getEventStart());
            }
        });
        return list;
    }

    /**
     * False both when no event has that ID and when the event reports no content.
     */
    public boolean contentExists (int eventID) {
        EventData event = this.eventWithId(eventID);
        return event != null && event.contentExists();
    }

    /**
     * venue must not be null, since its ID is read straight away.
     */
    public ArrayList<EventData> eventsAtVenue (VenueData venue) {
        return this.eventsAtVenueID(venue.getID());
    }

    /**
     * Sorts the master list in place by EventData's own compareTo and returns that same list, so
     * every caller sees the new order.
     */
    public ArrayList<EventData> eventsInAlphabeticalOrder() {
        Collections.sort(items);
        return items;
    }

    /**
     * Sorts favourites in place by start time and returns the live list rather than a copy.
     */
    public ArrayList<EventData> getFavourites() {

        // sort by our start date
        Collections.sort(favourites, new Comparator<EventData>() {
            public int compare(EventData a, EventData b) {
                return a.getEventStart().compareTo(b.getEventStart());
            }
        });
        return favourites;
    }

    /**
     * Order: flag, list, alarm, then save; the favourite state is saved only through the flag on
     * the event in items.
     */
    public void addToFavourites (EventData d) {
        Log.i(TAG, "addToFavouites: " + d.getID());
        d.setFavourite();
        favourites.add(d);
        addFavouriteReminder(d);
        // save to cache
        CacheManagerTwo.getInstance(mContext).saveEvent(items);
    }

    /**
     * Removes the first element equal to d and cancels its reminder, then saves items so the
     * cleared flag persists.
     */
    public void removeFromFavourites (EventData d) {
        Log.i(TAG, "removeFromFavouites: " + d.getID());
        d.unsetFavourite();
        favourites.remove(d);
        removeFavouriteReminder(d);
        // save to cache
        CacheManagerTwo.getInstance(mContext).saveEvent(items);
    }

    /**
     * Uses the event ID as the PendingIntent request code, so there is one alarm per event;
     * setting it again with FLAG_UPDATE_CURRENT replaces the extras of the earlier one.
     */
    private void addFavouriteReminder(EventData d)
    {

        Log.i(TAG, "addFavouriteReminder " + d.getTitle());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d.getEventStart());

        // For an event starting at 20:00 the alarm is set for 17:00. If that time has already
        // passed, no alarm is set.
        long time = calendar.getTimeInMillis() - 3 * AlarmManager.INTERVAL_HOUR; // three hours before the event starts

        if(time > System.currentTimeMillis()) {

            Log.i(TAG, "event added");

           myIntent = new Intent(mContext, AlarmReceiver.class);
           myIntent.putExtra("eventID", d.getID());
           myIntent.putExtra("title", d.getTitle());
           myIntent.putExtra("subtitle", d.getVenue());
           PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, d.getID(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           // RTC means the alarm fires at that wall-clock time but does not wake a sleeping
           // device.
           am.set(AlarmManager.RTC, time, pendingIntent);

        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same receiver and request code
     * matches the alarm set in addFavouriteReminder and cancel removes it.
     */
    private void removeFavouriteReminder(EventData d)
    {
        myIntent = new Intent(mContext, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, d.getID(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * Same-day match as the String overload, but the result stays in items order and is not sorted
     * by start.
     */
    public ArrayList<EventData> eventsOnDate (Date date) {

        ArrayList<EventData> list = new ArrayList<EventData>();
        for (EventData d : items) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            try{
            if (fmt.format(d.getEventStart()).equals(fmt.format(date))) {
                list.add(d);
            }
            } catch (Exception e) {

                Log.e(TAG,e.toString());
            }
        }


        return list;
    }

    /**
     * Falls back to "" so the event never gets a null venue title when a venue ID is unknown.
     */
    private String getEventVenueTitle(EventData d)
    {
        DataManager  dm = DataManager.getInstance( mContext );

        String venueName = dm .venues.getVenueName(d.getVenueID());

        if(venueName==null)
        {
            venueName = "";
        }

        return venueName;
    }

    /**
     * Falls back to "" so the event never gets a null genre title when the genre lookup finds
     * nothing.
     */
    private String getEventGenreTitle(EventData d)
    {
       DataManager dm = DataManager.getInstance( mContext );
       String genreTitle = dm.genre.getGenreTitle( d.getGenreID() );
       if( genreTitle == null )
       {
            genreTitle = "";
       }
       return genreTitle;
    }

    /**
     * Fetches one event by ID and merges it into items like a full load, but without genre, venue
     * or coordinate lookup. On success it broadcasts an originator that carries the ID, e.g. 42
     * gives "EVENT_CONTENT_CONTAINER_42".
     */
    public void getContent (final int eventID) {

        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {

                // WE HAVE DATA, PARSE IT INTO OUR ITEM LIST
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                try{
                // Only the first object in the response is used; an empty response is an error.
                JSONObject tmp = json.get(0);
                EventData d = gson.fromJson(tmp.toString(), EventData.class);
                    // we might already have this
                    if (!items.contains(d)) {
                        // might not
                        items.add(d);
                    } else {
                        // refresh
                        EventData current = items.get(items.indexOf(d));
                        current.refreshWithEventData(d);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                    Intent intent = new Intent("BridarixFreshDataAvailable");
                    intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    Log.e(TAG, "Task Failed");
                    e.printStackTrace();
                    // Returning here skips both the success broadcast and the cache save.
                    return;
                }

               
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","EVENT_CONTENT_CONTAINER_" + eventID);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // save to cache
                CacheManagerTwo.getInstance(mContext).saveEvent(items);
            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }

        });
        Log.d(TAG, "SENDING DATA REQUEST (GET CONTENT)");
        task.execute("https://api.festival.example/event.json?ID=" + eventID);

    }

    /**
     * Runs on every event, so reminders match the flags after a server merge: favourites are
     * scheduled again (nothing is set if the reminder time has passed) and all other events have
     * their alarm cancelled.
     */
    private void validateFavourites () {

        for (int i=0; i<items.size(); i++) {

            EventData tmp = items.get(i);

            if (tmp.isFavourite()) {
                addFavouriteReminder(tmp);
            }

            if (!tmp.isFavourite()) {
                removeFavouriteReminder(tmp);
            }
        }
    }

    /**
     * Copies the venue's latitude and longitude strings onto the event; if no venue has that ID,
     * the event's coordinates stay as they were.
     */
    private void setCoords (EventData d) {

        // make sure that all of our events have lat lon values
        DataManager dm = DataManager.getInstance(mContext);
        VenueData tmp = dm.venues.venueWithId(d.getVenueID());
        if (tmp != null) {

            String lat = tmp.getLatitude();
            String lon = tmp.getLongitude();
            d.setCoords(lat, lon);
        }
    }

    /**
     * Requests images by the event's gallery ID; gal is new for each call and captured by the
     * handler, so results from different calls never mix.
     */
    public void getGallery (final EventData event) {

        HttpTask task = new HttpTask();

        final ArrayList<GalleryImgData> gal = new ArrayList<GalleryImgData>();

        task.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {

                // WE HAVE DATA, PARSE IT INTO OUR ITEM LIST
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                for (int i=0; i<json.size(); i++) {
                    JSONObject tmp = json.get(i);

                    try {
                        GalleryImgData d = gson.fromJson(tmp.toString(), GalleryImgData.class);

                        // we might already have this
                        if (!gal.contains(d)) {
                            // might not
                            gal.add(d);
                        } else {
                            // refresh
                            GalleryImgData current = gal.get(gal.indexOf(d));
                            // An image equal to one already in this response refreshes that entry
                            // instead of being added twice.
                            current.refreshWithGalleryImgData(d);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        // Parsing stops at the first bad image; only the error is reported.
                        return;
                    }

                }

                // set the gallery
                event.setGallery(gal);


                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                // The originator names the event ID, not the gallery ID, e.g. event 7 gives
                // "EVENT_CONTAINER_GALLERY ID=7".
                intent.putExtra("originator","EVENT_CONTAINER_GALLERY ID=" + event.getID());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                haveInitialData = true;

            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator","EVENT_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }

        });
        Log.d(TAG, "SENDING DATA REQUEST (GET GALLERY)");
        task.execute("https://api.festival.example/galleryImg.json?galleryID=" + event.getID_gallery());

    }
    
    /**
     * Adds each cached entry that is not already in items, and adds it to favourites too if it is
     * flagged. Any exception, including a null array from the cache, stops the loop and returns
     * false without a broadcast.
     */
    private boolean readCache() {
    	
    	boolean success = true;
    	
    	Log.d(TAG,"READING CACHE...");
               
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .create();
        
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readEvent();
    	
        try {
        	for (int i=0; i<events.length; i++) {
            	EventData d1 = gson.fromJson(events[i], EventData.class);
            	
            	if (!items.contains(d1)) items.add(d1);
    			if (!favourites.contains(d1) && d1.isFavourite()) favourites.add(d1);
            }
        } catch (Exception e) {
        	Log.d(TAG,"READING CACHE FAILED");
        	e.printStackTrace();
        	success = false;
        	return success;
        }
         
    	
    	Log.d(TAG,"PARSE SUCCESS, Added: " + items.size());
    	
    	 // notify the system that we have fresh data available
        Intent intent = new Intent("BridarixFreshDataAvailable");
        // Uses the same originator as a server load, so listeners get the same broadcast whether
        // the data came from the cache or the server.
        intent.putExtra("originator","EVENT_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;
    	return success;
    }

}
