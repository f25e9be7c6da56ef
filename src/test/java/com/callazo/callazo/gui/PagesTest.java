package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The authors page, in the home tab and as AuthorActivity: a link to an author lists the author's posts. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private final AppDriver app = new AppDriver();

    /** Follows the page's link to the author as a tap on it does, and checks the list it opens. */
    private void authorLinkListsThePosts(String author, int posts, String newest) {
        WebView web = (WebView) app.current().findViewById(R.id.authors_fragment_content_wv);
        assertTrue(app.until(() -> web.isShown() && AppDriver.webText(web).contains("Nuestros autores"), 10000));
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + author + "<").matcher(AppDriver.webText(web));
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        app.idle();

        assertTrue(app.current() instanceof PostsActivity);
        ListView list = (ListView) app.current().findViewById(R.id.posts_view_list_lv);
        assertTrue(app.until(() -> list.getCount() > 0, 10000));
        assertEquals(posts / 2, list.getCount());
        assertTrue(app.find(author) != null); // the list's title
        assertTrue(app.find(newest) != null);
    }

    @Test
    public void theAuthorsEntryShowsThePageAndALinkListsThatAuthorsPosts() {
        DrawerTest.startTabs(app);
        app.openDrawer();
        app.tap("Autores");
        authorLinkListsThePosts("Lucía Ferrer", 8, "El Atlético Ribera remonta y asalta el liderato");
    }

    @Test
    public void authorActivityShowsThePageAndALinkListsThatAuthorsPosts() {
        // nothing in the app opens it; its extras are those of the app's other screens
        app.start(AuthorActivity.class, new Intent().putExtra("isPremium", false));
        authorLinkListsThePosts("Javier Ortega", 8, "El Deportivo Sierra ficha a un central de 19 años");
        app.back();

        // a link with its own query keeps it; a link off the site opens the browser
        WebView web = (WebView) app.current().findViewById(R.id.authors_fragment_content_wv);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.sports-news.example/author/marta-soler/?orden=fecha");
        assertEquals("http://www.sports-news.example/author/marta-soler/?orden=fecha&json=1",
                shadowOf(app.current()).getNextStartedActivity().getStringExtra("url"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/firmas/");
        Intent view = shadowOf(app.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/firmas/", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void aRotationWhileWhatMIIsLoadingShowsThePageOnce() throws IOException {
        DrawerTest.startTabs(app);
        app.openDrawer();
        Closeable request = PostListTest.stalled(() -> app.tap("Qué es MI"));
        app.current().recreate();
        app.idle();
        request.close(); // the old screen's request fails
        assertTrue(app.until(() -> DrawerTest.shows(app, "MI es la comunidad de lectores"), 10000));
        assertEquals(null, app.dialog());
    }

    @Test
    public void leavingThePodcastPageBeforeItsRequestFailsShowsNoError() throws IOException {
        DrawerTest.startTabs(app);
        app.openDrawer();
        Closeable request = PostListTest.stalled(() -> app.tap("Podcast"));
        app.openDrawer();
        app.tap("Trending");
        request.close(); // the left page's request fails
        app.settle(2000);
        assertNull(app.dialog());
    }
}
