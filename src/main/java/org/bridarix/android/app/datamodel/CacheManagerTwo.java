/*
 * Stores ten lists of data objects as text files in the app's private internal storage and reads
 * them back as arrays of JSON strings. Each save turns its list into JSON with Gson, joins the
 * items with the ";_;" token and overwrites one fixed file. Each read loads that file and splits
 * it on the same token, leaving parsing to the caller. Saving and reading go through a lazily
 * created singleton that holds the application context, while the static methods check for or
 * delete the same ten files through a context passed in. saveAll pulls every list from DataManager
 * and writes them one after another.
 */
package org.bridarix.android.app.datamodel;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.bridarix.android.app.Data.ContentData;
import org.bridarix.android.app.Data.DaysData;
import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.Data.GalleryData;
import org.bridarix.android.app.Data.GenreData;
import org.bridarix.android.app.Data.LiveData;
import org.bridarix.android.app.Data.NewsData;
import org.bridarix.android.app.Data.PoiData;
import org.bridarix.android.app.Data.TwittData;
import org.bridarix.android.app.Data.VenueData;

public class CacheManagerTwo {
    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static CacheManagerTwo sInstance;
    /**
     * Static, so it is set once by the private constructor and used by every instance method for
     * file access.
     */
    private static Context mContext;

    private static String TAG = "CACHE_MANAGER_TWO";

    public static CacheManagerTwo getInstance(Context context) {
        if(sInstance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to a passed-in activity.
            sInstance = new CacheManagerTwo(context.getApplicationContext());
        }

        return sInstance;
    }

    private CacheManagerTwo(Context context) {
        mContext = context;
    }

    /************************************************************************************
     * --------- CACHE TOKENS -----------
     ***********************************************************************************/

    public static int CONTENT_CACHE = 0,
                    DAYS_CACHE = 1,
                    EVENT_CACHE = 2,
                    GALLERY_CACHE = 3,
                    GENRE_CACHE = 4,
                    LIVE_CACHE = 5,
                    NEWS_CACHE = 6,
                    POI_CACHE = 7,
                    TWITT_CACHE = 8,
                    VENUE_CACHE = 9;

    /************************************************************************************
     * --------- SAVING -----------
     ***********************************************************************************/
    private void writeData(String data, String fileName) {
        // MODE_PRIVATE replaces any existing file of that name, so each save rewrites the whole
        // cache rather than adding to it.
        try {
            Log.d(TAG, "WRITING TO FILE: " + fileName);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(data);
            } finally {
                // Closing in finally releases the file even when write throws; the IOException is
                // then logged and swallowed, so callers get no sign of a failed save.
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " );
            e.printStackTrace();
        }
    }

    /**
     * Takes a raw list and the element class so one routine serves all ten save methods; each item
     * is written as classData.
     */
    private void saveData(ArrayList array, String fileName, Class classData) {
        StringBuilder sb = new StringBuilder();

        //Convert each into JSON object, then string
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create();
        String tmp;
        // The separator goes only between items: a list A, B, C becomes "A;_;B;_;C", one item is
        // written bare, and an empty list writes an empty file, which items() reads back as zero
        // entries.
        for(int i=0; i<array.size(); i++) {
            // Gson's default output is compact with no line breaks, which matters because
            // readFromFile drops line breaks when it joins lines.
            tmp = gson.toJson(array.get(i), classData);
            sb.append(tmp);
            if(i+1 != array.size())
                sb.append(";_;"); //Token for when separating later
        }

        //Write to file system
        writeData(sb.toString(), fileName);
    }

    /**
     * Each save method pairs one list with its file name; these names must match the ones read
     * back below and the ones listed in deleteCache and cacheExists.
     */
    public void saveContent(ArrayList<ContentData> content) {
        saveData(content, "Content.txt", ContentData.class);
    }

    public void saveDays(ArrayList<DaysData> days) {
        saveData(days, "Days.txt", DaysData.class);
    }

    public void saveEvent(ArrayList<EventData> event) {
        saveData(event, "Event.txt", EventData.class);
    }

    public void saveGallery(ArrayList<GalleryData> gallery) {
        saveData(gallery, "Gallery.txt", GalleryData.class);
    }

    public void saveGenre(ArrayList<GenreData> genre) {
        saveData(genre, "Genre.txt", GenreData.class);
    }

    public void saveLive(ArrayList<LiveData> live) {
        saveData(live, "Live.txt", LiveData.class);
    }

    public void saveNews(ArrayList<NewsData> news) {
        saveData(news, "News.txt", NewsData.class);
    }

    public void savePoi(ArrayList<PoiData> poi) {
        saveData(poi, "Poi.txt", PoiData.class);
    }

    public void saveTwitt(ArrayList<TwittData> twitt) {
        saveData(twitt, "Twitt.txt", TwittData.class);
    }

    public void saveVenue(ArrayList<VenueData> venue) {
        saveData(venue, "Venue.txt", VenueData.class);
    }

    /************************************************************************************
     * --------- READING -----------
     ***********************************************************************************/

    /**
     * split takes a regex, but ";_;" has no metacharacters, so it splits literally. An empty or
     * missing file holds no items.
     */
    private static String[] items(String data) {
        return data.isEmpty() ? new String[0] : data.split(";_;");
    }

