package org.bridarix.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import org.bridarix.android.app.datamodel.CacheManagerTwo;
import org.bridarix.android.app.datamodel.DataManager;
import org.bridarix.android.app.datamodel.LiveContainer;
import org.bridarix.android.app.datamodel.TwittContainer;
import org.bridarix.android.app.fotoupload.UploadService;
import org.bridarix.stub.FestivalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the festival stand-in running with its own data, the app's process-wide
 * state as at a fresh start, and helpers that wait for the app's background fetches.
 */
@RunWith(FestivalTestRunner.class)
public abstract class AppTest {

    protected FestivalServer server;
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        server = FestivalServer.start();
        app = RuntimeEnvironment.getApplication();
        setStatic(DataManager.class, "sInstance", null);
        setStatic(DataManager.class, "dataInitialized", false);
        setStatic(DataManager.class, "initInProgress", false);
        setStatic(CacheManagerTwo.class, "sInstance", null);
        setStatic(LiveContainer.class, "page", 2);
        setStatic(TwittContainer.class, "page", 2);
        setStatic(UploadService.class, "uniqueID", null);
        // singletons that would keep the last test's context and receivers
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Picasso.class, "singleton", null);
        // roots that would keep the last test's cache directory
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, while the app's tasks work on their threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many times the stand-in was asked for that path and query. */
    protected int requests(String request) {
        synchronized (server) {
            return (int) server.requests.stream().filter(request::equals).count();
        }
    }

    /** Moves the app's clock on four seconds, so that delayed work such as Picasso's image loads runs. */
    protected static void showImages() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** Lets the looper and the app's threads run for a while without a condition. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor("half a second", () -> System.currentTimeMillis() >= end);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity as the system does, to be closed after the test. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Recreates a started activity from its saved state, as a rotation does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) return (T) controller.recreate().get();
        }
        throw new AssertionError("not started by this test");
    }

    /** Lets the app's fetches still under way end within this test, so none reaches the next. */
    @After
    public void drainTasks() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
    }

    protected MainActivity startMain() {
        return launch(MainActivity.class, null);
    }

    protected MainActivity startMainWithData() {
        MainActivity main = startMain();
        waitForData();
        return main;
    }

    protected void waitForData() {
        waitFor("all containers", () -> DataManager.dataInitialized
                && dm().events.haveInitialData && dm().days.haveInitialData && dm().venues.haveInitialData
                && dm().poi.haveInitialData && dm().gallery.haveInitialData && dm().live.haveInitialData
                && dm().twitt.haveInitialData && dm().news.haveInitialData && dm().genre.haveInitialData);
    }

    protected DataManager dm() {
        return DataManager.getInstance(app);
    }

    /** Every view of the given type below root, in layout order, shown or not. */
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The texts of the shown TextViews below root. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : find(root, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The shown ListView below root that has rows. */
    protected static ListView shownList(View root) {
        for (ListView list : find(root, ListView.class)) {
            if (list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0) return list;
        }
        return null;
    }
}
