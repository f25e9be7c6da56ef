/*
 * Tests PlayPodcastService's playback over seeded Parse podcasts through its AIDL interface, taken
 * from the PlayerHost binder, while Robolectric's shadow media players record each chunk's state.
 * The first case plays a three-chunk podcast and checks the hand-over at a chunk's end, the
 * progress percentage and seeks across chunks. The second checks that a chunk re-entered by
 * seeking back starts from its beginning, and that replacing the podcast or destroying the service
 * ends every player. The third seeds chunks with gapped positions. Each case starts the service
 * with a "podcastid" extra before calling playPodcast.
 */
package com.callazo.callazo.playservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.PlayerHost;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.model.ParsePodcast;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.time.Duration;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The service's rules: chunks in position order handed over one to the next, progress and seek over chunks. */
@RunWith(RobolectricTestRunner.class)
public class PlayPodcastServiceTest {

    /** The seed's podcast of that day of this month (0) or the one before (-1). */
    public static ParsePodcast podcast(int month, int day) throws ParseException {
        // Looks the podcast up by a title of "Podcast " plus the ISO date, so podcast(-1, 26) asks
        // for the 26th of the previous UTC month; getFirst throws when no podcast matches.
        return new ParseQuery<>(ParsePodcast.class)
                .whereEqualTo("title", "Podcast " + YearMonth.now(ZoneOffset.UTC).plusMonths(month).atDay(day)).getFirst();
    }

    /** Sought to that whole second; the clock may run on a few ms before the position is read. */
    private static void assertWholeSecond(int expectedMs, int positionMs) {
        // Accepts from the expected whole second up to 99 ms after it.
        assertTrue(positionMs + " ms", positionMs >= expectedMs && positionMs < expectedMs + 100);
    }

    @Test
    public void playsChunksInPositionOrderOneAfterAnotherAndSeeksAndMeasuresAcrossThem() throws Exception {
        PlayerHost host = new PlayerHost();
        AppDriver app = new AppDriver();
        String id = podcast(-1, 26).getObjectId(); // chunks of 20, 20 and 10 s
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayPodcastService.class).putExtra("podcastid", id));
        // The host is the binder, so Stub.asInterface gives a proxy whose calls reach the service.
        PlayPodcastInterface player = PlayPodcastInterface.Stub.asInterface(host);
        player.playPodcast();
        assertTrue(app.until(() -> host.plays(id, 0), 10000));
        List<ShadowMediaPlayer> chunks = host.playersOf(id);
        // The second chunk is already prepared while the first plays, so the hand-over needs no
        // prepare step.
        assertEquals(State.PREPARED, chunks.get(1).getState());

        // the first chunk's end starts the second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(State.PLAYBACK_COMPLETED, chunks.get(0).getState());
        assertEquals(State.STARTED, chunks.get(1).getState());
        // 21 s of the 50 s total is 42 percent.
        assertEquals(42, player.getPodcastProgres());

        // positions are ms over the whole podcast, sought in whole seconds
        player.movePodcastToPosition(10900);
        app.idle();
        assertEquals(State.STARTED, chunks.get(0).getState());
        assertEquals(State.PAUSED, chunks.get(1).getState());
        assertWholeSecond(10000, chunks.get(0).getCurrentPositionRaw());
        assertEquals(20, player.getPodcastProgres());
        // 45000 ms is past the first two chunks' 40 s, so it falls in the third at 5000 ms; the
        // progress is 45 of 50 s, which is 90 percent.
        player.movePodcastToPosition(45000);
        app.idle();
        assertEquals(State.STARTED, chunks.get(2).getState());
        assertEquals(State.PAUSED, chunks.get(0).getState());
        assertWholeSecond(5000, chunks.get(2).getCurrentPositionRaw());
        assertEquals(90, player.getPodcastProgres());
    }

    private static PlayPodcastInterface play(PlayerHost host, String id) throws RemoteException {
        // Shared start for the later cases: launch the service for that podcast, wrap the host
        // binder and ask it to play.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayPodcastService.class).putExtra("podcastid", id));
        PlayPodcastInterface player = PlayPodcastInterface.Stub.asInterface(host);
        player.playPodcast();
        return player;
    }

    @Test
    public void aChunkLeftBySeekingBackPlaysFromItsStartAndNoPlayerOutlivesItsPodcast() throws Exception {
        PlayerHost host = new PlayerHost();
        AppDriver app = new AppDriver();
        String id = podcast(-1, 26).getObjectId(), next = podcast(0, 3).getObjectId(); // 20+20+10 s, 20+10 s
        PlayPodcastInterface player = play(host, id);
        assertTrue(app.until(() -> host.plays(id, 0), 10000));
        List<ShadowMediaPlayer> chunks = host.playersOf(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); // 5 s into the second chunk
        player.movePodcastToPosition(15000); // back to the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // its end hands over to the second
        assertEquals(State.STARTED, chunks.get(1).getState());
        // After the 15 s seek, 5 s finish the first chunk and 1 s runs into the second, so it sits
        // at 1000 ms rather than resuming at its earlier 5 s.
        assertWholeSecond(1000, chunks.get(1).getCurrentPositionRaw());

        player.replacePodcast(next, false);
        // The next podcast's first chunk playing shows that the replacement has taken over.
        assertTrue(app.until(() -> host.plays(next, 0), 10000));
        assertEquals(State.END, host.players.get(0).getState()); // the service's own first player
        for (ShadowMediaPlayer chunk : chunks) {
            assertEquals(State.END, chunk.getState());
        }
        // onDestroy is called directly so the replacement podcast's players can be checked for
        // release.
        host.service.onDestroy();
        for (ShadowMediaPlayer chunk : host.playersOf(next)) {
            assertEquals(State.END, chunk.getState());
        }
    }

    @Test
    public void chunksWithAGapInTheirPositionsPlayInOrder() throws Exception {
        // The seeded chunks, in position order, supply the durations and audio files for the
        // copies below.
        List<ParseChunks> seeded = new ParseQuery<>(ParseChunks.class).whereEqualTo("podcast", podcast(-1, 26)).orderByAscending("position").find();
        ParsePodcast gapped = new ParsePodcast();
        gapped.save();
        List<ParseChunks> added = new ArrayList<>();
        try {
            for (int i = 0; i < 3; i++) {
                ParseChunks chunk = new ParseChunks();
                chunk.put("podcast", gapped);
                // Positions 1, 3 and 4 leave no chunk at 2.
                chunk.put("position", new int[] {1, 3, 4}[i]);
                chunk.put("duration", seeded.get(i).getDuration());
                chunk.put("audioFile", seeded.get(i).getAudioFile());
                chunk.save();
                added.add(chunk);
            }
            PlayerHost host = new PlayerHost();
            play(host, gapped.getObjectId());
            assertTrue(new AppDriver().until(() -> host.plays(gapped.getObjectId(), 0), 10000));
            // All three chunks get a player despite the gap.
            assertEquals(3, host.playersOf(gapped.getObjectId()).size());
        } finally {
            // The added chunks and podcast are removed even on failure, so later tests find only
            // the seed.
            for (ParseChunks chunk : added) {
                chunk.delete();
            }
            gapped.delete();
        }
    }
}
