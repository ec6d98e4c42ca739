/*
 * Drives the News section through MainActivity. It checks paging of tweets and live photos,
 * opening news and photos, recovery from failed feeds, and the photo upload from camera or gallery
 * to UploadService. The inherited server's failing set makes chosen endpoints fail, and requests()
 * counts how often a page was fetched. Upload tests share chooseAndSend, which goes from the
 * action-bar item through the choice dialog and the comment dialog to the started service intent.
 * Robolectric only records that intent, so each test then creates and starts the service itself.
 */
package org.bridarix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bridarix.android.app.Data.LiveData;
import org.bridarix.android.app.Data.NewsData;
import org.bridarix.android.app.Data.TwittData;
import org.bridarix.android.app.fotoupload.DialogPhotoSelect;
import org.bridarix.android.app.fotoupload.UploadService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The News section's tweets, live photos and news, and the photo upload. */
public class NewsTest extends AppTest {

    /**
     * Set by openNews or chooseAndSend. It is a field so the waitFor lambdas can read it even
     * though it is reassigned.
     */
    private MainActivity main;

    /**
     * Index 2 is the News section in the drawer order.
     */
    private MainActivity openNews() {
        main = startMainWithData();
        main.selectSection(2);
        settle();
        return main;
    }

    /**
     * Tweets come twelve to a page. The pager moves on by itself every eight seconds, and showing
     * a page ten before the end of what is loaded fetches the next page. With thirty tweets in
     * all, the third page adds only six, so the count goes 12, 24, 30.
     */
    @Test
    public void tweetsPageNewestFirstEveryEightSecondsAndTheNextPageJoinsNearTheEnd() {
        openNews();
        AutoScrollViewPager pager = main.findViewById(R.id.viewpager);
        waitFor("tweets", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 12);
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Festival", "＠festival", "Tvit številka 30 s festivala #fest")));
        assertEquals(0, pager.getCurrentItem());

        // Robolectric's main looper only runs when told, so the auto-scroll happens only when the
        // clock moves on by eight seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2); // ten before the end of twelve
        waitFor("page 2", () -> pager.getAdapter().getCount() == 24);
        // Page 2 is requested exactly once, not again for each move past the threshold.
        assertEquals(1, requests("/twitt.json?page=2"));
        pager.setCurrentItem(14); // ten before the end of twenty-four
        waitFor("page 3", () -> pager.getAdapter().getCount() == 30);
    }

