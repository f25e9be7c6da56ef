/*
 * Compares what WSController and JsonParser return with the backend's raw JSON, which the get
 * helper fetches through RestClient. It covers a month's podcasts, an event's live-text comments
 * and a site page. Other cases cover an unknown event and a missing page, and show that JsonParser
 * tells category answers from author answers by their top-level keys. Each check joins the
 * compared fields into one string on each side, so one assertEquals shows any field that differs.
 */
package com.callazo.callazo.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callazo.callazo.http.RequestMethod;
import com.callazo.callazo.http.RestClient;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.LiveTextComment;
import com.callazo.callazo.model.Podcast;
import com.callazo.callazo.model.Post;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web layer's podcast, live-text comments and page calls give what the backend holds. */
@RunWith(RobolectricTestRunner.class)
public class WSControllerTest {

    private static RestClient get(String path) throws IOException {
        // Builds the absolute address from the path, runs a GET and returns the client so callers
        // can read both the body and the status code.
        RestClient client = new RestClient("http://www.sports-news.example" + path);
        client.execute(RequestMethod.GET);
        return client;
    }

    @Test
    public void aMonthsPodcastsAreThoseFromAWeekBeforeItToAWeekAfterIt() throws Exception {
        // The full list, from which the expected window is cut below.
        JSONArray all = new JSONObject(get("/api/podcasts/list.php").getResponse()).getJSONArray("podcasts");
        for (int month = -1; month <= 1; month++) {
            // Month offsets -1, 0 and 1 from the current one, each taken from the first of that
            // month.
            LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(month);
            // The window runs from 7 days before the first to 7 days after the next month's first,
            // with an exclusive end, in epoch seconds in the system zone.
            long from = first.minusWeeks(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            long to = first.plusMonths(1).plusWeeks(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            String expected = "", got = "";
            int out = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                long at = p.getLong("created_at");
                // Expected keeps the backend's order; podcasts outside the window are only
                // counted.
                if (at >= from && at < to) expected += p.get("id") + p.getString("caption") + at + p.getString("media_url") + "\n";
                else out++;
            }
            // getPodcast must return the same podcasts in the same order with the same fields.
            for (Podcast p : WSController.getPodcast(month, null)) got += p.getId() + p.getCaption() + p.getCreated_at() + p.getMedia_url() + "\n";
            assertEquals("month " + month, expected, got);
            // For the current month, the seed must put podcasts both outside and inside the
            // window, and each podcast adds a "\n" to got.
            assertTrue(month != 0 || out > 0 && got.contains("\n")); // podcasts in and out
        }
    }

    @Test
    public void anEventsCommentsAndASitePageAreWhatTheBackendHolds() throws Exception {
        JSONArray comments = new JSONObject(get("/api/livetext/comment.php?id=1").getResponse()).getJSONArray("comments");
        List<LiveTextComment> got = WSController.getLivetextEvents("1", null);
        assertEquals(comments.length(), got.size());
        for (int i = 0; i < got.size(); i++) {
            JSONObject c = comments.getJSONObject(i);
            LiveTextComment g = got.get(i);
            // Message, last edit, media and media type are compared in backend order.
            assertEquals(c.get("message") + c.getString("last_edit") + c.get("media") + c.get("media_type"),
                    g.getMessage() + g.getLast_edit() + g.getMedia() + g.getMedia_type());
        }

        String answer = get("/mi/?json=1").getResponse();
        JSONObject expected = new JSONObject(answer).getJSONObject("page");
        // JsonParser reads the page from the same raw answer that the expected values come from.
        Post page = JsonParser.getPage(answer, null).getPage();
        assertEquals(expected.getString("title") + expected.getString("content") + expected.getJSONObject("author").get("name"),
                page.getTitle() + page.getContent() + page.getAuthor().getName());
    }

    @Test
    public void anUnknownEventGivesNoCommentsAndAMissingPageNoPage() throws Exception {
        // a 404 passes the status check: the error answer holds no comments, and no page
        assertTrue(WSController.getLivetextEvents("999", null).isEmpty());
        RestClient missing = get("/no-such-page/?json=1");
        // The missing page answers 404.
        assertEquals(404, missing.getResponseCode());
        assertNull(JsonParser.getPage(missing.getResponse(), null).getPage());
    }

    @Test
    public void answersAreReadByTheirKeysNotByWordsInsideThem() throws Exception {
        // list items carry their own author and categories, as the site's posts do
        String item = "{\"id\":201,\"title\":\"T\",\"author\":{\"id\":1,\"name\":\"Lucía Ferrer\"},\"categories\":[{\"id\":2,\"title\":\"Liga\"}]}";
        CategoryPosts byCategory = JsonParser.getCategoryPosts("{\"category\":{\"id\":2},\"posts\":[" + item + "]}", null);
        assertEquals(201, byCategory.getPosts().get(0).getId());
        // An answer with a category key carries no author, even though its item has one.
        assertNull(byCategory.getAuthor());
        CategoryPosts byAuthor = JsonParser.getCategoryPosts("{\"author\":{\"id\":4,\"name\":\"Diego Navarro\"},\"posts\":[" + item + "]}", null);
        assertEquals("Diego Navarro", byAuthor.getAuthor().getName());
        // An answer with an author key carries no categories, even though its item has some.
        assertNull(byAuthor.getCategories());

        // a page that speaks of a post; an answer with neither
        assertEquals("Qué es MI", JsonParser.getPost("{\"page\":{\"title\":\"Qué es MI\",\"content\":\"<img class='wp-post-image'>\"}}", null).getTitle());
        try {
            JsonParser.getPost(get("/no-such-post/?json=1").getResponse(), null);
            // Reached only if getPost read something, which fails the test.
            throw new AssertionError("no post read");
        } catch (JSONException e) {
            // the callers show the connection error
        }
    }
}
