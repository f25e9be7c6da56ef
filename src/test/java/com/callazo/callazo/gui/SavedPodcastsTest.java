/*
 * Drives the premium saved-podcasts screen through AppDriver. The first case downloads two
 * podcasts from the player and checks the saved list groups them under date headings, plays one
 * from its saved file, and drops it once it is deleted in the player. The second case writes seven
 * saved podcasts straight into the "settings" preferences and checks that the player's previous
 * button walks that saved list. Both cases switch premium on and create a PlayerHost first, and
 * the assertions read the host's bound service and recorded media players.
 */
package com.callazo.callazo.gui;

import static com.callazo.callazo.gui.PodcastCalendarTest.podcastTab;
import static com.callazo.callazo.gui.PodcastCalendarTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.model.ListPodcastModel;
import com.callazo.callazo.PlayerHost;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The saved podcasts: grouped by day, played from their file, and dropped when deleted in the player. */
@RunWith(RobolectricTestRunner.class)
public class SavedPodcastsTest {

    private final AppDriver app = new AppDriver();

    private int downloadIcon() {
        // Returns the drawable resource the download button was built from; callers poll it until
        // it turns into the bin icon, which marks a finished download.
        ImageView download = (ImageView) app.current().findViewById(R.id.listen_podcast_download);
        return Shadows.shadowOf(download.getDrawable()).getCreatedFromResId();
    }

    /** Opens the day's podcast in the player and downloads it. */
    private void save(int day) {
        app.tap(String.valueOf(day));
        app.tap(title(0, day));
        // The download button is only tapped once the player is in front with no dialog left open
        // over it.
        assertTrue(app.until(() -> app.current() instanceof NewPlayPodcastActivity && app.dialog() == null, 10000));
        app.tap(app.current().findViewById(R.id.listen_podcast_download));
        // Back is pressed only after the bin icon shows, so the calendar is on screen again before
        // the next day is picked.
        assertTrue(app.until(() -> downloadIcon() == R.drawable.bin, 10000));
        app.back();
    }

    @Test
    public void savedPodcastsAreListedByDayPlayedFromTheirFileAndDroppedOnceDeleted() throws Exception {
        // Premium is on before anything opens, since the subscribe menu item leads to the saved
        // list for a premium user.
        MarcadorInt.getInstance().setPremium(true);
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        // Day 12 is saved before day 3, yet the list below expects day 3 first, so the screen
        // orders by date rather than by save order.
        save(12);
        save(3);
        app.menu(R.id.tabs_activity_menu_subscribe);
        assertTrue(app.current() instanceof SavedPodcastsActivity);
        String days = String.join("|", app.texts());
        // Expects a heading like weekday, "3 de" month "de" year, then day 3's title, then the
        // same pair for day 12 at the end; the leading .* lets earlier texts such as the toolbar
        // pass.
        assertTrue(days, days.matches(".*\\|\\p{L}+, 3 de \\p{L}+ de \\d+\\|" + title(0, 3) + "\\|\\p{L}+, 12 de \\p{L}+ de \\d+\\|" + title(0, 12)));

        app.tap(title(0, 12));
        assertTrue(app.until(() -> app.current() instanceof NewPlayPodcastActivity && host.service != null, 5000));
        List<ShadowMediaPlayer> players = host.players;
        // The newest media player is the one that plays, and its data source must come from "saved
        // file" rather than a streamed address.
        assertTrue(app.until(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED, 5000));
        assertEquals(DataSource.toDataSource("saved file"), players.get(players.size() - 1).getDataSource());
        assertEquals(R.drawable.bin, downloadIcon());

        // Tapping the bin deletes the download, so after back only day 3's heading and title
        // remain at the list's end.
        app.tap(app.current().findViewById(R.id.listen_podcast_download));
        app.back();
        assertTrue(app.current() instanceof SavedPodcastsActivity);
        days = String.join("|", app.texts());
        assertTrue(days, days.matches(".*\\|\\p{L}+, 3 de \\p{L}+ de \\d+\\|" + title(0, 3)));
    }

    @Test
    public void savedPlayerMovesOnThroughASavedListLongerThanTheLoadedMonth() throws Exception {
        MarcadorInt.getInstance().setPremium(true);
        new PlayerHost();
        // seven saved podcasts, kept as the player keeps them; the month loads five
        ArrayList<ListPodcastModel> saved = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // Ids s1 to s7, each dated now and with 60 as its last argument.
            saved.add(new ListPodcastModel("s" + i, "Guardado " + i, new Date(), 60));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("LIST", new Gson().toJson(saved)).commit();
        podcastTab(app);
        app.menu(R.id.tabs_activity_menu_subscribe);
        app.tap("Guardado 6");
        assertTrue(app.until(() -> app.current() instanceof NewPlayPodcastActivity, 5000));
        // Previous from item six must reach item seven, which lies past the five the month loads,
        // so the player steps through the saved list, not the month's.
        app.tap(app.current().findViewById(R.id.listen_podcast_activity_previous_ib));
        assertTrue(app.texts().contains("Guardado 7"));
    }
}
