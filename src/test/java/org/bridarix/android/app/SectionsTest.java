/*
 * Robolectric tests of MainActivity's Map (1), Gallery (3), Tickets (4) and Info (5) sections,
 * each reached through selectSection on an activity started with the fixture data. Map checks use
 * the GoogleMap stub's marker list, marker visibility and the info window currently shown. Gallery
 * checks use the shown pager and grid and the GalleryActivity a tap starts. Tickets and Info
 * checks read the HTML last loaded into the shown WebView. The error tests add a fetch name to
 * server.failing before opening a section, wait for its error layout, then clear the set and press
 * refresh.
 */
package org.bridarix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.bridarix.android.app.Data.PoiData;
import org.junit.Test;

/** The Map, Gallery, Tickets and Info sections. */
public class SectionsTest extends AppTest {

    private MainActivity main;

    /**
     * A fresh activity with data is started every time, so each test begins from one section with
     * no earlier selection.
     */
    private MainActivity open(int section) {
        main = startMainWithData();
        main.selectSection(section);
        settle();
        return main;
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private List<Marker> visible(GoogleMap map) {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.isVisible()) shown.add(m);
        return shown;
    }

    private Marker markerAt(GoogleMap map, PoiData poi) {
        // Markers are matched to a point of interest by comparing their coordinates. If none
        // matches, an AssertionError naming the point fails the test.
        for (Marker m : map.getMarkers()) if (m.getPosition().equals(poi.getCoords())) return m;
        throw new AssertionError("no marker for " + poi.getTitle());
    }

    @Test
    public void mapButtonsShowAndHideTheirCategoriesAndTheChoiceIsKept() {
        open(1);
        GoogleMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        waitFor("markers", () -> map.getMarkers().size() == 21); // three venues and two of each POI type with a button
        // All 21 markers are added at once, but every one stays hidden until a category button is
        // switched on.
        assertTrue(visible(map).isEmpty());

        main.findViewById(R.id.imageView1).performClick();
        // imageView1 shows the three venues. imageView8 adds two bus and two train markers (3 + 4
        // = 7), and a second press hides them again.
        assertEquals(3, visible(map).size());
        main.findViewById(R.id.imageView8).performClick();
        assertEquals(7, visible(map).size()); // bus and train
        main.findViewById(R.id.imageView8).performClick();
        assertEquals(3, visible(map).size());
        // Only button1's state is checked in the stored "map_buttons" preferences. After leaving
        // the section and returning, the new map must rebuild its buttons and markers from that
        // stored choice.
        assertTrue(app.getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button1", false));

        main.selectSection(0);
        settle();
        main.selectSection(1);
        settle();
        GoogleMap again = ((MapView) main.findViewById(R.id.mapView)).getMap();
        waitFor("markers again", () -> again.getMarkers().size() == 21);
        assertTrue(main.findViewById(R.id.imageView1).isSelected());
        assertFalse(main.findViewById(R.id.imageView8).isSelected());
        assertEquals(3, visible(again).size());
    }

    @Test
    public void infoWindowsHideEmptyRowsAndShowTheExtraRowForTransport() {
        open(1);
        GoogleMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        waitFor("markers", () -> map.getMarkers().size() == 21);
        assertEquals(2, dm().poi.getAvtobusPoi().size());
        assertEquals(3, dm().poi.getVenuePoi().size());
        assertEquals("Venue", dm().poi.getVenuePoi().get(0).getType());
        // The venue points of interest are part of the full items list, not a separate set.
        assertTrue(dm().poi.items.containsAll(dm().poi.getVenuePoi()));

        PoiData bus = dm().poi.getAvtobusPoi().get(0);
        markerAt(map, bus).showInfoWindow();
        View window = map.getShownInfoWindow();
        // A transport point's window shows its title twice ("Točka: " + title), its address and
        // its hours, and also shows the extra layout_more row.
        assertTrue(texts(window).containsAll(List.of("Avtobus 1", "Točka: Avtobus 1", "Glavni trg 8", "8:00-22:00")));
        assertEquals(View.VISIBLE, window.findViewById(R.id.layout_more).getVisibility());

        // Drink point 1 has no address and no hours, so both of those rows are GONE. It is not
        // transport, so layout_more is GONE as well.
        PoiData drink = dm().poi.getPijacaPoi().get(1); // no address, no hours
        markerAt(map, drink).showInfoWindow();
        window = map.getShownInfoWindow();
        assertEquals("Pijača 2", ((android.widget.TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.layout_address).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.layout_working_hours).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.layout_more).getVisibility());
    }

