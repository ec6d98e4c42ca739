/*
 * Runs the app's data layer against the festival server held in the inherited `server` field.
 * Tests start MainActivity with or without data, switch the network with offline() and online(),
 * and then inspect the DataManager from dm() and the files written by CacheManager and
 * CacheManagerTwo. Fresh-data broadcasts go through listen() into originators. Most tests run in
 * one order: start, let the asynchronous fetches finish with settle() or waitFor, act, wait again,
 * then assert.
 */
package org.bridarix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;

import org.bridarix.android.app.Data.ContentData;
import org.bridarix.android.app.Data.DaysData;
import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.Data.GalleryData;
import org.bridarix.android.app.Data.JsonParsing.JSONParserArray;
import org.bridarix.android.app.Data.NewsData;
import org.bridarix.android.app.datamodel.CacheManager;
import org.bridarix.android.app.datamodel.CacheManagerTwo;
import org.bridarix.android.app.datamodel.DataManager;
import org.bridarix.android.app.datamodel.EventContainer;
import org.bridarix.android.app.datamodel.HttpTask;
import org.bridarix.android.app.datamodel.VenueContainer;
import org.bridarix.android.app.program.AbcFragment;
import org.json.JSONObject;
import org.junit.Test;

/** Start and navigation, offline start, the offline cache, DataManager and CacheManager. */
public class DataTest extends AppTest {

    /**
     * Holds the "originator" extra of every BridarixFreshDataAvailable broadcast in arrival order.
     * Tests compare it as a whole list, so order and count are both checked. JUnit builds a new
     * instance for each test, so the list starts empty every time.
     */
    private final List<String> originators = new ArrayList<>();

