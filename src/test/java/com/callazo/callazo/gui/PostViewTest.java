/*
 * Tests the post screen. It opens from a trending tap on the start screen or by post id, then
 * exercises its menu (text size, share, comments), the author link, links in the WebView content
 * via its WebViewClient, and the load-error dialog. The last test routes ClickableURLSpan links
 * from a plain activity. Intents the code starts are read from Robolectric's activity shadow
 * rather than followed, except where a new screen is expected.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.custom.ClickableURLSpan;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The post view: opened from trending or by a link; its menu, its author and the links in it. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest {

    private final AppDriver app = new AppDriver();

    /**
     * Used as a wait condition: true only when the current activity is of that class and the text
     * is on screen.
     */
    private boolean on(Class<?> screen, String text) {
        return screen.isInstance(app.current()) && app.find(text) != null;
    }

    /**
     * Looked up in the current activity each time, so after recreation it returns the new WebView.
     */
    private WebView content() {
        return app.current().findViewById(R.id.post_view_activity_content_wv);
    }

    @Test
    public void trendingTapShowsThePostAndItsMenuTextSizeCommentsShareAndAuthorWork() {
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        String title = "Real Costa se mete en cuartos de la Copa de Campeones";
        // The trending post is on the start screen, and tapping it opens the post once its author
        // name shows.
        assertTrue(app.until(() -> app.find(title) != null, 15000));
        app.tap(title);
        assertTrue(app.until(() -> on(PostViewActivity.class, "Lucía Ferrer"), 15000));
        assertTrue(app.texts().containsAll(Arrays.asList("TRENDING", title,
                new LocalDate(2025, 3, 12).toString("dd 'de' MMMM 'de' yyyy"))));
        WebView web = content();
        assertTrue(AppDriver.webText(web).contains("Un penalti en el descuento bastó"));

        // A+ and A- move the content's default font size by 3
        int size = web.getSettings().getDefaultFontSize();
        app.menu(R.id.post_view_activity_menu_plus_text);
        app.menu(R.id.post_view_activity_menu_plus_text);
        // Worked through: from size s, two A+ give s + 6 and one A- gives s + 3, a step of 3.
        assertEquals(size + 6, web.getSettings().getDefaultFontSize());
        app.menu(R.id.post_view_activity_menu_minus_text);
        assertEquals(size + 3, web.getSettings().getDefaultFontSize());

        app.menu(R.id.post_view_activity_menu_share);
        // peek leaves the intent queued. The share is a chooser wrapping an ACTION_SEND whose text
        // is the title, a space and the post's short link.
        Intent chooser = shadowOf(app.current()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(title + " www.news-site.example/?p=203", send.getStringExtra(Intent.EXTRA_TEXT));

        app.menu(R.id.post_view_activity_menu_comments);
        assertTrue(app.current() instanceof CommentsPostActivity);
        assertTrue(app.texts().containsAll(Arrays.asList("2 comentarios", "Lucho", "Carmen V.", "Llevaba años esperando esto.")));
        app.current().recreate(); // rotated
        app.idle();
        // The comment count, authors and text must still be there after the comments screen is
        // recreated.
        assertTrue(app.texts().containsAll(Arrays.asList("2 comentarios", "Lucho", "Carmen V.", "Llevaba años esperando esto.")));
        app.back();

        app.tap("Lucía Ferrer");
        // Tapping the author's name opens that author's post list.
        assertTrue(app.until(() -> on(PostsActivity.class, "Apuntes de radio: la tertulia del lunes"), 15000));
    }

    private static String link(String html, String part) {
        // Pattern.quote makes the part match literally. The group is the whole href value
        // containing it, and the first match in the HTML wins.
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(html);
        assertTrue(part, m.find());
        return m.group(1);
    }

    @Test
    public void contentLinksGoToTheirListAnotherPostOrTheBrowser() {
        app.start(PostViewActivity.class, new Intent().putExtra("post id", 201));
        assertTrue(app.until(() -> on(PostViewActivity.class, "Lucía Ferrer"), 15000));
        Activity post = app.current();
        WebView web = content();
        String html = AppDriver.webText(web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a swipe keeps the x where the finger went down, so the text does not slide sideways
        MotionEvent move = MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 160, 90, 0);
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 40, 0));
        web.dispatchTouchEvent(move);
        // The move was dispatched at x 160, but the WebView rewrote that same event object to the
        // down x of 100.
        assertEquals(100, move.getX(), 0);

        // Cleared first so the null check below refers only to the image link.
        shadowOf(post).clearNextStartedActivities();
        // The client reports the image link as handled, yet starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, link(html, ".png")));
        assertNull(shadowOf(post).getNextStartedActivity()); // images open nothing

        // Tag and section links open PostsActivity lists, recognised by a post title they contain.
        client.shouldOverrideUrlLoading(web, link(html, "/etiqueta/atletico-ribera/"));
        assertTrue(app.until(() -> on(PostsActivity.class, "Entrevista con Iker Salas, la joya del Ribera"), 15000));
        app.back();
        client.shouldOverrideUrlLoading(web, link(html, "/articulos/liga/"));
        assertTrue(app.until(() -> on(PostsActivity.class, "El Deportivo Sierra ficha a un central de 19 años"), 15000));
        app.back();

        // a site page opens that post by its URL
        client.shouldOverrideUrlLoading(web, link(html, "/el-sierra-ficha-a-un-central-de-19-anos/"));
        assertTrue(app.until(() -> on(PostViewActivity.class, "Javier Ortega"), 15000));
        assertTrue(app.texts().containsAll(Arrays.asList("Liga", "El Deportivo Sierra ficha a un central de 19 años")));
        assertTrue(AppDriver.webText(content()).contains("El club pagará tres millones"));
        app.back();

        // Back from the followed post must return to this same activity instance, not a new one.
        assertTrue(app.current() == post);
        client.shouldOverrideUrlLoading(web, "www.example.org/estadisticas/201");
        Intent view = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/estadisticas/201", view.getDataString());

        // Recreation reloads the post given by the original id 201, not the one followed from the
        // site page.
        post.recreate(); // rotated after following the site page: still this post
        app.idle();
        assertTrue(app.until(() -> AppDriver.webText(content()) != null, 15000));
        assertTrue(AppDriver.webText(content()).contains("Dos goles en los últimos diez minutos"));
    }

    @Test
    public void aPostThatCannotBeLoadedShowsTheConnectionError() {
        // Id 999 cannot be loaded, so the screen shows the conection_error string in a dialog.
        app.start(PostViewActivity.class, new Intent().putExtra("post id", 999));
        assertTrue(app.until(() -> app.dialog() != null, 15000));
        assertTrue(app.texts().contains(app.current().getString(R.string.conection_error)));
    }

    private static Intent click(Activity activity, String url) {
        // The span is given the activity as its context, and onClick gets a null view.
        // getNextStartedActivity consumes the intent and returns null when nothing was started.
        new ClickableURLSpan(url, activity).onClick(null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void liveTextLinkSpansRouteTagsArticlesImagesAndOtherLinks() {
        // A bare activity is enough to host the spans and record what they start.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Intent tag = click(activity, "http://www.news-site.example/etiqueta/fichajes/");
        assertEquals(PostsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("http://www.news-site.example/etiqueta/fichajes/?json=1", tag.getStringExtra("url"));
        Intent article = click(activity, "www.news-site.example/articulos/liga/");
        assertEquals(PostsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://www.news-site.example/articulos/liga/?json=1", article.getStringExtra("url"));

        // Image links start nothing, with or without a scheme.
        assertNull(click(activity, "https://www.example.org/foto.jpg"));
        assertNull(click(activity, "www.example.org/foto.png"));

        Intent other = click(activity, "www.example.org/estadisticas/201");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://www.example.org/estadisticas/201", other.getDataString());
    }
}