    @Test
    public void aThumbnailThatFailsRedrawsItsInfoWindowOnceAndStops() throws Exception {
        // A 22nd point is added whose thumbnail will fail to load. Its type 0 puts it among the
        // drink points, as the lookup in getPijacaPoi below confirms.
        server.add("poi", "{\"ID\":399,\"title\":\"Brez slike\",\"thumb\":\"http://www.festival.example/img/missing.png\",\"image\":\"\","
                + "\"imageOrig\":\"\",\"lead\":\"\",\"content\":\"\",\"ts\":\"2026-12-01T10:00:00+0100\",\"gps_lat\":\"46.23000\","
                + "\"gps_lon\":\"14.61000\",\"naslov\":\"\",\"delovnicas\":\"\",\"type\":0}");
        open(1);
        GoogleMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        waitFor("markers", () -> map.getMarkers().size() == 22);
        PoiData poi = dm().poi.getPijacaPoi().stream().filter(p -> p.getID() == 399).findFirst().get();
        markerAt(map, poi).showInfoWindow();
        showImages();
        // The request count after the first round is taken as the baseline. A second showImages
        // must add no requests, so the failed thumbnail redraws the window once and is not fetched
        // again, while the title still shows.
        int tries = requests("/img/missing.png");
        showImages();
        assertEquals(tries, requests("/img/missing.png"));
        assertEquals("Brez slike", ((android.widget.TextView) map.getShownInfoWindow().findViewById(R.id.title)).getText().toString());
    }

    private GridView shownGrid() {
        for (GridView grid : find(decor(), GridView.class)) {
            // Returns the first shown grid that has items, or null, so waitFor can poll it until a
            // gallery page is filled.
            if (grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) return grid;
        }
        return null;
    }

    @Test
    public void galleriesPageWithTheirImagesAndATapOpensThatImage() {
        open(3);
        ViewPager pager = main.findViewById(R.id.viewpager);
        waitFor("galleries", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && shownGrid() != null);
        assertEquals("Koncerti", pager.getAdapter().getPageTitle(0));
        assertEquals("Otvoritev", pager.getAdapter().getPageTitle(1));
        GridView grid = shownGrid();
        assertEquals(4, grid.getAdapter().getCount());

        // The tap only records the intent. The test launches GalleryActivity itself to check its
        // caption.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GalleryActivity gallery = launch(GalleryActivity.class, intent);
        assertTrue(texts(gallery.getWindow().getDecorView()).contains("Slika 2/3"));

        pager.setCurrentItem(1);
        settle();
        main.selectSection(4);
        settle();
        main.selectSection(3);
        settle();
        waitFor("galleries again", () -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null);
        // Gallery page 1 must still be selected after switching to Tickets and back.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        main = recreate(main); // the screen turns
        waitFor("the grid after turning", () -> shownGrid() != null);
    }

    @Test
    public void aGalleryWhoseImagesFailShowsItsErrorAndItsRefreshFetchesAgain() {
        // The gallery image fetch fails before the section opens, so the error layout appears in
        // place of the grid. The refresh must fetch again and show the grid.
        server.failing.add("galleryImg");
        open(3);
        waitFor("the error layout", () -> {
            View error = decor().findViewById(R.id.error_layout);
            return error != null && error.isShown();
        });
        server.failing.clear();
        decor().findViewById(R.id.error_refresh).performClick();
        waitFor("the grid", () -> shownGrid() != null);
    }

    private String shownHtml() {
        WebView web = main.findViewById(R.id.contentWebView);
        // Gives "" while the WebView is hidden or has no data yet, so the contains checks simply
        // keep waiting.
        return web.isShown() && shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : "";
    }

    @Test
    public void ticketsAndInfoShowTheirContent() {
        open(4);
        waitFor("tickets", () -> shownHtml().contains("<h1>Vstopnice</h1>"));
        // Each section sets its own action bar title: "Vstopnice" for Tickets and "Info" for Info.
        assertEquals("Vstopnice", main.getActionBar().getTitle());
        main.selectSection(5);
        settle();
        waitFor("info", () -> shownHtml().contains("<h1>Informacije</h1>"));
        assertEquals("Info", main.getActionBar().getTitle());
        assertEquals(2514, dm().content.getInfo().getID());
        assertEquals(2515, dm().content.getTicket().getID());
    }

    /** Opens the section while content fails, then its refresh with the server back shows its own page. */
    private void refreshAfterTheContentFailed(int section, String page) {
        server.failing.add("content");
        open(section);
        // The error layout is looked up on main without a null check, so this helper assumes the
        // section's layout contains one.
        waitFor("the error layout", () -> main.findViewById(R.id.error_layout).isShown());
        server.failing.clear();
        main.findViewById(R.id.error_refresh).performClick();
        waitFor(page, () -> shownHtml().contains(page));
    }

    @Test
    public void contentThatCantBeFetchedShowsTheErrorAndItsRefreshFetchesAgain() {
        refreshAfterTheContentFailed(5, "<h1>Informacije</h1>");
    }

    @Test
    public void afterTheTicketsRefreshFetchedTheirItemAloneInfoFetchesItsOwn() {
        // Info is opened only after the Tickets refresh, which fetched just the tickets item. Info
        // must still fetch and show its own page.
        refreshAfterTheContentFailed(4, "<h1>Vstopnice</h1>");
        main.selectSection(5);
        settle();
        waitFor("info", () -> shownHtml().contains("<h1>Informacije</h1>"));
    }
}
