/*
 * Keeps a list of galleries and fills in each gallery's images on demand, using the local cache
 * when it can and the server otherwise. The constructor tries the cache first and falls back to an
 * asynchronous HttpTask request. Each completed load parses JSON entries with Gson, merges them
 * into the shared list and sends a "BridarixFreshDataAvailable" broadcast. The broadcast's
 * originator extra says whether the gallery list or one gallery's images changed, or that loading
 * failed. The context is kept in a static field and used for every broadcast and cache read.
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
import org.bridarix.android.app.Data.GalleryData;
import org.bridarix.android.app.Data.GalleryImgData;

/**
 * Holds the gallery list and loads each gallery's images on demand. Every change is announced with
 * a local "BridarixFreshDataAvailable" broadcast whose "originator" extra tells listeners which
 * data changed.
 */
public class GalleryContainer {

    /**
     * Set to true after a successful cache read, list fetch or image fetch. It is never set back
     * to false.
     */
    public boolean haveInitialData = false;

    /**
     * This field is static, so all instances share one context, and each new instance replaces it
     * with its own.
     */
    private static Context mContext;

    /**
     * Holds the galleries in cache order; galleries that arrive from the server are inserted at
     * the front.
     */
    public ArrayList<GalleryData> items = null;

    private static final String TAG = "GALLERY_CONTAINER";

    /**
     * The constructor may return before any data is in items, because the server fetch is
     * asynchronous; listeners learn of new data only from the broadcast.
     */
    public GalleryContainer(Context context) {

        Log.d(TAG, "in constructor...");

        items = new ArrayList<GalleryData>();

        mContext = context;

        if (CacheManagerTwo.cacheExists(CacheManagerTwo.GALLERY_CACHE, mContext)) {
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


    /**
     * Returns right after starting the request; the handler callbacks run once HttpTask delivers
     * its result on the main thread.
     */
    public void fetchDataFromServer() {

        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {
                Log.d(TAG, "WE HAVE DATA!");

                Log.d(TAG, "ARRAY SIZE: " + json.size());

                GalleryData d2;
                // The list fetch, the image fetch and the cache read all parse dates with this
                // same pattern.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                JSONObject tmp;
                for (int i = 0; i < json.size(); i++) {
                    tmp = json.get(i);
                    try {
                        d2 = gson.fromJson(tmp.toString(), GalleryData.class);

                        // New gallery, add it to top
                        if (items.contains(d2) == false && haveInitialData == false) {
                            // Both branches insert at index 0, so a response of A, B, C on an
                            // empty list ends up as C, B, A. Whether a gallery is already present
                            // is decided by GalleryData's equals.
                            items.add(0, d2);
                        }

                        else if (items.contains(d2) == false && haveInitialData == true) {
                            items.add(0, d2);
                        } else {
                            // We are getting fresh data to refresh view with
                            items.get(items.indexOf(d2)).refreshWithGalleryData(d2);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator", "GALLERY_CONTAINER_ERROR_NO_DATA");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        // Stops at the first entry that fails to parse; entries before it stay in
                        // the list and only the error is sent.
                        return;
                    }
                }

                // Alert Listeners
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GALLERY_CONTAINER");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // The flag is set only after every entry has parsed; an early return on a parse
                // error leaves it unchanged.
                haveInitialData = true;

                Log.d(TAG, "WE HAVE PARSED DATA!");
            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GALLERY_CONTAINER_ERROR_NO_DATA");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });
        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/gallery.json");

    }

    /**
     * Does nothing when no gallery with this ID is in items yet, for example before the list has
     * loaded.
     */
    public void refreshGalleryWithID(int galleryID) {
        GalleryData gallery = getGalleryWithId(galleryID);
        if (gallery != null) {
            getGallery(gallery);
        }
    }

    /**
     * The originator carries the gallery ID, so gallery 7 gives "GALLERY_CONTAINER_GALLERY ID=7"
     * on success and "GALLERY_CONTAINER_ERROR_NO_DATA7" on failure. Listeners can match on these
     * strings.
     */
    public void getGallery(final GalleryData gallery) {
        HttpTask task = new HttpTask();
        final ArrayList<GalleryImgData> gal = new ArrayList<GalleryImgData>();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            @Override
            public void taskSuccessful(ArrayList<JSONObject> json) {


                GalleryImgData d1;
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create();

                JSONObject tmp;
                for (int i = 0; i < json.size(); i++) {
                    tmp = json.get(i);
                    try {
                        d1 = gson.fromJson(tmp.toString(), GalleryImgData.class);
                        // gal starts empty on each call, so this check only removes duplicates
                        // within a single response.
                        if (gal.contains(d1) == false) {
                            gal.add(d1);
                        } else {
                            // We are getting fresh data to refresh view with
                            gal.get(gal.indexOf(d1)).refreshWithGalleryImgData(d1);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "PARSING ERROR; SENDING ERROR BROADCAST");
                        Intent intent = new Intent("BridarixFreshDataAvailable");
                        intent.putExtra("originator", "GALLERY_CONTAINER_ERROR_NO_DATA" + gallery.getID());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.e(TAG, "Task Failed");
                        e.printStackTrace();
                        return;
                    }
                }
                // The image list is replaced as a whole and only after every entry has parsed, so
                // after a failure the gallery keeps its previous images.
                gallery.setImages(gal);

                // Alert Listeners
                Log.d(TAG, "SENDING BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GALLERY_CONTAINER_GALLERY ID=" + gallery.getID());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                haveInitialData = true;

            }

            @Override
            public void taskFailed() {
                Log.d(TAG, "SENDING ERROR BROADCAST");
                Intent intent = new Intent("BridarixFreshDataAvailable");
                intent.putExtra("originator", "GALLERY_CONTAINER_ERROR_NO_DATA" + gallery.getID());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.e(TAG, "Task Failed");
            }
        });

        Log.d(TAG, "SENDING DATA REQUEST");
        task.execute("http://api.festival.example/galleryImg.json?galleryID=" + gallery.getID());

    }

    // GET Gallery with ID
    private GalleryData getGalleryWithId(int id) {

        // Does a linear scan and returns the first gallery whose ID matches, or null when there is
        // none.
        for (int i = 0; i < items.size(); i++) {
            GalleryData data = items.get(i);
            if (data.getID() == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * Returns false on the first cached string that fails to parse. Galleries parsed before it
     * stay in items, and the server fetch the constructor then starts refreshes them rather than
     * adding them again.
     */
    private boolean readCache() {
        Log.d(TAG, "READING CACHE...");

        GalleryData d1;
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .create();
        CacheManagerTwo cm = CacheManagerTwo.getInstance(mContext);
        String[] events = cm.readGallery();

        try {
            // A null array from readGallery throws inside the try, so it also ends with false.
            for (int i = 0; i < events.length; i++) {
                d1 = gson.fromJson(events[i], GalleryData.class);
                if (items.contains(d1) == false) {
                    items.add(d1);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "READING CACHE FAILED");
            e.printStackTrace();
            return false;
        }
        // The count logged here is the total size of items, not the number of entries read.
        Log.d(TAG, "PARSE SUCCESS, Added: " + items.size());
        Intent intent = new Intent("BridarixFreshDataAvailable");
        intent.putExtra("originator", "GALLERY_CONTAINER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        haveInitialData = true;

        return true;
    }

}