    /**
     * Registers a new receiver on the app's LocalBroadcastManager and never removes it, so a
     * second call in one test would record each broadcast twice. Tests call it only after the
     * start has loaded its data, so the exact list holds just the fetches under test.
     */
    private void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra adds null, which would then show up in the list
                // comparisons.
                originators.add(intent.getStringExtra("originator"));
            }
        }, new IntentFilter("BridarixFreshDataAvailable"));
    }

    /**
     * Clicks every drawer row and checks the action bar title and the fragment in content_frame
     * after each click. Afterwards a call to onEvent() with data already loaded must keep the same
     * event container, and getInstance must return the same DataManager.
     */
    @Test
    public void theDrawerOpensEachSectionUnderItsTitleAndTheContainersAreBuiltOnce() {
        MainActivity main = startMainWithData();
        DataManager dm = dm();
        EventContainer events = dm.events;
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] titles = {"Program", "Zemljevid", "Novice", "Galerija", "Vstopnice", "Info"};
        Class<?>[] sections = {ProgramFragment.class, MapFragment.class, NewsFragment.class, GalleryFragment.class,
                TicketsFragment.class, InfoFragment.class};
        // titles and sections are parallel arrays indexed by drawer position, and going from 5
        // down to 0 ends on the first row, Program.
        for (int i = 5; i >= 0; i--) {
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            // A fragment transaction commits asynchronously, so settle() runs before the title and
            // the fragment in content_frame are read.
            settle();
            assertEquals(titles[i], main.getActionBar().getTitle());
            assertTrue(sections[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }
        // assertSame on the container, not equals, is what proves onEvent() did not rebuild it.
        dm.onEvent();
        assertSame(events, dm().events);
        assertSame(dm, DataManager.getInstance(main));
    }

    /**
     * With no network and no cache, no events load and DialogNoInternet is shown. Its button must
     * start the wireless settings screen and dismiss the dialog. The data then loads only after
     * the network comes back.
     */
    @Test
    public void offlineWithoutCacheTheDialogShowsAndANetworkLoadsTheData() {
        offline();
        MainActivity main = startMain();
        settle();
        assertNull(dm().events);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogNoInternet");
        dialog.getDialog().findViewById(R.id.button).performClick();
        // Robolectric records started activities instead of running them, so the settings intent
        // is read back here.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        settle();
        assertFalse(dialog.isAdded());

        online();
        // After online(), the CONNECTIVITY_ACTION broadcast sent here is what precedes the load;
        // the first program row then being the first event shows the fetch ran.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the program", () -> shownList(main.getWindow().getDecorView()) != null);
        assertEquals("Jazz pod gradom", ((EventData) shownList(main.getWindow().getDecorView()).getAdapter().getItem(0)).getTitle());
    }

    /**
     * Cancelling the dialog, as the back key does, must remove the fragment itself, not just hide
     * its dialog.
     */
    @Test
    public void backClosesTheNoInternetDialogForGood() {
        offline();
        MainActivity main = startMain();
        settle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogNoInternet")).getDialog().cancel();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogNoInternet"));
    }

    /**
     * The full cache is written only when the activities close, not while the app is in front. A
     * fresh process started offline must then read every container back and skip the no-internet
     * dialog.
     */
    @Test
    public void leavingCachesEveryContainerAndAnOfflineStartReadsThem() throws Exception {
        MainActivity main = startMainWithData();
        assertFalse(DataManager.isDataCached());
        closeActivities(); // the app goes to the background
        assertTrue(DataManager.isDataCached());

        freshProcess(); // a new start, offline
        offline();
        main = startMain();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogNoInternet"));
        // The counts match what the server sent on the first start: 8 events, 3 days, 12 tweets, 2
        // galleries and 2 contents.
        assertEquals(8, dm().events.items.size());
        assertEquals(3, dm().days.items.size());
        assertEquals(12, dm().twitt.items.size());
        assertEquals(2, dm().gallery.items.size());
        assertEquals(2, dm().content.items.size());
        // getVenue() returns a venue title rather than the event's ID_venue number, so this also
        // checks that the cached venues are readable along with the events.
        assertEquals("Glavni oder", dm().events.eventWithId(101).getVenue());
        // main was reassigned above, so the lambda needs this effectively final copy.
        MainActivity shown = main;
        waitFor("the program from the cache", () -> shownList(shown.getWindow().getDecorView()) != null);
    }

    /**
     * Cache files left before the first start of an install are deleted by the first
     * DataManager.getInstance. A later process start of the same install keeps what cacheAllData
     * wrote.
     */
    @Test
    public void theCacheIsClearedOncePerInstall() throws Exception {
        CacheManagerTwo.getInstance(app).saveDays(new ArrayList<>(List.of(new DaysData("1. avgust 2027", "Nedelja", "1.8.", "2027-08-01"))));
        DataManager.getInstance(app); // the first start of this install
        assertFalse(CacheManagerTwo.cacheExists(CacheManagerTwo.DAYS_CACHE, app));
        // The fetches must finish first so that cacheAllData has full containers to write.
        waitForData();
        dm().cacheAllData();

        freshProcess(); // a later start of the same install keeps the cache
        DataManager.getInstance(app);
        assertTrue(CacheManagerTwo.cacheExists(app));
        // Three days is the server's count, not the single day saved before the first start, which
        // was deleted.
        assertEquals(3, dm().days.items.size());
    }

    /**
     * saveVenue stores one JSON string per venue, and readVenue returns them as an array.
     * cacheExists with a cache name checks that one cache, while the two-argument-less form turns
     * true only after cacheAllData. deleteCache removes the named caches as well.
     */
    @Test
    public void cacheManagerTwoSavesAndReadsWithItsSeparatorAndTellsWhichCachesExist() {
        MainActivity main = startMainWithData();
        CacheManagerTwo cache = CacheManagerTwo.getInstance(app);
        assertFalse(CacheManagerTwo.cacheExists(app));
        cache.saveVenue(dm().venues.items);
        String[] venues = cache.readVenue();
        assertEquals(3, venues.length);
        // Index 1 is the second venue, serialized with the field name title.
        assertTrue(venues[1].contains("\"title\":\"Mali oder\""));
        assertTrue(CacheManagerTwo.cacheExists(CacheManagerTwo.VENUE_CACHE, app));
        assertFalse(CacheManagerTwo.cacheExists(CacheManagerTwo.GENRE_CACHE, app));
        dm().cacheAllData();
        assertTrue(CacheManagerTwo.cacheExists(app));
        // A VenueContainer built from the context alone finds the three venues that cacheAllData
        // wrote.
        assertEquals(3, new VenueContainer(app).items.size());
        CacheManagerTwo.deleteCache(app);
        assertFalse(CacheManagerTwo.cacheExists(CacheManagerTwo.VENUE_CACHE, app));
    }

    @Test
    public void refreshAllDataPicksUpChangedData() throws Exception {
        MainActivity main = startMainWithData();
        // ID_venue 2 ties the new event to Mali oder, which the last assertion reads back through
        // getVenue().
        server.add("event", "{\"ID\":109,\"title\":\"Dodatni koncert\",\"image\":\"http://www.festival.example/img/photo1.png\",\"imageLarge\":\"\",\"lead\":\"\",\"ts\":\"2026-12-01T10:00:00+0100\","
                + "\"ID_venue\":2,\"eventFrom\":\"2027-07-08T12:00:00+0200\",\"eventTo\":\"2027-07-08T13:00:00+0200\",\"youtube\":\"\",\"fee\":\"5 EUR\",\"ID_genre\":2}");
        // refreshAllData must pick up the ninth event even though the containers are already full,
        // and it must become the first row of the program list.
        dm().refreshAllData();
        waitFor("the new event on the first day", () -> {
            ListView list = shownList(main.getWindow().getDecorView());
            return list != null && ((EventData) list.getAdapter().getItem(0)).getTitle().equals("Dodatni koncert");
        });
        assertEquals("Mali oder", dm().events.eventWithId(109).getVenue());
    }

    /**
     * Each single-item fetch merges into its container and broadcasts an originator made of the
     * container kind and the requested ID, in request order. The fetch for gallery 99 adds
     * nothing, so exactly four names arrive.
     */
    @Test
    public void singleItemFetchesMergeAndSendTheirOriginators() {
        startMainWithData();
        listen();
        dm().content.getContent(2514);
        dm().news.getContent(203);
        dm().poi.getContent(300);
        dm().gallery.refreshGalleryWithID(1);
        dm().gallery.refreshGalleryWithID(99);
        waitFor("four answers", () -> originators.size() >= 4);
        // settle() after the wait lets any late broadcast land, so the exact comparison would
        // catch a fifth entry.
        settle();
        assertEquals(List.of("EVENT_CONTENT_CONTAINER_2514", "NEWS_CONTENT_CONTAINER_203", "POI_CONTENT_CONTAINER_300",
                "GALLERY_CONTAINER_GALLERY ID=1"), originators);
        assertTrue(dm().news.contentExists(203));
        assertEquals(4, dm().gallery.items.get(1).getImages().size());
        assertEquals("<h1>Informacije</h1><p>Festival poteka od 8. do 10. julija 2027.</p>", dm().content.getInfo().getContent());

        // With the poi endpoint failing, the same originator name gets an _ERROR suffix.
        server.failing.add("poi");
        dm().poi.getContent(301);
        waitFor("the error", () -> originators.contains("POI_CONTENT_CONTAINER_301_ERROR"));
    }

    /**
     * An empty answer for an ID the server does not know is not merged. Each container kind
     * reports it as its own NO_DATA error, in request order.
     */
    @Test
    public void anEmptyAnswerForAnUnknownIdIsAnError() {
        startMainWithData();
        // Both contents must be present before haveInitialData is checked and listen() starts
        // recording.
        waitFor("both contents", () -> dm().content.items.size() == 2);
        assertTrue(dm().content.haveInitialData);
        assertFalse(dm().events.contentExists(9999));
        assertFalse(dm().news.contentExists(9999));
        listen();
        dm().content.getContent(9999);
        dm().events.getContent(9999);
        dm().news.getContent(9999);
        waitFor("three answers", () -> originators.size() >= 3);
        settle();
        assertEquals(List.of("CONTENT_CONTAINER_ERROR_NO_DATA", "EVENT_CONTAINER_ERROR_NO_DATA", "NEWS_CONTAINER_ERROR_NO_DATA"), originators);
    }

    /**
     * Equality and hashing go by ID alone for all four item types, so two items with ID 7 and
     * different titles are the same HashSet key.
     */
    @Test
    public void itemsWithOneIdAreOneKeyWhateverTheirOtherFields() {
        Gson gson = new Gson();
        Class<?>[] types = {EventData.class, NewsData.class, GalleryData.class, ContentData.class};
        for (Class<?> type : types) {
            Set<Object> set = new HashSet<>();
            // Gson sets only ID and title here, and every other field keeps its default.
            set.add(gson.fromJson("{\"ID\":7,\"title\":\"Prva\"}", type));
            assertTrue(type.getSimpleName(), set.contains(gson.fromJson("{\"ID\":7,\"title\":\"Druga\"}", type)));
        }
    }

    /**
     * getVenueName returns null for an unknown ID such as 9. The rows of getVenueList2 hold the ID
     * as a string at index 0, and eventsOnDate takes a yyyyMMdd string.
     */
    @Test
    public void lookupsByIdVenueAndDate() {
        startMainWithData();
        DataManager dm = dm();
        assertEquals("Mali oder", dm.venues.venueWithId(2).getTitle());
        assertEquals("Klub Kotel", dm.venues.getVenueName(3));
        assertNull(dm.venues.getVenueName(9));
        assertEquals("Glavni oder", dm.venues.getVenueList().get(1));
        assertEquals("3", dm.venues.getVenueList2().get(2)[0]);
        assertEquals("Jazz", dm.genre.getGenreTitle(2));
        assertEquals("Antigona", dm.events.eventWithId(104).getTitle());
        assertNull(dm.events.eventWithId(1));
        List<String> atVenue = new ArrayList<>();
        for (EventData e : dm.events.eventsAtVenue(dm.venues.venueWithId(3))) atVenue.add(e.getTitle());
        assertEquals(List.of("Nočni ritmi", "Elektro večer"), atVenue);
        assertEquals(3, dm.events.eventsOnDate("20270710").size());
    }

    /**
     * JSONParserArray fetches a JSON array and returns its objects as a list. HttpTask reports a
     * failed fetch only through taskFailed on its handler.
     */
    @Test
    public void httpTaskAndJsonParserArrayOnTheStandInsAnswers() throws Exception {
        ArrayList<JSONObject> genres = new JSONParserArray().getJSONFromUrl("http://api.festival.example/genre.json");
        assertEquals(4, genres.size());
        assertEquals("Rock", genres.get(0).getString("title"));

        server.failing.add("genre");
        // A one-element array lets the anonymous handler set a flag that the lambda below reads,
        // since captured locals must be effectively final.
        boolean[] failed = new boolean[1];
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
            public void taskSuccessful(ArrayList<JSONObject> json) {
            }

            public void taskFailed() {
                failed[0] = true;
            }
        });
        task.execute("http://api.festival.example/genre.json");
        waitFor("the failure", () -> failed[0]);
    }

    /**
     * Writes relative to the working directory, the same directory whose .txt files the test
     * clears and where CacheManager finds timestamp.txt.
     */
    private static void write(String name, String text) throws Exception {
        java.nio.file.Files.write(new File(name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * CacheManager keeps one file per request and checks it against current_timestamps in
     * timestamp.txt. A response counts as fresh only while every item's ID and ts match. Here that
     * means venue IDs 1 and 2 with a and b, and event 42 with x.
     */
    @Test
    public void cacheManagerAnswersFreshOnlyWhileTheTimestampsMatch() throws Exception {
        // Leftover .txt files from an earlier run would be counted by readAllCaches, so they are
        // deleted first.
        for (File f : new File(".").getAbsoluteFile().listFiles()) if (f.getName().endsWith(".txt")) f.delete();
        write("timestamp.txt", "{\"current_timestamps\":{\"venue\":{\"1\":\"a\",\"2\":\"b\"},\"event\":{\"42\":\"x\"}}}");

        CacheManager.setCachedResponseForRequest("venue", "[{\"ID\":\"1\",\"ts\":\"a\"},{\"ID\":\"2\",\"ts\":\"b\"}]");
        assertEquals(2, CacheManager.getCachedResponseForRequest("venue").size());
        // One stale ts, old instead of b, makes the whole venue response unusable, so the next get
        // returns null.
        CacheManager.setCachedResponseForRequest("venue", "[{\"ID\":\"1\",\"ts\":\"a\"},{\"ID\":\"2\",\"ts\":\"old\"}]");
        assertNull(CacheManager.getCachedResponseForRequest("venue"));

        // The request named 42 is checked against event 42's ts x.
        CacheManager.setCachedResponseForRequest("42", "[{\"ID\":\"42\",\"ts\":\"x\"}]");
        assertEquals("42", CacheManager.getCachedResponseForRequest("42").get(0).getString("ID"));
        CacheManager.clearCachedResponseForRequest("42");
        assertNull(CacheManager.getCachedResponseForRequest("42"));

        CacheManager.setCachedResponseForRequest("42", "[{\"ID\":\"42\",\"ts\":\"x\"}]");
        // The stale venue file still exists next to the 42 file, so readAllCaches returns two.
        List<String> all = CacheManager.readAllCaches();
        assertEquals(2, all.size());
        assertTrue(all.contains("[{\"ID\":\"42\",\"ts\":\"x\"}]"));

        // clearAllCaches removes the response files but leaves timestamp.txt in place.
        CacheManager.clearAllCaches();
        assertEquals(0, CacheManager.readAllCaches().size());
        assertTrue(new File("timestamp.txt").exists());

        CacheManager.writeAllCaches(new ArrayList<>(all));
        assertNotNull(CacheManager.getCachedResponseForRequest("1")); // the venue list, named by its first ID
        assertEquals(2, CacheManager.readAllCaches().size());
    }
}
