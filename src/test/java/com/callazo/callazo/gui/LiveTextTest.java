/*
 * Fetches the backend's event list itself, starts the app at SplashActivity and moves to the
 * live-text tab. It then checks the calendar grid against that list: which days are marked, a
 * day's events with their done, coming, premium and live texts, the coming-events screen, and the
 * reload on each showing of the tab. It also checks what runs after the activity is rebuilt.
 * openTheTab must run first, since it fills the events array that field reads by 1-based event
 * number. Day cells are read and tapped through the grid's adapter positions, and tapDay turns
 * months with the calendar's arrows.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.model.Event;

import hirondelle.date4j.DateTime;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The live-text tab: the backend's events on a calendar, a day's events, what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class LiveTextTest {

    private final AppDriver app = new AppDriver();
    /**
     * Filled by openTheTab; field maps event n to index n - 1.
     */
    private JSONArray events; // ids 1 to 10

    private void openTheTab() throws Exception {
        try (InputStream in = new URL("http://www.sports-news.example/api/livetext/events.php").openStream()) {
            events = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("events");
        }
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.until(() -> app.find("Inicio") != null, 15000));
        showTab("Texto en directo");
        // A marked day appears only once the tab has loaded its events.
        assertTrue(app.until(() -> !marked().isEmpty(), 15000));
    }

    /** Taps a tab; the pager slides only as it draws, so slide it here. */
    private void showTab(String title) {
        ViewPager pager = (ViewPager) app.current().findViewById(R.id.tabs_activity_pager);
        app.tap(title);
        assertTrue(app.until(() -> {
            // Nothing draws under the test, so computeScroll advances the pager's scroller by
            // hand; without it scrollX never reaches the page.
            pager.computeScroll();
            return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
        }, 5000));
    }

    private String field(int event, String name) throws Exception {
        return events.getJSONObject(event - 1).getString(name);
    }

    private boolean shows(String... texts) {
        // Every text must show at the same time, within 3000.
        return app.until(() -> app.texts().containsAll(Arrays.asList(texts)), 3000);
    }

    private GridView days() {
        return (GridView) ((ViewGroup) ((ViewGroup) app.current().findViewById(R.id.live_text_fragment_calendar_fl)).getChildAt(0)).getChildAt(2);
    }

    private static String day(GridView grid, int position) {
        // The YYYY-MM-DD form matches the first ten characters of the backend's dates.
        return ((DateTime) grid.getItemAtPosition(position)).format("YYYY-MM-DD");
    }

    private Set<String> marked() {
        Set<String> out = new TreeSet<>();
        GridView grid = days();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A day counts as marked when its cell's indicator image is visible; only laid-out
            // cells are checked.
            if (grid.getChildAt(i).findViewById(R.id.calendar_celd_day_month_iv).getVisibility() == View.VISIBLE) {
                out.add(day(grid, grid.getFirstVisiblePosition() + i));
            }
        }
        return out;
    }

    /** Taps the day's cell, going to its month with the arrows when needed. */
    private void tapDay(String date) {
        String day = date.substring(0, 10);
        // Checks the current month plus at most two turns of the arrows, then fails with an
        // AssertionError.
        for (int turn = 0; turn < 3; turn++) {
            GridView grid = days();
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (day(grid, grid.getFirstVisiblePosition() + i).equals(day)) {
                    app.tap(grid.getChildAt(i));
                    return;
                }
            }
            // ISO dates compare in date order as strings: an earlier day than position 0 taps the
            // header's first child (back), otherwise its third (forward).
            app.tap(((ViewGroup) ((ViewGroup) grid.getParent()).getChildAt(0)).getChildAt(day.compareTo(day(grid, 0)) < 0 ? 0 : 2));
            // Lets the grid rebuild for the new month before its cells are read again.
            app.settle(200);
        }
        throw new AssertionError(day + " is not on the calendar");
    }

    @Test
    public void eventDaysAreMarkedAndADoneEventOfADayOpensItsDetails() throws Exception {
        openTheTab();
        Set<String> expected = new TreeSet<>(), shown = new TreeSet<>();
        // Reads every adapter position, not just the laid-out cells, as the days the grid covers.
        for (int i = 0; i < days().getCount(); i++) shown.add(day(days(), i));
        for (int i = 1; i <= events.length(); i++) expected.add(field(i, "start_date").substring(0, 10));
        // Only events whose day lies in the grid can be marked.
        expected.retainAll(shown);
        assertTrue(app.until(() -> marked().equals(expected), 5000));

        tapDay(field(3, "start_date"));
        // A done event shows its end time, characters 11 to 16 of end_date.
        assertTrue(shows(field(3, "title"), "Terminó a las " + field(3, "end_date").substring(11, 16)));
        app.tap(field(3, "title"));
        assertTrue(app.until(() -> app.current() instanceof LiveTextDetailsActivity, 5000));
        assertEquals("3", ((Event) app.current().getIntent().getSerializableExtra("livetextEvent")).getId());
        app.back(); // its pause stops its reload timer
    }

    @Test
    public void comingEventsDoNotOpenPremiumOnesAskAFreeUserToSubscribe() throws Exception {
        openTheTab();
        tapDay(field(7, "coming_date"));
        // A coming event shows its date reordered to day/month/year.
        assertTrue(shows(field(7, "title"), "Empieza el " + field(7, "coming_date").replaceAll("(\\d+)-(\\d+)-(\\d+).*", "$3/$2/$1")));
        app.tap(field(7, "title"));
        app.settle(300);
        // Tapping a coming event neither opens a screen nor shows a dialog.
        assertTrue(app.current() instanceof TabsActivity && app.dialog() == null);

        tapDay(field(4, "start_date"));
        assertTrue(shows("Gran Premio de la Sierra", "PREMIUM")); // the title without its #premium mark
        app.tap("Gran Premio de la Sierra");
        assertTrue(app.until(() -> app.dialog() != null, 5000));
        assertTrue(app.current() instanceof TabsActivity && app.texts().contains("Hazte Premium"));
        // The subscribe dialog's list has two entries.
        assertEquals(2, ((AlertDialog) app.dialog()).getListView().getCount());
        app.back();

        // Event 5 must be live for the check of today's list.
        assertEquals("the news server's live window has passed: restart it", "live", field(5, "status"));
        tapDay(LocalDate.now().toString());
        assertTrue(shows(field(5, "title"), "En directo"));
    }

    @Test
    public void theButtonListsTheComingEventsAndShowingTheTabReloadsTheEvents() throws Exception {
        openTheTab();
        tapDay(LocalDate.now().plusDays(3).toString()); // a day without events
        assertTrue(shows("No hay eventos este día"));
        app.tap("Próximos eventos");
        assertTrue(app.until(() -> app.current() instanceof NextLiveTextEventsActivity, 5000));
        ListView list = (ListView) app.current().findViewById(R.id.next_live_text_events_activity_list_lv);
        String expected = "", shown = "";
        // Builds the ids of events with status "init" in backend order, e.g. "6 7 ", and the
        // list's ids are built the same way, so order matters.
        for (int i = 1; i <= events.length(); i++) expected += field(i, "status").equals("init") ? i + " " : "";
        for (int i = 0; i < list.getCount(); i++) shown += ((Event) list.getItemAtPosition(i)).getId() + " ";
        assertEquals(expected, shown);
        LocalDate first = LocalDate.parse(field(7, "coming_date").substring(0, 10));
        // The header's date uses the long day-month-year form in the default locale.
        assertTrue(shows(first.format(DateTimeFormatter.ofPattern("EEEE, dd 'de' MMMM 'de' yyyy"))));
        app.back();

        // The events are asked for again each time the tab is shown: with the backend gone, that fails
        String port = System.getProperty("http.proxyPort");
        // Sends requests through port 9 so that they fail, as the comment above describes.
        System.setProperty("http.proxyPort", "9");
        try {
            showTab("Inicio");
            showTab("Texto en directo");
            assertTrue(app.until(() -> app.dialog() != null, 10000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The dialog holds the connection-error string.
        assertTrue(app.texts().contains(app.current().getString(R.string.conection_error)));
    }

    @Test
    public void theTabOpensOnTodaysEvents() throws Exception {
        openTheTab();
        // With no day tapped, the tab lists today's events, so live event 5 is shown.
        assertTrue(shows(field(5, "title"), "En directo"));
    }

    /** A turn of the device builds the tabs anew: the old tab asks and shows nothing more. */
    @Test
    public void afterTheScreenIsRebuiltOnlyTheNewTabAsksAndShowsFailures() throws Exception {
        openTheTab();
        List<Runnable> held = new ArrayList<>(); // the app's background work, run when the test says
        // Background tasks are collected into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        showTab("Inicio");
        showTab("Texto en directo"); // its requests are under way
        // The number of requests the tab queued when it was shown.
        int asked = held.size();
        app.current().recreate();
        assertTrue(app.until(() -> !marked().isEmpty(), 5000));
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "9");
        try {
            // Runs every held task while requests fail; one dialog is expected.
            held.forEach(Runnable::run);
            assertTrue(app.until(() -> app.dialog() != null, 5000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Back closes the dialog.
        app.back();
        held.clear();
        app.tap("Inicio"); // the rebuilt pager does not slide here, so no showTab
        app.tap("Texto en directo");
        // After clear, showing the tab again queues as many requests as the first showing did.
        assertEquals(asked, held.size());
    }
}
