/*
 * One Robolectric test: a MainActivity started with the fixture data must show the Program section
 * with the first day's three events, starting with "Jazz pod gradom", under the "ČETRTEK / 8.7."
 * tab.
 */
package org.bridarix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.bridarix.android.app.Data.EventData;
import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainActivityShowsTheFirstDaysEventsInTheProgramSection() {
        MainActivity main = startMainWithData();
        // The wait and the lookup both use shownList, so the asserts run on the first day's list
        // and not on a hidden pager page.
        waitFor("the first day's list", () -> shownList(main.getWindow().getDecorView()) != null);
        ListView list = shownList(main.getWindow().getDecorView());

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Jazz pod gradom", ((EventData) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Program", main.getActionBar().getTitle());
        assertTrue(texts(main.getWindow().getDecorView()).contains("ČETRTEK / 8.7."));
    }
}
