/*
 * Starts MainActivity with data, switches to the section named by a system property, and can tap
 * into its first item. It then prints the visible texts and any WebView HTML and saves a PNG of
 * the screen. When the tap starts another activity, that activity is launched and becomes the one
 * described and drawn.
 */
package org.bridarix.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.bridarix.stub.FestivalServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: the festival stand-in and MainActivity in Robolectric, the section named by
 * -Dsection (program, map, news, gallery, tickets, info) opened, with -Dopen=true a tap on its first
 * row (on the map: the venues button and a marker's info window); prints the texts on screen and
 * writes target/screen-SECTION.png. Not part of the test run: mvn test -Dtest=Launch -Dsection=news
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

    /**
     * A section's place in this list is passed to selectSection as its drawer index, so the order
     * must match the drawer's. indexOf gives -1 for an unknown name, and that value is passed on
     * unchanged.
     */
    private static final List<String> SECTIONS = Arrays.asList("program", "map", "news", "gallery", "tickets", "info");

    @Test
    public void launch() throws Exception {
        String section = System.getProperty("section", "program");
        // Boolean.getBoolean is true only when the property holds the text true, ignoring case; a
        // missing property gives false.
        boolean open = Boolean.getBoolean("open");
        System.out.println("festival stand-in: " + FestivalServer.class.getSimpleName() + " on ports 80 and 443");

        MainActivity main = startMainWithData();
        main.selectSection(SECTIONS.indexOf(section));
        showImages();
        Activity shown = main;
        if (open) {
            if (section.equals("map")) {
                main.findViewById(R.id.imageView1).performClick();
                MapView map = main.findViewById(R.id.mapView);
                // Markers can be hidden, so hidden ones are skipped and only the first visible one
                // opens its info window.
                for (Marker marker : map.getMap().getMarkers()) {
                    if (marker.isVisible()) {
                        marker.showInfoWindow();
                        break;
                    }
                }
            } else {
                ListView list = shownList(main.getWindow().getDecorView());
                if (list == null) { // the gallery's pages are grids
                    for (android.widget.GridView grid : find(main.getWindow().getDecorView(), android.widget.GridView.class)) {
                        if (grid.isShown() && grid.getCount() > 0) {
                            grid.performItemClick(grid.getChildAt(0), 0, 0);
                            break;
                        }
                    }
                } else {
                    list.performItemClick(list.getChildAt(0), 0, 0);
                }
                // Only the most recent started activity is taken. It is launched from its
                // component class name and replaces main as the screen that is printed and drawn.
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    shown = launch(type, next);
                }
            }
            showImages();
        }
        System.out.println("screen: " + shown.getClass().getSimpleName() + " / " + shown.getActionBar().getTitle());
        for (String text : texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        for (android.webkit.WebView web : find(shown.getWindow().getDecorView(), android.webkit.WebView.class)) {
            if (web.isShown() && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
                // The text after the closing style tag is printed, and 8 is the length of
                // </style>. A page without a style block is printed whole.
                int style = html.indexOf("</style>");
                System.out.println("  web: " + (style < 0 ? html : html.substring(style + 8)));
            }
        }
        // The name gains -open after a tap, so both screens of a section can be kept side by side.
        // screenshot.dir defaults to the working directory.
        File png = new File(System.getProperty("screenshot.dir", "."), "screen-" + section + (open ? "-open" : "") + ".png");
        screenshot(shown, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Picasso hands its decoded images over after a delay on Robolectric's clock, which only moves
     * when told: the clock moves on with the wait, as on a device.
     */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A root that is not yet laid out reports 0, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out with exact specs before draw() gives every view its final size
        // for the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
