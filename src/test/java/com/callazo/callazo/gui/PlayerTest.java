/*
 * Drives the player screen under Robolectric through AppDriver, opening a podcast from the
 * calendar tab and checking what PlayerHost records about the media players behind it. Each test
 * reaches the tab with PodcastCalendarTest.podcastTab, picks a day with open, and then polls with
 * app.until, because loading and playback finish asynchronously. The tests share the static
 * owned-subscription set exposed by owned(). reset clears it after each test, so a subscription
 * added in one test cannot make a later test premium. Icons are compared by the drawable resource
 * id Robolectric records, and time() reads the elapsed-time label.
 */
package com.callazo.callazo.gui;

import static com.callazo.callazo.gui.PodcastCalendarTest.podcastTab;
import static com.callazo.callazo.gui.PodcastCalendarTest.title;
import static com.callazo.callazo.playservice.PlayPodcastServiceTest.podcast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.PlayerHost;
import com.callazo.callazo.util.IabHelper;
import com.devadvance.circularseekbar.CircularSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The player: the chosen podcast's chunks through the bound service, its controls, premium podcasts, downloads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    /** The billing stand-in's owned subscriptions (test code only may pay). */
    @SuppressWarnings("unchecked")
    static Set<String> owned() throws Exception {
        // Reads IabHelper's private field by reflection. get(null) works only because the field is
        // static.
        java.lang.reflect.Field skus = IabHelper.class.getDeclaredField("ownedSkus");
        skus.setAccessible(true);
        // The cast returns the field's own Set object, so add and clear on the result change what
        // IabHelper sees.
        return (Set<String>) skus.get(null);
    }

    @After
    public void reset() throws Exception {
        // Static state is not reset by the new test instance, so a subscription added by the
        // paid-user test would otherwise leak into the free-user tests.
        owned().clear();
    }

    /**
     * Precondition: the podcast tab is showing. It taps the day number on the calendar, then the
     * podcast's title in that day's list, and fails unless the player activity appears within 5 s.
     * The month argument is 0 for this month or -1 for the previous one, as in title().
     */
    private void open(int month, int day) {
        app.tap(String.valueOf(day));
        app.tap(title(month, day));
        assertTrue(app.until(() -> app.current() instanceof NewPlayPodcastActivity, 5000));
    }

    /**
     * Looks the view up in whatever activity is current at the time of the call, so it still works
     * after the screen is recreated.
     */
    private void tap(int id) {
        app.tap(app.current().findViewById(id));
    }

    private String time() {
        return ((TextView) app.current().findViewById(R.id.listen_podcast_activity_time_tv)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric's shadow. That lets assertions compare R.drawable ids directly.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) app.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheChosenPodcastsChunksInTurnAndFollowsItsControls() throws Exception {
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        open(0, 3);
        String dec3 = podcast(0, 3).getObjectId(), nov26 = podcast(-1, 26).getObjectId();
        // Waits until chunk 0 of the day-3 podcast is playing and no dialog is left on screen.
        assertTrue(app.until(() -> host.plays(dec3, 0) && app.dialog() == null, 10000));
        assertTrue(app.texts().contains(title(0, 3)));
        assertEquals(R.drawable.pausa, icon(R.id.listen_podcast_activity_play_pause_ib));
        // While chunk 0 plays, the player for chunk 1 is already PREPARED, so the next chunk is
        // ready before the first ends.
        assertEquals(State.PREPARED, host.playersOf(dec3).get(1).getState());
        assertTrue(app.until(() -> !time().equals("00:00"), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the first chunk's length
        // Advancing the main looper by the first chunk's 20 s hands playback to chunk 1.
        assertTrue(host.plays(dec3, 1));

        tap(R.id.listen_podcast_activity_play_pause_ib);
        // Play/pause toggles the state of the chunk currently playing. The button shows the pausa
        // icon while playing and the player icon while paused.
        assertEquals(State.PAUSED, host.playersOf(dec3).get(1).getState());
        assertEquals(R.drawable.player, icon(R.id.listen_podcast_activity_play_pause_ib));
        tap(R.id.listen_podcast_activity_play_pause_ib);
        assertTrue(host.plays(dec3, 1));

        // newest first: the previous podcast is the one before it
        tap(R.id.listen_podcast_activity_previous_ib);
        // Previous moves to day 26 of last month, the next older podcast, and waits until it plays
        // from chunk 0 and its title is shown.
        assertTrue(app.until(() -> host.plays(nov26, 0) && app.texts().contains(title(-1, 26)), 10000));

        // a touch on the ring's left is 3/4 of 50 s: the second chunk at 17 s; the time counts on from 37.5 s
        CircularSeekBar ring = (CircularSeekBar) app.current().findViewById(R.id.listen_podcast_activity_circular_sb);
        // The touch is 12 dp in from the ring's left edge at half its height, which the ring reads
        // as three quarters of a turn, giving progress 75.
        float x = 12 * ring.getResources().getDisplayMetrics().density, y = ring.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }
        app.idle();
        assertEquals(75, ring.getProgress());
        assertTrue(host.plays(nov26, 1));
        // Seeking into the second chunk leaves the first chunk's player paused, not playing
        // alongside it.
        assertEquals(State.PAUSED, host.playersOf(nov26).get(0).getState());
        // Waits for the label to reach 00:38, just past the 37.5 s seek point.
        assertTrue(app.until(() -> time().equals("00:38"), 5000));

        tap(R.id.listen_podcast_activity_next_ib);
        // Next returns to the day-3 podcast and restarts it from chunk 0, at a position under one
        // second.
        assertTrue(app.until(() -> host.playersOf(dec3).get(0).getCurrentPositionRaw() < 1000 && host.plays(dec3, 0)
                && app.texts().contains(title(0, 3)), 10000));
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this is the set of live timer
     * threads at the moment of the call.
     */
    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void turningThePausedPlayerKeepsItPausedAndEndsTheOldScreensClock() throws Exception {
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        // Snapshot taken before the player opens. Removing it at the next step leaves only the
        // timers the player screen started.
        Set<Thread> clocks = timers();
        open(0, 3);
        String dec3 = podcast(0, 3).getObjectId();
        assertTrue(app.until(() -> host.plays(dec3, 0) && app.dialog() == null && !time().equals("00:00"), 10000));
        tap(R.id.listen_podcast_activity_play_pause_ib);
        // Stores the number of players so the check after recreation shows that no new player was
        // created.
        int players = host.players.size();
        Set<Thread> clock = timers();
        clock.removeAll(clocks);

        // Recreation rebuilds the activity and its views. The checks below must find the same
        // paused player and the play icon again.
        app.current().recreate(); // as turning the phone does
        app.settle(2000);
        assertEquals(players, host.players.size());
        assertEquals(State.PAUSED, host.playersOf(dec3).get(0).getState());
        assertEquals(R.drawable.player, icon(R.id.listen_podcast_activity_play_pause_ib));
        // Every timer thread started by the old screen must have ended, so no clock keeps running
        // for a destroyed screen.
        assertTrue(clock.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void premiumPodcastAsksAFreeUserToSubscribeOrWatchAVideo() throws Exception {
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        // Day 8 holds the premium podcast, so a free user gets the subscribe or watch-video offer
        // instead of playback.
        open(0, 8);
        assertTrue(app.until(() -> app.find("Ver Vídeo") != null, 5000));
        assertTrue(app.texts().containsAll(asList("Hazte Premium", "1 año - 29,99 €", "1 mes - 2,99 €")));
        app.tap("Ver Vídeo");
        // not watched: the player closes
        assertTrue(app.until(() -> app.current() instanceof TabsActivity, 5000));

        open(0, 8);
        assertTrue(app.until(() -> app.find("1 mes - 2,99 €") != null, 5000));
        app.tap("1 mes - 2,99 €");
        app.settle(1000);
        // Tapping the monthly option completes no purchase, so the user stays free and
        // host.service stays null.
        assertFalse(MarcadorInt.getInstance().isPremium());
        assertNull(host.service);
    }

    @Test
    public void cancellingTheOfferAfterAPauseStopsThePlayerSoTheNextPodcastPlays() throws Exception {
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        open(0, 3);
        String dec3 = podcast(0, 3).getObjectId(), dec12 = podcast(0, 12).getObjectId();
        assertTrue(app.until(() -> host.plays(dec3, 0) && app.dialog() == null, 10000));
        // Pauses first, then Next moves to the day-8 premium podcast, whose offer is cancelled
        // with back.
        tap(R.id.listen_podcast_activity_play_pause_ib);
        tap(R.id.listen_podcast_activity_next_ib);
        assertTrue(app.until(() -> app.find("Hazte Premium") != null, 5000));
        app.back();
        assertTrue(app.until(() -> app.current() instanceof TabsActivity, 5000));

        open(0, 12);
        // Only if cancelling stopped the paused player does day 12 start from chunk 0 here.
        assertTrue(app.until(() -> host.plays(dec12, 0), 10000));
    }

    @Test
    public void paidUserPlaysAPremiumPodcastSavesItToItsFileAndDeletesIt() throws Exception {
        // Adds the monthly subscription before the app starts, so MarcadorInt reports premium from
        // the first load.
        owned().add("month_premium_suscripcion");
        PlayerHost host = new PlayerHost();
        podcastTab(app);
        assertTrue(MarcadorInt.getInstance().isPremium());
        open(0, 8);
        String id = podcast(0, 8).getObjectId();
        assertTrue(app.until(() -> host.plays(id, 0) && app.dialog() == null, 10000));
        // A paid user plays day 8 directly and sees no "Anuncio" label.
        assertFalse(app.texts().contains("Anuncio"));

        tap(R.id.listen_podcast_download);
        // The download icon becomes the bin once saving ends, and the file holds the chunks'
        // bytes.
        assertTrue(app.until(() -> icon(R.id.listen_podcast_download) == R.drawable.bin, 10000));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Concatenates this podcast's chunk audio in host.chunks order. The saved file must match
        // it byte for byte.
        for (ParseChunks chunk : host.chunks) {
            if (chunk.getPodcast().getObjectId().equals(id)) {
                chunks.write(chunk.getAudioFile().getData());
            }
        }
        // The file is named after the podcast's object id with ".mp3", in the app's private files
        // directory.
        File file = app.current().getFileStreamPath(id + ".mp3");
        assertArrayEquals(chunks.toByteArray(), Files.readAllBytes(file.toPath()));
        // The saved list is a JSON string, and the saved podcast appears in it as an "id" entry.
        assertTrue(saved().contains("\"id\":\"" + id + "\""));

        tap(R.id.listen_podcast_download);
        // A second tap deletes the file and its list entry, and the icon returns to the download
        // drawable.
        assertFalse(file.exists());
        assertFalse(saved().contains(id));
        assertEquals(R.drawable.download_podcast, icon(R.id.listen_podcast_download));
    }

    private String saved() {
        // Returns an empty string when no list has been saved yet.
        return app.current().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("LIST", "");
    }
}