    /**
     * The live-photo strip follows the same rule as the tweets: twelve per page, newest first from
     * ID 30, and the next page is requested when ten remain unseen. Scrolling further must not
     * request it again.
     */
    @Test
    public void livePhotosNewestFirstFetchTheNextPageOnceAndATapOpensThatPhoto() {
        openNews();
        HListView strip = main.findViewById(R.id.hListView);
        // Item 2's left edge is above zero only once the strip is laid out, and the scroll below
        // depends on that.
        waitFor("live photos", () -> strip.getCount() == 12 && strip.getItemView(2).getLeft() > 0);
        assertEquals(30, ((LiveData) strip.getAdapter().getItem(0)).getID());

        strip.scrollTo(strip.getItemView(2).getLeft(), 0); // two scrolled away: ten left
        waitFor("page 2", () -> strip.getCount() == 24);
        // One more pixel of scroll crosses the trigger again, and the request count must still be
        // one.
        strip.scrollTo(strip.getItemView(2).getLeft() + 1, 0);
        settle();
        assertEquals(1, requests("/live.json?page=2"));

        strip.getItemView(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The position extra is the tapped index. With IDs newest first from 30, position 3 is
        // photo 27, whose caption the gallery shows.
        assertEquals(3, intent.getIntExtra("position", -1));
        LiveGalleryActivity gallery = launch(LiveGalleryActivity.class, intent);
        assertTrue(texts(gallery.getWindow().getDecorView()).contains("Utrinek 27"));
    }

    /**
     * News is sorted newest first, so row 0 is Novica 5 and row 1 is news 204. The tap passes that
     * ID as newsID, and NewsActivity shows its WebView once the content is loaded.
     */
    @Test
    public void newsNewestFirstAndATapOpensItWithItsContent() {
        openNews();
        waitFor("news", () -> shownList(main.getWindow().getDecorView()) != null);
        ListView list = shownList(main.getWindow().getDecorView());
        assertEquals("Novica 5", ((NewsData) list.getAdapter().getItem(0)).getTitle());
        assertTrue(texts(list).containsAll(List.of("Novica 5", "Povzetek novice 5")));

        // The id argument is 0, yet the extra is 204, so the ID comes from the item at position 1.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(204, intent.getIntExtra("newsID", 0));
        NewsActivity news = launch(NewsActivity.class, intent);
        waitFor("content", () -> news.findViewById(R.id.newsContentWebView).getVisibility() == View.VISIBLE);
        assertTrue(texts(news.getWindow().getDecorView()).contains("Novica 4"));
        assertTrue(shadowOf((android.webkit.WebView) news.findViewById(R.id.newsContentWebView))
                .getLastLoadDataWithBaseURL().data.contains("Vsebina novice 4."));
    }

    /**
     * With twitt, news and live all failing, the section shows its error layout. A refresh while
     * offline keeps it, and one with the network and the server back loads all three feeds and
     * hides it.
     */
    @Test
    public void whenTheFeedsCantBeFetchedTheErrorLayoutsRefreshFetchesThemAgain() {
        server.failing.addAll(List.of("twitt", "news", "live"));
        main = startMain();
        main.selectSection(2);
        waitFor("the error layout", () -> main.findViewById(R.id.error_layout) != null && main.findViewById(R.id.error_layout).isShown());
        offline(); // a try without a network leaves the error layout for the next one
        main.findViewById(R.id.error_refresh).performClick();
        assertTrue(main.findViewById(R.id.error_layout).isShown());
        online();
        server.failing.clear();
        main.findViewById(R.id.error_refresh).performClick();
        HListView strip = main.findViewById(R.id.hListView);
        waitFor("the feeds", () -> strip.getCount() == 12 && shownList(main.getWindow().getDecorView()) != null
                && ((AutoScrollViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null);
        assertTrue(!main.findViewById(R.id.error_layout).isShown());
    }

    /**
     * Copies the /photo.jpg resource, 40 by 20 pixels as the size checks show, into the app's
     * cache dir. FileOutputStream truncates, so each call replaces any earlier copy.
     */
    private File photo() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (InputStream in = getClass().getResourceAsStream("/photo.jpg"); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    /**
     * Chooses the camera (R.id.button) or the gallery (R.id.button2) through the action bar item,
     * hands the photo back as that app would, types the comment, and sends.
     */
    private Intent chooseAndSend(int button, String comment) throws Exception {
        main = startMainWithData();
        shadowOf(main).clickMenuItem(R.id.action_upload);
        settle();
        DialogPhotoSelect select = (DialogPhotoSelect) main.getSupportFragmentManager().findFragmentByTag("DialogPhotoSelect");
        select.getDialog().findViewById(button).performClick();
        // Robolectric hands back the intent the activity started, and receiveResult matches the
        // result to that request.
        Intent chosen = shadowOf(main).getNextStartedActivity();
        Intent result = new Intent();
        // The camera path fills the EXTRA_OUTPUT Uri and returns an empty result Intent. The
        // gallery path returns the copied file's Uri as data.
        if (button == R.id.button) { // a camera app writes the photo through the Uri it is given
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chosen.getAction());
            Uri output = chosen.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (InputStream in = getClass().getResourceAsStream("/photo.jpg"); OutputStream out = app.getContentResolver().openOutputStream(output)) {
                in.transferTo(out);
            }
        } else {
            assertEquals(Intent.ACTION_PICK, chosen.getAction());
            result.setData(Uri.fromFile(photo()));
        }
        // Delivering RESULT_OK brings up the comment dialog that is read next as the latest
        // dialog.
        shadowOf(main).receiveResult(chosen, Activity.RESULT_OK, result);

        AlertDialog commentDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The comment goes into the dialog's first EditText, and the positive button sends it.
        find(commentDialog.getWindow().getDecorView(), EditText.class).get(0).setText(comment);
        commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Sending starts UploadService instead of uploading in the activity. The intent is
        // returned so the caller can run the service.
        Intent upload = shadowOf(main).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        return upload;
    }

    /**
     * The uploaded photo comes back as ID 31, next after 30, and joins the live container as the
     * thirteenth item. It carries the comment and the identifier from UploadService.id, and the
     * server keeps its bytes under 31.
     */
    @Test
    public void anUploadedPhotoIsPostedAndJoinsTheLivePhotos() throws Exception {
        Intent upload = chooseAndSend(R.id.button2, "Pozdrav s festivala");
        assertEquals("Pozdrav s festivala", upload.getStringExtra("comment"));
        // Flags 0 and start ID 1 run the command as a plain first start of the service.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the success toast", () -> "Fotografija uspešno objavljena!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the new live photo", () -> dm().live.items.size() == 13);

        LiveData posted = dm().live.getSortedItems().get(0);
        assertEquals(31, posted.getID());
        assertEquals("Pozdrav s festivala", posted.getContent());
        assertEquals(UploadService.id(app), posted.getDevice_identifier());
        assertNotNull(server.uploadedPhoto(31));
        // The notification title is the toast text without its exclamation mark.
        assertEquals("Fotografija uspešno objavljena",
                shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void aPhotoFromTheCameraIsPostedAndJoinsTheLivePhotos() throws Exception {
        Intent upload = chooseAndSend(R.id.button, "S fotoaparata");
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the new live photo", () -> dm().live.items.size() == 13);
        assertEquals("S fotoaparata", dm().live.getSortedItems().get(0).getContent());
        assertNotNull(server.uploadedPhoto(31));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTurnedByItsExifIsUploadedUpright() throws Exception {
        Intent upload = chooseAndSend(R.id.button2, "Pokončno");
        // Orientation 6 is written into the copy that chooseAndSend placed in the cache dir, after
        // the choice but before the service reads the file.
        ExifInterface exif = new ExifInterface(new File(app.getCacheDir(), "photo.jpg").getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the upload", () -> server.uploadedPhoto(31) != null);
        byte[] photo = server.uploadedPhoto(31);
        Bitmap posted = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(10, posted.getWidth()); // 40x20 at half size, turned a quarter
        assertEquals(20, posted.getHeight());
    }

    /**
     * Cancelling the choice dialog, as the back key does, must remove the DialogPhotoSelect
     * fragment itself.
     */
    @Test
    public void backClosesThePhotoChoiceForGood() {
        main = startMainWithData();
        shadowOf(main).clickMenuItem(R.id.action_upload);
        settle();
        ((DialogPhotoSelect) main.getSupportFragmentManager().findFragmentByTag("DialogPhotoSelect")).getDialog().cancel();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogPhotoSelect"));
    }

    @Test
    public void anUploadTheServerDoesNotTakeGivesTheErrorToastAndNotification() throws Exception {
        Intent upload = chooseAndSend(R.id.button2, "Ne gre");
        // failing is set only after chooseAndSend, so the choice and comment go through and only
        // the upload itself fails.
        server.failing.add("live");
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the error toast", () -> "Pri objavi fotografije je prišlo do napake!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pri objavi fotografije je prišlo do napake",
                shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentTitle());
    }

    /**
     * id() keeps the identifier in the static uniqueID. Clearing that field makes the next call
     * look it up again, and it must get the same value, as on a new process start.
     */
    @Test
    public void theDeviceIdentifierStaysAcrossStarts() throws Exception {
        String first = UploadService.id(app);
        setStatic(UploadService.class, "uniqueID", null);
        assertEquals(first, UploadService.id(app));
    }

    /**
     * Each row gives an EXIF orientation with the expected width and height. 1 and 3 keep 40 by
     * 20, while 6 and 8 swap to 20 by 40. The red pixel at the top left shows the direction: a
     * half turn moves it to the bottom right (39, 19), and orientation 6, a quarter turn
     * clockwise, moves it to the top right (19, 0).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateBitmapFollowsTheExifOrientation() throws Exception {
        File file = photo();
        int[][] expected = {{1, 40, 20}, {3, 40, 20}, {6, 20, 40}, {8, 20, 40}};
        for (int[] c : expected) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            // decodeFile returns an immutable bitmap, and setPixel needs the mutable copy.
            Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
            source.setPixel(0, 0, 0xFFFF0000);
            Bitmap rotated = UploadService.rotateBitmap(file.getAbsolutePath(), source);
            assertEquals("orientation " + c[0], c[1], rotated.getWidth());
            assertEquals("orientation " + c[0], c[2], rotated.getHeight());
            if (c[0] == 3) assertEquals(0xFFFF0000, rotated.getPixel(39, 19));
            if (c[0] == 6) assertEquals(0xFFFF0000, rotated.getPixel(19, 0));
        }
    }

    /**
     * TwittData.getTime gives relative text such as 2 dni for recent times and a dd.MM.yyyy date
     * for old ones. NewsData.getNiceDateTime spells out the day name, day, month and time. The
     * sorted lists are newest first: tweets 9030 down to 9019 for the twelve loaded, news 205 and
     * live photo 30.
     */
    @Test
    public void timesAndNewestFirstOrders() throws Exception {
        Calendar twoDays = Calendar.getInstance();
        // In the first two days of a month the time moves two days ahead instead of back. The
        // expected text is 2 dni either way, so only the distance counts.
        twoDays.add(Calendar.DAY_OF_MONTH, twoDays.get(Calendar.DAY_OF_MONTH) > 2 ? -2 : 2);
        assertEquals("2 dni", new TwittData(1, "", twoDays.getTime(), 0, 0, 1, "", "", "").getTime());
        Calendar longAgo = Calendar.getInstance();
        // A time 400 days back is shown as the full date in that pattern.
        longAgo.add(Calendar.DAY_OF_YEAR, -400);
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(longAgo.getTime()),
                new TwittData(1, "", longAgo.getTime(), 0, 0, 1, "", "", "").getTime());

        Date sunday = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-13 09:05");
        assertEquals("Nedelja, 13.12., ob 09:05", new NewsData(1, "", "", "", "", sunday).getNiceDateTime());

        main = startMainWithData();
        assertEquals(9030L, dm().twitt.getSortedTwitt().get(0).getID());
        assertEquals(9019L, dm().twitt.getSortedTwitt().get(11).getID());
        assertEquals(205, dm().news.getSortedNews().get(0).getID());
        assertEquals(30, dm().live.getSortedItems().get(0).getID());
    }
}
