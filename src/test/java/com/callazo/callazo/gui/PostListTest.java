package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Post lists: two posts a row, the next page on scrolling to the end, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class PostListTest {

    private final AppDriver app = new AppDriver();

    private static Object field(Class<?> cls, String name, Object of) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A pull on the list's pull-to-refresh layout: the spinner shows and its refresh listener runs. */
    static void pull(ListView list) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", layout)).onRefresh();
    }

    /** A fling to the end of the list: it scrolls there, then goes idle. */
    static void scrollToEnd(AppDriver app, ListView list) {
        list.setSelection(list.getCount() - 1);
        assertTrue(app.until(() -> list.getLastVisiblePosition() == list.getCount() - 1, 2000));
        ((AbsListView.OnScrollListener) field(AbsListView.class, "mOnScrollListener", list))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static final String PORT = System.getProperty("http.proxyPort");

    /** Runs the step with the backend taking the app's request and not answering; close() fails it. */
    static Closeable stalled(Runnable step) throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.setSoTimeout(10000);
        System.setProperty("http.proxyPort", "" + socket.getLocalPort());
        try {
            step.run();
            Socket request = socket.accept();
            return () -> {
                socket.close();
                request.close();
            };
        } finally {
            System.setProperty("http.proxyPort", PORT);
        }
    }

    /** Runs the step with the backend out of reach and closes the connection error it shows. */
    static void offline(AppDriver app, Runnable step) {
        System.setProperty("http.proxyPort", "9"); // nothing listens there
        try {
            step.run();
            assertTrue(app.until(() -> app.dialog() != null, 10000));
        } finally {
            System.setProperty("http.proxyPort", PORT);
        }
        app.back();
    }

    private ListView list() {
        return (ListView) app.current().findViewById(R.id.posts_view_list_lv);
    }

    /** Waits until the page being loaded at the list's end has come (its footer is gone). */
    private void pageLoaded() {
        View footer = app.current().findViewById(R.id.posts_view__progres_footer_fl);
        assertTrue(app.until(() -> footer.getVisibility() == View.GONE, 10000));
    }

    @Test
    public void aCategoryListsTwoPostsARowLoadsTheNextPageAtTheEndAndOpensAPost() {
        DrawerTest.startTabs(app);
        app.openDrawer();
        app.tap("Fútbol");
        assertTrue(app.until(() -> list() != null && list().getCount() > 0, 10000));
        ListView list = list();
        assertEquals(5, list.getCount()); // page 1: 10 of the 15 posts
        View row = list.getChildAt(0);
        assertEquals("El Atlético Ribera remonta y asalta el liderato",
                ((android.widget.TextView) row.findViewById(R.id.posts_row_right_title_tv)).getText().toString());
        assertEquals("El Deportivo Sierra ficha a un central de 19 años",
                ((android.widget.TextView) row.findViewById(R.id.posts_row_left_title_tv)).getText().toString());

        scrollToEnd(app, list);
        pageLoaded();
        assertEquals(8, list.getCount()); // page 2 appended: 15 posts, the last alone in its row
        list.setSelection(7);
        String last = "Las claves tácticas de la jornada";
        assertTrue(app.until(() -> app.find(last) != null, 2000));
        View left = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.posts_row_left_container_ll);
        assertFalse(left.isShown());
        app.tap(last);
        assertEquals(230, app.current().getIntent().getIntExtra("post id", -1));
        app.back();
        list.setSelection(5);
        String first = "Real Costa y Unión Valle empatan en un partido loco"; // page 2's first, post 11
        assertTrue(app.until(() -> app.find(first) != null, 2000));
        app.tap(first);
        assertTrue(app.current() instanceof PostViewActivity);
        assertEquals(221, app.current().getIntent().getIntExtra("post id", -1));
        assertTrue(app.until(() -> app.texts().containsAll(java.util.Arrays.asList("Fútbol", first)), 10000));
    }

    /**
     * A refresh and a page that fail show the error and stop their spinners. Past the last page
     * nothing is added; a refresh brings page 1 back alone and paging starts again.
     */
    private void pageToTheEndThenRefresh() {
        ListView list = list();
        offline(app, () -> pull(list));
        offline(app, () -> scrollToEnd(app, list));
        assertEquals(View.GONE, app.current().findViewById(R.id.posts_view__progres_footer_fl).getVisibility());
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
        assertEquals(5, list.getCount());
        scrollToEnd(app, list);
        pageLoaded();
        assertEquals(8, list.getCount());
        scrollToEnd(app, list); // page 3: none
        pageLoaded();
        assertEquals(8, list.getCount());
        assertNull(app.dialog());

        pull(list);
        assertTrue(app.until(() -> list.getCount() != 8, 10000));
        assertEquals(5, list.getCount());
        scrollToEnd(app, list);
        pageLoaded();
        assertEquals(8, list.getCount());
    }

    @Test
    public void inTheHomeTabPagingEndsAtTheLastPageAndRefreshStartsAgain() {
        DrawerTest.startTabs(app);
        app.openDrawer();
        app.tap("Fútbol");
        assertTrue(app.until(() -> list() != null && list().getCount() > 0, 10000));
        pageToTheEndThenRefresh();
    }

    @Test
    public void aRefreshFailingAfterTheListWasLeftShowsNothing() throws IOException {
        DrawerTest.startTabs(app);
        app.openDrawer();
        app.tap("Fútbol");
        assertTrue(app.until(() -> list() != null && list().getCount() > 0, 10000));
        Closeable refresh = stalled(() -> pull(list()));
        app.openDrawer();
        app.tap("Autores");
        refresh.close();
        assertTrue(app.until(() -> DrawerTest.shows(app, "Nuestros autores"), 10000));
        assertNull(app.dialog());
    }

    @Test
    public void aSectionLinkOpensPostsActivityThatPagesAndRefreshesTheSameWay() {
        // as a link to a section in a post's text opens it
        app.start(PostsActivity.class, new Intent().putExtra("url", "http://www.sports-news.example/articulos/futbol/?json=1"));
        assertTrue(app.until(() -> list().getCount() > 0, 10000));
        assertTrue(app.find("Fútbol") != null);
        pageToTheEndThenRefresh();

        app.current().recreate(); // rotated: the two pages shown stay, and paging goes on after them
        app.idle();
        assertEquals(8, list().getCount());
        scrollToEnd(app, list());
        pageLoaded();
        assertEquals(8, list().getCount());
    }
}
