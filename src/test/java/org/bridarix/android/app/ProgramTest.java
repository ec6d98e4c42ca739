/*
 * Robolectric tests that drive MainActivity's Program section, loaded with the fixture data from
 * startMainWithData, through its by-day, by-venue, alphabetical and favourites tabs, the search,
 * the star with its reminder alarm and notification, the event detail activity, and the error and
 * refresh paths. Each test finds views under the current activity's decor view, waits with
 * listWith until a shown list starts with a known title, and then compares the EventData titles in
 * that list's adapter. The tests share three things: the main field, which is reassigned after
 * every recreate; the data manager from dm(), whose containers the tests also fetch and change
 * directly; and server.failing, whose entries make a named fetch fail until the set is cleared.
 * The last three tests build EventData, DaysContainer and EventContainer directly to check fee
 * spellings, time formats, day sorting and favourites that are read back from the cache.
 */
package org.bridarix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bridarix.android.app.Data.DaysData;
import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.datamodel.DataManager;
import org.bridarix.android.app.datamodel.DaysContainer;
import org.bridarix.android.app.datamodel.EventContainer;
import org.bridarix.android.app.program.AlarmReceiver;
import org.bridarix.android.app.program.ProgramActivity;
import org.bridarix.android.app.program.RebootReceiver;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Program section's four tabs, favourites, reminders and the event detail. */
public class ProgramTest extends AppTest {