    /**
     * Returns the raw JSON text of each saved item; callers parse it with Gson into the matching
     * class.
     */
    public String[] readContent() {
        return items(readFromFile("Content.txt"));
    }

    public String[] readDays() {
        return items(readFromFile("Days.txt"));
    }
    public String[] readEvent() {
        return items(readFromFile("Event.txt"));
    }
    public String[] readGallery() {
        return items(readFromFile("Gallery.txt"));
    }
    public String[] readGenre() {
        return items(readFromFile("Genre.txt"));
    }
    public String[] readLive() {
        return items(readFromFile("Live.txt"));
    }
    public String[] readNews() {
        return items(readFromFile("News.txt"));
    }
    public String[] readPoi() {
        return items(readFromFile("Poi.txt"));
    }
    public String[] readTwitt() {
        return items(readFromFile("Twitt.txt"));
    }
    public String[] readVenue() {
        return items(readFromFile("Venue.txt"));
    }


    /**
     * Returns the file's text with its lines joined and no line breaks, or an empty string when
     * the file is missing or unreadable, so a read never throws to the caller.
     */
    private String readFromFile(String fileName) {
        Log.d(TAG, "READING FROM FILE: " + fileName);

        String ret = "";

        try {
                InputStream inputStream = mContext.openFileInput(fileName);

                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        while ( (receiveString = bufferedReader.readLine()) != null ) {
                            stringBuilder.append(receiveString);
                        }
                    } finally {
                        // Closing the underlying stream in finally releases the file even if
                        // readLine throws.
                        inputStream.close();
                    }
                    ret = stringBuilder.toString();
                }
            }
            catch (FileNotFoundException e) {
                Log.e(TAG, "File not found: " + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "Can not read file: " + e.toString());
            }

        return ret;
    }


    /************************************************************************************
     * --------- DATA MANAGEMENT -----------
     ***********************************************************************************/
    /**
     * Wipe all the cache
     * @param mContext context whose internal files hold the cache
     */
    public static void deleteCache(Context mContext) {
        Log.d(TAG, "deleteCache");

        // Removes the ten files the save methods write; File.delete just returns false for one
        // already absent, so a partial cache is cleared without error.
        String[] fileList = {"Content.txt", "Days.txt", "Event.txt", "Gallery.txt", "Genre.txt", "Live.txt", "News.txt", "Poi.txt", "Twitt.txt", "Venue.txt"};
        for (int i = 0; i < fileList.length; i++) {
            Log.w("deleting cache", fileList[i]);
            File f = mContext.getFileStreamPath(fileList[i]);
            f.delete();
        }

    }

    /************************************************************************************
     * --------- CACHE EXISTS -----------
     ***********************************************************************************/
    public static boolean cacheExists(Context mContext) {
        String[] fileList = {"Content.txt", "Days.txt", "Event.txt", "Gallery.txt", "Genre.txt", "Live.txt", "News.txt", "Poi.txt", "Twitt.txt", "Venue.txt"};
        // True only when all ten files exist; the first missing one returns false.
        for (int i = 0; i < fileList.length; i++) {
            File f = mContext.getFileStreamPath(fileList[i]);
            if(!f.exists())
                return false;
        }

        return true;
    }
    public static boolean cacheExists(int cache, Context mContext) {
        String[] fileList = {"Content.txt", "Days.txt", "Event.txt", "Gallery.txt", "Genre.txt", "Live.txt", "News.txt", "Poi.txt", "Twitt.txt", "Venue.txt"};
        // The token indexes this array, whose order matches the token values, e.g. CONTENT_CACHE 0
        // selects Content.txt and VENUE_CACHE 9 selects Venue.txt; a value outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        File f = mContext.getFileStreamPath(fileList[cache]);
        return f.exists();
    }

    public void saveAll() {
        try {
            // Each list comes from the DataManager singleton's containers; an exception at any
            // step is caught below and skips the saves after it, while files already written keep
            // their new contents.
            DataManager dm = DataManager.getInstance(mContext);
            Log.d(TAG, "ATTEMPTING TO SAVE THINGS!!!");

            saveContent(dm.content.items);
            Log.d(TAG, "SAVED CONTENT!!!");

            saveDays(dm.days.items);
            Log.d(TAG, "SAVED DAYS!!!");

            saveGenre(dm.genre.items);
            Log.d(TAG, "SAVED GENRE!!!");

            saveLive(dm.live.items);
            Log.d(TAG, "SAVED LIVE!!!");

            saveVenue(dm.venues.items);
            Log.d(TAG, "SAVED VENUES!!!");

            saveNews(dm.news.items);
            Log.d(TAG, "SAVED NEWS!!!");

            savePoi(dm.poi.items);
            Log.d(TAG, "SAVED POI!!!");

            saveGallery(dm.gallery.items);
            Log.d(TAG, "SAVED GALLERY!!!");

            saveTwitt(dm.twitt.items);
            Log.d(TAG, "SAVED TWITT!!!");

            saveEvent(dm.events.items);
            Log.d(TAG, "SAVED EVENTS!!!");

            Log.d(TAG, "SAVED THEM ALL!!!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
