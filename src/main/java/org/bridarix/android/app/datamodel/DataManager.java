package org.bridarix.android.app.datamodel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Process-wide singleton that builds the data containers once data can be had from cache or
 * network, and tells listeners by local broadcast.
 */
public class DataManager {

    private static final String TAG = "DATA_MANAGER";

    private static DataManager sInstance = null;

    /*
     * Used to determine weather the data has been fully initialized,
     * based on the underlying containers.
    */
    public static boolean dataInitialized = false;

    /* used to prevent double initialization of data containers */
    private static boolean initInProgress = false;

    /**
     * Keeps only the application context, so the singleton never holds on to an Activity.
     */
    public static DataManager getInstance(Context c) {
        if (sInstance == null)
            sInstance = new DataManager(c.getApplicationContext());

        return sInstance;
    }

    /**
     * Static so the static helpers can use it; isNetworkAvailable and isDataCached need
     * getInstance to have run first.
     */
    private static Context mContext;
    private PackageManager pm;

    private DataManager(Context context) {
        mContext = context;

        /* register the receiver that listens to changes in network state */
        pm = mContext.getPackageManager();
        context.registerReceiver(
                new ConnectivityChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

        /* clear the cache once and set a flag to indicate that cache is cleared */
        if (!mContext.getSharedPreferences("data_state", Context.MODE_PRIVATE).getBoolean("is_cache_cleared", false)) {
            Log.w(TAG, "***************");
            Log.w(TAG, "clearing cache bitches");
            Log.w(TAG, "***************");
            // Runs once per install. The flag is written only after deleteCache returns, and
            // commit writes it synchronously, so a throw leaves the flag unset and the clear is
            // tried again next time.
            org.bridarix.android.app.datamodel.CacheManagerTwo.deleteCache(mContext);
            mContext.getSharedPreferences("data_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is_cache_cleared", true)
                    .commit();
        } else {
            Log.w(TAG, "***************");
            Log.w(TAG, "cache already cleared");
            Log.w(TAG, "***************");
        }

        /* if cache isn't present and we have no internet, we can't do shit */
        if (!CacheManagerTwo.cacheExists(mContext) && !isNetworkAvailable()) {
            // With neither cache nor network, the containers are not built and all container
            // fields stay null. The receiver is enabled so a later network change can reach
            // onEvent and start init.
            ComponentName compName = new ComponentName(mContext, ConnectivityChangeReceiver.class);
            pm.setComponentEnabledSetting(compName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
            );

            Log.e(TAG, "NO INTERWEBZ!!!");

            Intent intent = new Intent("DataManagerInternet");
            // Success and failure share the "DataManagerInternet" action, so listeners tell them
            // apart by the "originator" extra.
            intent.putExtra("originator", "DATA_MANAGER_NO_INTERNET_NO_DATA");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            return;
        }

        initializeData();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // False when there is no active network at all, as well as when it is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /* called on network state change */
    public void onEvent() {
        Log.w(TAG, "Network change - Alex to blame :-)");

        if (isNetworkAvailable()) {
            // Only the first usable network change starts init; once dataInitialized is true,
            // later changes do nothing.
            if (!dataInitialized)
                initializeData(); // initialize data
        }
    }

    /**
     * Initialize the individual data containers
     * **/
    public void initializeData() {

        /* is the init already in progress? */
        Log.d(TAG, "ATTEMPTING TO START INIT");
        // The flag is static and both the constructor and onEvent call this method, so a second
        // call during init returns at once.
        if (initInProgress) {
            Log.d(TAG, "INIT ALREADY IN PROGRESS, ABORTING");
            return;
        }

        initInProgress = true;

        Log.d(TAG, "STARTED INITIALIZING DATA");

        // Each container loads itself in its constructor. For DaysContainer that is its cache, or
        // a server fetch when there is none or it can't be read.
        venues = new VenueContainer(mContext);
        genre = new GenreContainer(mContext);
        content = new ContentContainer(mContext);
        live = new LiveContainer(mContext);
        news = new NewsContainer(mContext);
        days = new DaysContainer(mContext);
        twitt = new TwittContainer(mContext);
        poi = new PoiContainer(mContext);
        gallery = new GalleryContainer(mContext);
        events = new EventContainer(mContext);

        Log.d(TAG, "DONE INITIALIZING");
        // Set once every container exists. Whether a container holds data is tracked by its own
        // haveInitialData.
        dataInitialized = true;

        /* Send a broadcast out to let other components know
         * that we have data now
         * */
        Intent intent = new Intent("DataManagerInternet");
        intent.putExtra("originator", "DATA_MANAGER_YOU_HAVE_DATA");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // re-disable the receiver since we don't need it anymore
        ComponentName compName = new ComponentName(mContext, ConnectivityChangeReceiver.class);
        // Disabled after init, so connectivity changes stop reaching onEvent.
        pm.setComponentEnabledSetting(compName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
        );

        /* clear the flag that init is in progress */
        initInProgress = false;
    }

    /**
     * Caches all the data models
     * into the persistent storage
     * **/
    public void cacheAllData() {
        try {
            CacheManagerTwo.getInstance(mContext).saveAll();

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            Log.e(TAG, "CACHING FAILED: ");
            e.printStackTrace();
        }
    }

    /**
     * Checks to see if the cache is present
     * **/
    public static boolean isDataCached() {
        return CacheManagerTwo.cacheExists(mContext);
    }

    /**
     * Refreshes all data
     */
    public void refreshAllData() {
        Log.d(TAG, "REFRESHING ALL DATAZ");
        // Needs initializeData to have run, or these fields are null. content is not fetched here.
        venues.fetchDataFromServer();
        genre.fetchDataFromServer();
        live.fetchDataFromServer();
        news.fetchDataFromServer();
        days.fetchDataFromServer();
        twitt.fetchDataFromServer();
        poi.fetchDataFromServer();
        gallery.fetchDataFromServer();
        events.fetchDataFromServer();

        Log.d(TAG, "REFRESH DONE");
    }

    /**
     * All data containers live here
     * */
    public VenueContainer venues;
    public GenreContainer genre;
    public ContentContainer content;
    public LiveContainer live;
    public NewsContainer news;
    public DaysContainer days;
    public TwittContainer twitt;
    public PoiContainer poi;
    public GalleryContainer gallery;
    public EventContainer events;
}