    /**
     * The activity under test. Tests assign it again after recreate, because decor() and every
     * lookup read from it, and a stale reference would search the old activity's window.
     */
    private MainActivity main;

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private void openTab(String tag) {
        // The first FragmentTabHost under the decor is the Program section's host. settle()
        // follows so that lookups made afterwards see the newly selected tab.
        find(decor(), FragmentTabHost.class).get(0).setCurrentTabByTag(tag);
        settle();
    }

    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Every adapter item is cast to EventData, so this helper only works on event lists.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((EventData) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** The shown list whose first row is the event with that title. */
    private ListView listWith(String title) {
        // A one-element array lets the lambda store its match, because a lambda can only capture
        // effectively final locals.
        ListView[] found = new ListView[1];
        waitFor("a list starting with " + title, () -> {
            for (ListView list : find(decor(), ListView.class)) {
                // Hidden lists (other pager pages), lists without an adapter and empty lists are
                // skipped, so titles(list).get(0) never runs on an empty list. If several shown
                // lists match, the last one found wins.
                if (list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0
                        && titles(list).get(0).equals(title)) found[0] = list;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private ViewPager shownPager() {
        // Only the first shown pager is returned, or null. Callers use the result directly, so a
        // missing pager fails with a NullPointerException.
        for (ViewPager pager : find(decor(), ViewPager.class)) if (pager.isShown()) return pager;
        return null;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void byDayATabPerDayEachListingItsEventsByStart() {
        main = startMainWithData();
        ViewPager pager = shownPager();
        assertEquals(3, pager.getAdapter().getCount());
        // The page title is the day name in capitals plus the short date: "Petek" and "9.7." give
        // "PETEK / 9.7.", the same shape that daysSortByDate checks.
        assertEquals("PETEK / 9.7.", pager.getAdapter().getPageTitle(1));

        pager.setCurrentItem(1);
        ListView list = listWith("Antigona");
        assertEquals(List.of("Antigona", "Bobni sveta"), titles(list));
        // getView with a null convertView builds the second row from scratch, so the row is
        // checked even if the list has not laid it out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Glavni oder", text(row, R.id.textView2));
        // This is the list form of the time, "dd.MM / HH:mm" with no dot after the month. The
        // detail screen uses the other form, "Četrtek, 08.07., ob 20:00".
        assertEquals("Petek, 09.07 / 21:00", text(row, R.id.textView3));
        // The fixture's free-entry fee comes out as "Vstop prost", following the rules that
        // feeSpellingsOfFreeEntryAndTheEventTimes pins down.
        assertEquals("Vstop prost", text(row, R.id.textView4));
        assertEquals("Rock", text(row, R.id.textView5));

        main.selectSection(2);
        settle();
        main.selectSection(0);
        settle();
        // Leaving the Program section and coming back rebuilds it, so the pager only returns to
        // page 1 if the chosen day is kept somewhere outside the view.
        assertEquals("the last day opened comes back", 1, shownPager().getCurrentItem());
    }

    @Test
    public void byVenueATabPerVenueWithItsEventsByStart() {
        main = startMainWithData();
        openTab("geo");
        ViewPager pager = shownPager();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Glavni oder", pager.getAdapter().getPageTitle(0));
        // Venue page 0 lists its events by start time across days. Zvoki reke is a Thursday event
        // and comes before the later ones.
        assertEquals(List.of("Zvoki reke", "Bobni sveta", "Finale festivala"), titles(listWith("Zvoki reke")));
    }

    @Test
    public void afterARotationTheRestoredPagesWaitForTheirDaysAndVenues() {
        main = startMainWithData();
        dm().days.haveInitialData = false; // the days are still on their way when the screen turns
        // The fetch is only triggered after the recreated activity has settled. The list therefore
        // appears only if the restored pages pick up data that arrives after they were created.
        main = recreate(main);
        settle();
        dm().days.fetchDataFromServer();
        assertEquals(List.of("Jazz pod gradom", "Zvoki reke", "Nočni ritmi"), titles(listWith("Jazz pod gradom")));

        openTab("geo");
        dm().venues.haveInitialData = false;
        main = recreate(main);
        settle();
        dm().venues.fetchDataFromServer();
        // listWith needs a list whose first row is Zvoki reke. That is the first venue's list, not
        // a day list, so this also shows that the "geo" tab stayed selected across the recreate.
        assertEquals(List.of("Zvoki reke", "Bobni sveta", "Finale festivala"), titles(listWith("Zvoki reke")));
    }

    private boolean errorTextShown() {
        return find(decor(), TextView.class).stream().anyMatch(t -> t.getId() == R.id.error_text && t.isShown());
    }

    @Test
    public void aVenueErrorGivesWayToTheVenuesThatFollow() {
        main = startMainWithData();
        openTab("geo");
        // Adding "venue" to server.failing makes the next venue fetch fail. Clearing it and
        // fetching again must replace the error text with the venue pages.
        server.failing.add("venue");
        dm().venues.fetchDataFromServer();
        waitFor("the error text", this::errorTextShown);
        server.failing.clear();
        dm().venues.fetchDataFromServer();
        settle();
        listWith("Zvoki reke");
        assertFalse(errorTextShown());
    }

    @Test
    public void abcListsAllByTitleAndTheSearchFiltersAndBackCollapsesIt() {
        main = startMainWithData();
        openTab("abc");
        ListView list = listWith("Akustični sprehod");
        // The "abc" tab holds all eight fixture events in title order, not in start order.
        assertEquals(List.of("Akustični sprehod", "Antigona", "Bobni sveta", "Elektro večer", "Finale festivala",
                "Jazz pod gradom", "Nočni ritmi", "Zvoki reke"), titles(list));

        // The options menu is rebuilt and settled so that the SearchView exists before find looks
        // for it.
        main.invalidateOptionsMenu();
        settle();
        SearchView search = find(decor(), SearchView.class).get(0);
        search.setIconified(false);
        // The upper-case query still matches "Jazz pod gradom", so the filter ignores case. An
        // empty query brings back all eight events.
        search.setQuery("JAZZ", false);
        assertEquals(List.of("Jazz pod gradom"), titles(list));
        search.setQuery("", false);
        assertEquals(8, list.getAdapter().getCount());

        search.setQuery("ni", false);
        // "ni" matches anywhere in a title: in "Akustični", "Bobni" and "Nočni". The matches keep
        // the alphabetical order, and titles such as "Finale" (which has "in", not "ni") are left
        // out.
        assertEquals(List.of("Akustični sprehod", "Bobni sveta", "Nočni ritmi"), titles(list));
        main.onBackPressed(); // the first back clears the query, as SearchView's close does
        assertEquals(8, list.getAdapter().getCount());
        main.onBackPressed();
        assertTrue(search.isIconified());
        // Both presses of back are taken by the search (first the query, then the collapse), so
        // the activity itself must not start finishing.
        assertFalse(main.isFinishing());
    }

    @Test
    public void starAddsAFavouriteWithItsReminderAndTheFavouritesTabListsIt() {
        main = startMainWithData();
        ListView list = listWith("Jazz pod gradom");
        // The second row on the first day is event 101, Zvoki reke. imageView2 in the row is its
        // star.
        View row = list.getChildAt(1);
        assertEquals("Zvoki reke", text(row, R.id.textView));
        row.findViewById(R.id.imageView2).performClick();
        // startsWith is used because the toast may carry more text after this sentence.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dogodek dodan med priljubljene."));
        EventData event = dm().events.eventWithId(101);
        assertTrue(event.isFavourite());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The reminder is set 3 × 60 × 60 × 1000 = 10 800 000 ms before the event starts.
        assertEquals(event.getEventStart().getTime() - 3 * 60 * 60 * 1000, alarm.triggerAtTime);

        openTab("favourite");
        ListView favourites = listWith("Zvoki reke");
        assertEquals(1, favourites.getAdapter().getCount());
        // R.id.textview is the favourites tab's empty message. It stays hidden while a favourite
        // is listed and shows again once the last one is removed.
        assertFalse(decor().findViewById(R.id.textview).isShown());

        favourites.getChildAt(0).findViewById(R.id.imageView2).performClick();
        assertEquals("Dogodek odstranjen iz priljubljenih.", ShadowToast.getTextOfLatestToast());
        assertFalse(event.isFavourite());
        // Removing the favourite must also cancel its alarm, leaving nothing scheduled.
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(decor().findViewById(R.id.textview).isShown());

        // the Program section reopens on the last tab used
        main.selectSection(2);
        settle();
        main.selectSection(0);
        settle();
        // The tab is compared by its tag, the same key that openTab uses.
        assertEquals("favourite", find(decor(), FragmentTabHost.class).get(0).getCurrentTabTag());
    }

    @Test
    public void theReminderPostsTheVenueInThreeHoursUnderTheTitle() {
        main = startMainWithData();
        dm().events.addToFavourites(dm().events.eventWithId(104));
        // The alarm's PendingIntent is taken from the shadow and handed to AlarmReceiver by the
        // test, because Robolectric's alarm manager only records alarms and never fires them.
        Intent fired = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();

        new AlarmReceiver().onReceive(app, fired);

        // The notification is looked up under the event's own id, 104. Its text is the venue
        // followed by "čez 3 ure", matching the three-hour lead of the alarm.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(104);
        assertEquals("Antigona", shadowOf(posted).getContentTitle());
        assertEquals("Mali oder čez 3 ure", shadowOf(posted).getContentText());

        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // RebootReceiver is only checked through the log line it writes under its class name.
        assertTrue(ShadowLog.getLogsForTag("RebootReceiver").stream().anyMatch(l -> l.msg.equals("REBOOT_INTENT_RECEIVED")));
    }

    @Test
    public void aRowOpensTheEventDetailWithContentGalleryAndStar() {
        main = startMainWithData();
        ListView list = listWith("Jazz pod gradom");
        // Clicking row 1 must start ProgramActivity with the extra "eventID" = 101. The event's
        // content is not fetched before the detail opens.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("eventID", 0));
        assertFalse(dm().events.contentExists(101));

        ProgramActivity detail = launch(ProgramActivity.class, intent);
        // The detail is ready only when both the event content and the gallery grid's adapter
        // exist; either one alone is not enough.
        waitFor("content and gallery", () -> dm().events.contentExists(101)
                && ((GridView) detail.findViewById(R.id.gridView)).getAdapter() != null);
        List<String> texts = texts(detail.getWindow().getDecorView());
        // This is the detail form of the time, with a dot after the month and "ob" before the
        // hour.
        assertTrue(texts.containsAll(List.of("Zvoki reke", "Četrtek, 08.07., ob 20:00", "Glavni oder", "Rock", "15 EUR",
                "Kratek opis: Zvoki reke")));
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.contentWebView))
                .getLastLoadDataWithBaseURL().data.contains("Vsebina dogodka Zvoki reke"));
        assertEquals(4, ((GridView) detail.findViewById(R.id.gridView)).getAdapter().getCount());

        // The detail screen's star goes the same way as the list's star: the event becomes a
        // favourite and an alarm is set.
        detail.findViewById(R.id.imageView2).performClick();
        assertTrue(dm().events.eventWithId(101).isFavourite());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void whenEventsCantBeFetchedTheListShowsItsErrorAndRefreshNeedsANetwork() {
        main = startMainWithData();
        listWith("Jazz pod gradom");
        server.failing.add("event");
        dm().events.fetchDataFromServer();
        waitFor("the error layout", () -> {
            View error = decor().findViewById(R.id.error_layout);
            return error != null && error.isShown();
        });
        server.failing.clear();
        // The refresh is tried offline first, where it only shows the toast asking for a
        // connection. Back online, the same button fetches again and the day list returns.
        offline();
        decor().findViewById(R.id.error_refresh).performClick();
        assertEquals("Vključite internetno povezavo in poskusite znova.", ShadowToast.getTextOfLatestToast());
        online();
        decor().findViewById(R.id.error_refresh).performClick();
        listWith("Jazz pod gradom");
    }

    private static EventData event(int id, String fee, Date start) {
        // Test events are titled "Dogodek <id>" and last 3 600 000 ms, one hour from their start.
        return new EventData(id, "Dogodek " + id, "", new Date(), 1, start, new Date(start.getTime() + 3600000), fee, 1);
    }

    @Test
    public void feeSpellingsOfFreeEntryAndTheEventTimes() throws Exception {
        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-07-09 20:30");
        // null, "", lower-case "brezplačno" and "vstop prost" all become "Vstop prost".
        // Capitalised "Brezplačno" and "12 EUR" come back unchanged, so only these exact spellings
        // are mapped.
        for (String free : new String[]{null, "", "brezplačno", "vstop prost"}) {
            assertEquals("Vstop prost", event(1, free, start).getFee());
        }
        assertEquals("Brezplačno", event(1, "Brezplačno", start).getFee());
        assertEquals("12 EUR", event(1, "12 EUR", start).getFee());

        // The date 2027-07-09 falls on a Friday, which gives "Petek". The list form and the detail
        // form of the same start differ only in punctuation and the word "ob".
        assertEquals("Petek, 09.07 / 20:30", event(1, "", start).getEventTime());
        assertEquals("Petek, 09.07., ob 20:30", event(1, "", start).getNiceEventTime());
    }

    @Test
    public void daysSortByDateAcrossMonths() {
        DaysContainer days = new DaysContainer(app);
        // The items the new container loaded for itself are dropped, so only the three days added
        // below are sorted.
        days.items.clear();
        days.items.add(new DaysData("1. avgust 2027", "Nedelja", "1.8.", "2027-08-01"));
        days.items.add(new DaysData("31. julij 2027", "Sobota", "31.7.", "2027-07-31"));
        days.items.add(new DaysData("9. julij 2027", "Petek", "9.7.", "2027-07-09"));
        // Days are sorted by their ISO date: 07-09 < 07-31 < 08-01 across the month change,
        // although they were added in reverse. getDate gives the date without dashes, for example
        // "20270801".
        days.sortByDate();
        assertEquals("PETEK / 9.7.", days.items.get(0).getDayAndDate());
        assertEquals("NEDELJA / 1.8.", days.items.get(2).getDayAndDate());
        assertEquals("20270801", days.items.get(2).getDate());
    }

    @Test
    public void favouritesSurviveACacheRoundTripAndOnlyFutureRemindersAreSet() {
        DataManager dm = dm();
        // Waits until the events container exists and has its first data before the test adds
        // items to it.
        waitFor("events", () -> dm.events != null && dm.events.haveInitialData);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        long now = System.currentTimeMillis();
        // soon starts in 2 h, so its reminder at start − 3 h would be 1 h in the past and none is
        // set. later starts in 4 h, so its reminder falls 1 h from now.
        EventData soon = event(901, "", new Date(now + 2 * 3600000));
        EventData later = event(902, "", new Date(now + 4 * 3600000));
        dm.events.items.add(soon);
        dm.events.items.add(later);
        dm.events.addToFavourites(soon);
        assertNull("three hours before is already past", alarms.getNextScheduledAlarm());
        dm.events.addToFavourites(later);
        assertEquals(later.getEventStart().getTime() - 3 * 3600000, alarms.getNextScheduledAlarm().triggerAtTime);
        dm.events.addToFavourites(dm.events.eventWithId(105));
        dm.events.removeFromFavourites(soon);

        // A new container built from the app context must return the favourites in the order they
        // were added, 902 then 105, and keep the removal of 901.
        EventContainer reread = new EventContainer(app);
        List<Integer> ids = new ArrayList<>();
        for (EventData e : reread.getFavourites()) ids.add(e.getID());
        assertEquals(List.of(902, 105), ids);
        assertTrue(reread.eventWithId(105).isFavourite());
        assertFalse(reread.eventWithId(901).isFavourite());
    }
}
