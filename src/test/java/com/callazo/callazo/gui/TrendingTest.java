/*
 * Checks the trending tab of TabsActivity: a header post over rows of two, taps that open
 * PostViewActivity with a "post id" extra, and pull-to-refresh. Refresh must replace stale posts
 * and stop the spinner when it fails. An empty answer must leave a header that opens nothing, and
 * a failing refresh after the activity is recreated must show nothing. The backend is reached
 * through http.proxyPort, which the empty-answer case points at a local HttpServer before
 * restoring PostListTest.PORT.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trending: the header post, two posts a row, a tap opens the post, a pull reloads the list. */
@RunWith(RobolectricTestRunner.class)
public class TrendingTest {

    private static final String FIRST = "El Atlético Ribera remonta y asalta el liderato";

    private final AppDriver app = new AppDriver();

    @Test
    public void aTapOnTheHeaderOrATileOpensThatPost() {
        DrawerTest.startTabs(app);
        // row 0 holds posts 2 and 3, under the header post
        assertTrue(app.texts().containsAll(java.util.Arrays.asList(FIRST,
                "El Deportivo Sierra ficha a un central de 19 años", "Real Costa se mete en cuartos de la Copa de Campeones")));
        app.tap("Real Costa se mete en cuartos de la Copa de Campeones");
        assertTrue(app.current() instanceof PostViewActivity);
        // The tapped tile's post id travels as the "post id" extra; -1 would mean none was set.
        assertEquals(203, app.current().getIntent().getIntExtra("post id", -1));

        app.back();
        assertTrue(app.until(() -> app.current() instanceof TabsActivity, 2000));
        // the header row handles its own touch (the driver would click it through the list)
        ((android.view.View) app.find(FIRST).getParent()).performClick();
        // Runs the pending work so the started activity is in front before the check.
        app.idle();
        assertTrue(app.current() instanceof PostViewActivity);
        assertEquals(201, app.current().getIntent().getIntExtra("post id", -1));
    }

    @Test
    public void aPullReloadsTheTrendingPostsInPlaceOfTheShownOnes() {
        TabsActivity tabs = DrawerTest.startTabs(app);
        ListView list = (ListView) tabs.findViewById(R.id.trending_fragment_lv);
        @SuppressWarnings("unchecked")
        ArrayAdapter<Object> posts = (ArrayAdapter<Object>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 4; i++) { // the shown list is stale: 17 posts, 8 rows
            posts.remove(posts.getItem(0));
        }
        posts.notifyDataSetChanged();
        // Removing 4 of 21 posts leaves 17: the header post plus 16, two a row, make 8 rows.
        assertEquals(8, posts.getCount());

        PostListTest.pull(list);
        // the backend's 21 posts replace them: 10 rows (appended they would make 19)
        assertTrue(app.until(() -> posts.getCount() != 8, 10000));
        assertEquals(10, posts.getCount());
        assertTrue(app.find(FIRST) != null);
        assertTrue(app.find("El Deportivo Sierra ficha a un central de 19 años") != null);
        // The spinner must be off once the new posts are in.
        assertEquals(false, ((android.support.v4.widget.SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndAnEmptyOneLeavesTheHeaderHarmless() throws IOException {
        TabsActivity tabs = DrawerTest.startTabs(app);
        ListView list = (ListView) tabs.findViewById(R.id.trending_fragment_lv);
        // The same pull is run with the backend out of reach, and the spinner must still stop.
        PostListTest.offline(app, () -> PostListTest.pull(list));
        assertEquals(false, ((SwipeRefreshLayout) list.getParent()).isRefreshing());

        // Port 0 lets the system pick a free port; the server answers every path with status ok
        // and an empty posts array.
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"status\":\"ok\",\"posts\":[]}".getBytes());
            ex.close();
        });
        none.start();
        System.setProperty("http.proxyPort", "" + none.getAddress().getPort());
        try {
            PostListTest.pull(list);
            // A count of 0 shows that an empty answer clears the rows rather than keeping the old
            // ones.
            assertTrue(app.until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 0, 10000));
        } finally {
            System.setProperty("http.proxyPort", PostListTest.PORT);
            none.stop(0);
        }
        ((android.view.View) app.find(FIRST).getParent()).performClick();
        app.idle();
        assertTrue(app.current() == tabs);
    }

    @Test
    public void aRefreshFailingAfterARotationShowsNothing() throws IOException {
        TabsActivity tabs = DrawerTest.startTabs(app);
        // The pull is started through PostListTest.stalled, and the returned handle is closed only
        // after the recreate, so the refresh ends on the new activity.
        Closeable refresh = PostListTest.stalled(() -> PostListTest.pull((ListView) tabs.findViewById(R.id.trending_fragment_lv)));
        tabs.recreate();
        app.idle();
        refresh.close();
        app.settle(1000);
        assertTrue(app.find(FIRST) != null);
        // The old content stays, and no dialog comes up for the failed refresh.
        assertNull(app.dialog());
    }
}
