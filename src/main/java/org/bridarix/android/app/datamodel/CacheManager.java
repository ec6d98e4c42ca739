package org.bridarix.android.app.datamodel;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File-backed cache. Each key is stored as "<key>.txt" holding one JSON array, and an entry counts
 * as fresh only when its "ts" values match the timestamps that tsReader returns under
 * "current_timestamps".
 */
public class CacheManager {
    private static String TAG = "CACHE_MANAGER";

    /**
     * Returns the Cached response for a particular request. If the cache is stale (or not there at all), do not return the cache. Logic implemented inside.
     * @param request_filename The cache location
     * @return The cached data (if any, else null)
     */
    public static ArrayList<JSONObject> getCachedResponseForRequest(String request_filename) {
        BufferedReader reader = null;
        String response = "";
        try {
            // The ".txt" suffix is added here, in the writer and in clearCachedResponseForRequest,
            // so keys passed around never carry it.
            final String file = request_filename + ".txt";
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            reader.close();
        } catch (IOException ioe) {
            System.out.println(TAG + ioe);
        }

        ArrayList<JSONObject> new_data = new ArrayList<JSONObject>();

        try {
            // A parse failure is only logged, so new_data is never null here, though it may be
            // empty or partly filled.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                new_data.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("new_data"+new_data);
        JSONObject jo;
        String file_ts = null, check_ts = null, check_key;
        try {
            //determine if request contains 1 element vs request is with filter if with filter, use the first element to get ts
            if (isNumeric(request_filename)) {
                // A numeric key is a single-item request, so only the first element's "ts" is
                // compared. With no element (no file) get(0) throws, and the entry counts as stale.
                file_ts = new_data.get(0).getString("ts");
                System.out.println("file_ts "+ file_ts);
                check_ts = GetTsNum(request_filename);
            } else {
                // With a filter, every element must match the timestamp stored under its "ID". The
                // loop stops at the first mismatch or missing entry, leaving that pair in file_ts
                // and check_ts for the test below.
                for (int i = 0; i < new_data.size(); i++) {
                    jo = new_data.get(i);
                    file_ts = jo.getString("ts");
                    check_key = jo.getString("ID");
                    check_ts = GetTsSort(request_filename, check_key);
                    if (check_ts == null || !check_ts.equals(file_ts))
                        break;
                }
            }

        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Null means stale. For an empty filtered list the loop never runs and check_ts stays
        // null, so null is returned.
        if(check_ts == null || !check_ts.equals(file_ts)) {
            new_data = null;
        }
        return new_data;
    }

    /**
     * Reads the cache timestamp file
     * @return timestamp object of the file
     */
    private static JSONObject tsReader() {
        BufferedReader reader = null;
        String response = "";
        JSONObject jsonObj = new JSONObject();
        try {
            final String file = "timestamp.txt";
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            reader.close();
        } catch (IOException ioe) {
            System.out.println(TAG + ioe);
        }
        try {
            jsonObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Get the timestamp value for a particular cache key
     * @param request_filename Cache key
     * @return timestamp value
     */
    private static String GetTsNum(String request_filename) {
        JSONObject timestamp = tsReader();
        String check_ts = null;
        String[] sort = {"venue", "event", "news", "content", "genre", "live", "days", "twitt", "twitt_user", "galerry", "galleryImg", "poi"};
        next_element:
        for (String i : sort) {
            try {
                check_ts = timestamp.getJSONObject("current_timestamps").getJSONObject(i).getString(request_filename);
                // A JSONException means this category or key is absent, so the loop moves on to
                // the next one.
                break next_element;
            } catch (JSONException e) {

            }
        }
        return check_ts;
    }

    /**
     * Get the timestamp value for a request with filter arguments
     * @param request_filename Cache Key
     * @param check_key Filter argument to get ts value for
     * @return timestamp value
     */
    private static String GetTsSort(String request_filename, String check_key) {
        JSONObject object = tsReader();
        String s = null;
        try {
            // A missing level at any depth gives null, which the caller treats as stale.
            s = object.getJSONObject("current_timestamps").getJSONObject(request_filename).getString(check_key);
        } catch (JSONException e) {

        }
        return s;
    }

    /**
     * Checks if the string is a number
     * @param str value to check
     * @return true if number, false else
     */
    private static boolean isNumeric(String str) {
        boolean result = false;
        try {
            // parseDouble also accepts forms such as "1e3", "NaN" and " 12 " with surrounding
            // whitespace, so these count as numeric keys too. A null argument throws
            // NullPointerException, which is not caught.
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Write a response to the cache
     * @param request_filename  Cache key
     * @param new_cache Data as String
     * @param append append to existing data?
     */
    public static void setCachedResponseForRequest(String request_filename, String  new_cache, boolean append) {
        try {
            final String file = request_filename + ".txt";
            // With append=true, raw text is concatenated. The reader joins all lines and parses a
            // single JSON array, so appended data must keep the file one valid array.
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
            writer.write(new_cache);
            writer.close();
        } catch (IOException ioe) {
            Log.e(TAG, "IOException-setCachedResponseForRequest");
        }
    }

    /**
     * Overloaded version of setCachedResponseForRequest that overwrites existing data
     * @param request_filename Cache Key
     * @param new_cache Data as String
     */
    public static void setCachedResponseForRequest(String request_filename, String new_cache) {
        setCachedResponseForRequest(request_filename, new_cache, false);
    }

    /**
     * Clear a particular cache
     * @param request_filename Cache key
     */
    public static void clearCachedResponseForRequest(String request_filename) {
        File file = new File(request_filename+".txt");
        file.delete();
        JSONObject timestamp = tsReader();
        String[] sort = {"venue", "event", "news", "content", "genre", "live", "days", "twitt", "twitt_user", "galerry", "galleryImg", "poi"};
        // Only numeric keys have timestamp entries removed. Categories that are missing are
        // skipped silently.
        if (isNumeric(request_filename)) {
            for (String i : sort) {
                try {
                    timestamp.getJSONObject("current_timestamps").getJSONObject(i).remove(request_filename);
                } catch (JSONException e) {

                }
            }
            setCachedResponseForRequest("timestamp", timestamp.toString());
        }
    }

    /**
     * clear all cache
     */
    public static void clearAllCaches() {
        File file = new File("");
        String[] entries = file.getAbsoluteFile().list();
        for(String s: entries){
            if(!s.equals("timestamp.txt")) {
                // Every entry other than timestamp.txt is taken to end in the four-character
                // ".txt", e.g. "123.txt" becomes key "123".
                String s1 = s.substring(0, s.length() - 4);
                clearCachedResponseForRequest(s1);
            }
        }
    }

    /**
     * Return all the caches as an arraylist
     * @return arraylist of string, where each string is the data
     */
    public static ArrayList<String> readAllCaches() {
        BufferedReader reader = null;
        String response = "";
        ArrayList<String> arr = new ArrayList<>();
        File file = new File("");
        String[] entries = file.getAbsoluteFile().list();
        for(int i=0; i<entries.length;i++){
            if(!entries[i].equals("timestamp.txt")) {
                try {
                    String file1 = file + entries[i];
                    reader = new BufferedReader(new FileReader(file1));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response += line;
                    }
                    arr.add(response);
                    reader.close();
                    // Reset after each file so that contents do not carry over into the next
                    // entry.
                    response = "";
                } catch (IOException ioe) {
                    System.out.println(TAG + ioe);
                }
            }
        }
        return arr;
    }

    /**
     * writes an array of caches. Each element in array is data.
     * @param arr list of cache data strings, each a JSON array
     */
    public static void writeAllCaches(ArrayList<String> arr) {
        JSONObject jo;
        String filename = null;
        String current_data;
        System.out.println("writer:");
        for ( int i= 0; i<arr.size(); i++ ) {
            current_data = arr.get(i);
            ArrayList<JSONObject> new_data = new ArrayList<JSONObject>();
            try {
                JSONArray array = new JSONArray(current_data);
                for (int j = 0; j < array.length(); j++) {
                    new_data.add(array.getJSONObject(j));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The file name comes from the first element's "ID", or else its first key name. The
            // whole string is stored under it, e.g. [{"ID":"42",...}] becomes "42.txt". An entry
            // with no element names no file and is skipped.
            if (new_data.isEmpty()) continue;
            jo = new_data.get(0);
            filename = null;
            try {
                filename = jo.getString("ID");
            } catch (JSONException e) {
                JSONArray array = jo.names();
                try {
                    filename = array.getString(0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            System.out.println(filename+", "+current_data);
            setCachedResponseForRequest(filename, current_data);
        }

    }
}
