/*
 * Checks the calendar tab: the podcasts MarcadorInt loads for the shown month, the day marks on
 * the grid, a day's list, month navigation and the previous-podcasts screen. The static helpers
 * title, podcastTab and loaded are also used by PlayerTest. Expected titles are built from the
 * current UTC year-month plus an offset, so they match seeded titles of the form "Podcast
 * yyyy-mm-dd". The second test adds its own podcasts and deletes them in a finally block.
 */
package com.callazo.callazo.gui;

import static com.callazo.callazo.playservice.PlayPodcastServiceTest.podcast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.PlayerHost;

import hirondelle.date4j.DateTime;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The podcast tab: the month's podcasts on the calendar, a day's list, other months, previous podcasts. */
@RunWith(RobolectricTestRunner.class)
public class PodcastCalendarTest {

    /**
     * Label of the button that appears once the tab's podcasts are in. Its presence is used as a
     * readiness check.
     */
    static final String PREVIOUS = "Podcasts anteriores";
    private final AppDriver app = new AppDriver();

    /** The seed's title of the podcast on that day of this month (0) or of the one before (-1). */
    static String title(int month, int day) {
        // YearMonth.plusMonths moves the year too, so month -1 in January gives December of the
        // previous year. LocalDate's toString yields the ISO yyyy-mm-dd form.
        return "Podcast " + YearMonth.now(ZoneOffset.UTC).plusMonths(month).atDay(day);
    }

    /** Starts the app from its launcher and swipes to the podcast tab once its podcasts are in. */
    static void podcastTab(AppDriver app) {
        // Starts from the splash screen with a MAIN intent, as the launcher would.
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.until(() -> app.current() instanceof TabsActivity && app.find("Podcasts") != null, 15000));
        app.tap("Podcasts");
        ViewPager pager = (ViewPager) app.current().findViewById(R.id.tabs_activity_pager);
        // Each poll calls computeScroll to advance the pager's pending smooth scroll. The tab is
        // ready when the pager has scrolled exactly one page width and the previous button is
        // shown.
        assertTrue(app.until(() -> {
            pager.computeScroll();
            return pager.getScrollX() == pager.getWidth() && app.find(PREVIOUS) != null;
        }, 15000));
    }

    /**
     * Keeps MarcadorInt's list order so tests can assert newest first. The caller must wait until
     * getPodcasts is non-null.
     */
    static List<String> loaded() {
        List<String> titles = new ArrayList<>();
        for (ParsePodcast podcast : MarcadorInt.getInstance().getPodcasts()) {
            titles.add(podcast.getTitle());
        }
        return titles;
    }

    /** The shown days that carry the podcast mark, as "Podcast yyyy-mm-dd". */
    private List<String> marked() {
        // Reaches the day grid by going up two parents from a day cell's text view inside the
        // calendar frame, so it depends on that cell layout nesting.
        GridView days = (GridView) ((android.view.ViewGroup) app.current().findViewById(R.id.podcast_fragment_calendar_fl)
                .findViewById(R.id.calendar_celd_day_month_tv).getParent().getParent());
        List<String> marked = new ArrayList<>();
        // Only laid-out children are checked. Child i maps to adapter position
        // getFirstVisiblePosition() + i, whose item is a date4j DateTime.
        for (int i = 0; i < days.getChildCount(); i++) {
            if (days.getChildAt(i).findViewById(R.id.calendar_celd_day_month_iv).getVisibility() == View.VISIBLE) {
                // Formatting as YYYY-MM-DD gives the same strings title() builds.
                marked.add("Podcast " + ((DateTime) days.getItemAtPosition(days.getFirstVisiblePosition() + i)).format("YYYY-MM-DD"));
            }
        }
        return marked;
    }

    @Test
    public void podcastTabMarksTheMonthListsADayTurnsMonthsAndOpensPreviousPodcasts() throws Exception {
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        // this month and a week either side, newest first
        List<String> december = asList(title(0, 20), title(0, 12), title(0, 8), title(0, 3), title(-1, 26));
        // The loaded list is this month's four podcasts plus the previous month's last one, newest
        // first.
        assertEquals(december, loaded());
        // Every mark must belong to a loaded podcast, and this month's four must all be marked.
        // The previous month's one may fall outside the grid.
        assertTrue(december.containsAll(marked()));
        assertTrue(marked().containsAll(december.subList(0, 4)));

        app.tap("8");
        // Day 8's list row shows the title, its 00:40 length and the PREMIUM tag. Day 12's row
        // shows no tag.
        assertTrue(app.texts().containsAll(asList(title(0, 8), "00:40", "PREMIUM")));
        app.tap("12");
        assertTrue(app.texts().containsAll(asList(title(0, 12), "00:40")));
        assertFalse(app.texts().contains("PREMIUM"));

        app.tap("<");
        // After "<", the loaded window shifts a month back. It runs from day 3 of this month down
        // to day 5 of the previous one.
        List<String> november = asList(title(0, 3), title(-1, 26), title(-1, 21), title(-1, 14), title(-1, 5));
        assertTrue(app.until(() -> loaded().equals(november) && app.find(PREVIOUS) != null, 15000));
        assertTrue(marked().containsAll(november.subList(1, 5)));
        app.tap(">");
        assertTrue(app.until(() -> loaded().equals(december) && app.find(PREVIOUS) != null, 15000));

        app.tap(PREVIOUS);
        assertTrue(app.until(() -> app.current() instanceof PreviousPodcastsActivity && app.find(title(-1, 26)) != null, 5000));
        assertTrue(app.texts().containsAll(december.subList(0, 4)));
        app.tap(title(-1, 26));
        // Tapping a previous podcast opens the player, which must get a service before playback is
        // checked.
        assertTrue(app.until(() -> app.current() instanceof NewPlayPodcastActivity && host.service != null, 10000));
        assertTrue(app.texts().contains(title(-1, 26)));
        String id = podcast(-1, 26).getObjectId();
        assertTrue(app.until(() -> host.plays(id, 0), 10000));
    }

    @Test
    public void previousPodcastsBroughtBackWithoutTheCalendarListTheWholeMonth() throws Exception {
        // a podcast at the month's first instant and one on its last afternoon
        YearMonth month = YearMonth.now();
        List<ParsePodcast> added = new ArrayList<>();
        try {
            for (LocalDateTime at : asList(month.atDay(1).atStartOfDay(), month.atEndOfMonth().atTime(12, 0))) {
                ParsePodcast podcast = new ParsePodcast();
                podcast.put("title", "Podcast " + at);
                podcast.put("fechaPodcast", Date.from(at.atZone(ZoneId.systemDefault()).toInstant()));
                // Saved before the screen starts so its load sees them, and deleted in finally so
                // other tests never see them, even if the wait fails.
                podcast.save();
                added.add(podcast);
            }
            // as the system brings the screen back, with no podcasts loaded
            app.start(PreviousPodcastsActivity.class, new Intent());
            // Without the calendar, the screen must load the podcasts itself. The test waits until
            // the list exists.
            assertTrue(app.until(() -> MarcadorInt.getInstance().getPodcasts() != null, 10000));
        } finally {
            for (ParsePodcast podcast : added) {
                podcast.delete();
            }
        }
        // Both added podcasts appear at the ends of the newest-first list, so the whole calendar
        // month is covered. The previous month's day-26 podcast is absent.
        assertEquals(asList("Podcast " + month.atEndOfMonth().atTime(12, 0), title(0, 20), title(0, 12), title(0, 8),
                title(0, 3), "Podcast " + month.atDay(1).atStartOfDay()), loaded());
    }
}
