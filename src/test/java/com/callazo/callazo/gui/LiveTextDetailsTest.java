/*
 * Reads events and comments directly from the news server's comment endpoint and opens
 * LiveTextDetailsActivity with an Event that Gson builds from that JSON. The page is then compared
 * with the server's answer: header texts, comment order, the periodic reload, media rows, an event
 * that ends while shown, and an unknown id. open starts a plain Activity as host so that leave can
 * press back until that host is current again. Leaving pauses the details page, which stops its
 * reload timer.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.custom.ClickableURLSpan;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.model.LiveTextComment;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live-text event's page: header, comments newest first, reloads while live, media rows. */
@RunWith(RobolectricTestRunner.class)
public class LiveTextDetailsTest {

    private final AppDriver app = new AppDriver();

    /**
     * Reads the whole body as UTF-8 and parses it; callers use its "event" object and "comments"
     * array.
     */
    private static JSONObject server(String id) throws Exception {
        try (InputStream in = new URL("http://www.sports-news.example/api/livetext/comment.php?id=" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Opens the page as a tap in the calendar's day list does (LiveTextTest). */
    private void open(JSONObject event) {
        // A plain Activity hosts the start, and leave presses back until that class is current
        // again.
        Activity host = app.start(Activity.class, new Intent());
        host.startActivity(new Intent(host, LiveTextDetailsActivity.class)
                .putExtra("livetextEvent", new Gson().fromJson(event.toString(), Event.class)));
        // Waits either for an error dialog or for the list's adapter, so the unknown-event test
        // also returns from open.
        assertTrue(app.until(() -> app.dialog() != null
                || app.current() instanceof LiveTextDetailsActivity && list().getAdapter() != null, 10000));
    }

    /** Leaving (its pause) stops the page's reload timer, which would run on into other tests. */
    @After
    public void leave() {
        while (app.current().getClass() != Activity.class) app.back();
    }

    private ListView list() {
        return (ListView) app.current().findViewById(R.id.livetext_details_activity_list_lv);
    }

    private LiveTextComment comment(int i) {
        // Position 0 of the list is the header, so comment i is at position i + 1.
        return (LiveTextComment) list().getItemAtPosition(i + 1); // after the header
    }

    private View row(int i) {
        ListView list = list();
        // setSelection brings the position into the laid-out children; the child index is relative
        // to the first visible one, e.g. first visible 3 and i 4 give child 2.
        list.setSelection(i + 1);
        assertTrue(app.until(() -> list.getFirstVisiblePosition() <= i + 1 && i + 1 <= list.getLastVisiblePosition(), 3000));
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    @Test
    public void aLiveEventShowsItsCommentsNewestFirstReloadsEveryTenSecondsAndOpensItsImages() throws Exception {
        JSONObject answer = server("5"), event = answer.getJSONObject("event");
        // The test needs event 5 to be live, and the message says what to do when it is not.
        assertEquals("the news server's live window has passed: restart it", "live", event.getString("status"));
        open(event);
        // Reorders the year-month-day date and keeps the first five characters of the time, giving
        // the header's "day-month-year hh:mm" form.
        String start = event.getString("start_date").replaceAll("(\\d+)-(\\d+)-(\\d+) (.{5}).*", "$3-$2-$1 $4");
        assertTrue(app.texts().containsAll(List.of("LIVE", event.getString("title"), "Iniciado el " + start,
                "Conducido por " + event.getString("author"))));
        JSONArray comments = answer.getJSONArray("comments");
        List<JSONObject> newest = new ArrayList<>();
        // The list's count is every comment plus the header.
        assertEquals(comments.length() + 1, list().getCount());
        for (int i = 0; i < comments.length(); i++) {
            // The server lists the oldest comment first, so newest is the comments array reversed.
            newest.add(comments.getJSONObject(comments.length() - 1 - i));
            assertEquals(newest.get(i).getString("message"), comment(i).getMessage());
        }
        // Characters 11 to 16 of "YYYY-MM-DD hh:mm..." are the hh:mm shown on the row.
        assertEquals(newest.get(0).getString("last_edit").substring(11, 16),
                ((TextView) row(0).findViewById(R.id.live_text_details_comment_row_time_tv)).getText().toString());

        app.settle(2000); // past the first reload, at once
        LiveTextComment before = comment(0);
        // A reload replaces the items, so comment 0 is compared by identity with the one seen
        // before.
        assertTrue(app.until(() -> comment(0) != before, 15000));

        // the video plays in a web view, links are routed, the image opens full size
        for (int i = 0, checked = 0; ; i++) {
            JSONObject c = newest.get(i);
            String type = c.optString("media_type");
            if (type.equals("youtube")) {
                WebView web = row(i).findViewById(R.id.live_text_details_comment_row_comment_webview_wv);
                assertEquals(View.VISIBLE, web.getVisibility());
                assertTrue(AppDriver.webText(web).contains("<iframe src=\"" + c.getString("media") + "\""));
                checked++;
            } else if (c.getString("message").contains("http://")) {
                Spanned text = (Spanned) ((TextView) row(i).findViewById(R.id.live_text_details_comment_row_comment_tv)).getText();
                assertEquals(1, text.getSpans(0, text.length(), ClickableURLSpan.class).length);
                checked++;
            } else if (type.equals("image")) {
                // The image row is reached only after at least two video or link rows have been
                // checked, counting newest first.
                assertTrue(checked >= 2);
                app.tap(row(i).findViewById(R.id.live_text_details_comment_row_comment_image_iv));
                assertTrue(app.until(() -> app.current() instanceof ImageViewActivity, 3000));
                // The full-size screen receives the comment's media URL as "imageUrl".
                assertEquals(c.getString("media"), app.current().getIntent().getStringExtra("imageUrl"));
                return;
            }
        }
    }

    @Test
    public void anEventThatEndsWhileShownStopsReloading() throws Exception {
        open(server("3").getJSONObject("event").put("status", "live")); // listed live; the backend has ended it since
        assertTrue(app.texts().contains("LIVE"));
        // The first reload gets the ended status from the backend and the header changes to
        // FINALIZADO.
        assertTrue(app.until(() -> app.texts().contains("FINALIZADO"), 15000));
        LiveTextComment before = comment(0);
        // 11000 is longer than the ten-second reload period, so an unchanged comment 0 shows that
        // reloading has stopped.
        app.settle(11000);
        assertSame(before, comment(0));
    }

    @Test
    public void anEventTheBackendDoesNotKnowShowsTheConnectionError() throws Exception {
        // Id 999 is not known to the backend, so loading it ends in the connection error text.
        open(new JSONObject("{\"id\":\"999\",\"title\":\"Borrado\",\"status\":\"done\"}"));
        assertTrue(app.texts().contains(app.current().getString(R.string.conection_error)));
    }
}
