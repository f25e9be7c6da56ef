/*
 * Drives the app through Robolectric with an AppDriver to check two things. A free user sees a
 * banner on a live-text event, a podcast and a post, plus one interstitial, until a purchase
 * result sent to the post screen turns premium on for every screen. Section, tab, article and
 * share actions log analytics events in a fixed order. The tests share MarcadorInt's singleton
 * premium flag and Robolectric's DataSource, which are reset after each test. The public static
 * helpers take the driver as an argument instead of using this class's field.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.PlayerHost;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.model.ParsePodcast;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;

import hirondelle.date4j.DateTime;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Ads for free users (banners, the interstitial), none once premium, and the analytics events. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {

    /**
     * Title of a post on the home tab: startApp waits for it, and the first test opens it to reach
     * PostViewActivity.
     */
    private static final String HEADER_POST = "El Atlético Ribera remonta y asalta el liderato";
    private final AppDriver app = new AppDriver();

    @After
    public void reset() {
        // MarcadorInt is a singleton that outlives the test, and the first test makes it premium,
        // so clearing it here makes the next test start as a free user.
        MarcadorInt.getInstance().setPremium(false);
        DataSource.reset();
    }

    private void startApp() {
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Both conditions must hold at once: the tabs are current and the home list has loaded the
        // header post.
        assertTrue(app.until(() -> app.current() instanceof TabsActivity && app.find(HEADER_POST) != null, 15000));
    }

    /** Taps the view showing the text and waits for the screen it opens. */
    public static void open(AppDriver app, String text, Class<? extends Activity> screen) {
        // The failure message is the list of shown texts, so a missing label shows what was on
        // screen instead.
        assertTrue(app.texts().toString(), app.until(() -> app.find(text) != null, 15000));
        app.tap(text);
        assertTrue(app.until(() -> screen.isInstance(app.current()), 15000));
    }

    /** Taps a tab of the strip and waits for the pager to slide there. */
    public static void showTab(AppDriver app, String tab) {
        app.tap(tab);
        ViewPager pager = (ViewPager) app.current().findViewById(R.id.tabs_activity_pager);
        // The pager has settled when its scroll offset equals page index times page width, e.g.
        // page 2 of width 480 gives scrollX 960.
        assertTrue(app.until(() -> pager.getScrollX() == pager.getCurrentItem() * pager.getWidth(), 5000));
    }

    /** Opens today's events on the live-text calendar and the one with this title. */
    private void openTodaysEvent(String title, String author) {
        showTab(app, "Texto en directo");
        // Formats today in the default zone as YYYY-MM-DD, the same format the loop below applies
        // to each cell's DateTime.
        String today = DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD");
        // The day cells sit in the third child of the first child of the calendar frame.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) app.current().findViewById(R.id.live_text_fragment_calendar_fl))
                .getChildAt(0)).getChildAt(2);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i is adapter position firstVisible + i, so the offset is added before asking
            // the adapter for the cell's date.
            if (((DateTime) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).format("YYYY-MM-DD").equals(today)) {
                app.tap(grid.getChildAt(i));
            }
        }
        open(app, title, LiveTextDetailsActivity.class);
        assertTrue(app.until(() -> app.find("Conducido por " + author) != null, 15000));
    }

    /** Goes back to the tabs: past a loading dialog, the screen, the list it was opened from. */
    public static void backToTabs(AppDriver app) {
        // At most four back presses, stopping as soon as the tabs are current, e.g. player then
        // podcast list then tabs takes two.
        for (int i = 0; i < 4 && !(app.current() instanceof TabsActivity); i++) {
            app.back();
        }
    }

    private boolean banner() {
        // Returns false rather than failing when no "Anuncio" text shows within 2000, so callers
        // assert either way.
        return app.until(() -> app.find("Anuncio") != null, 2000);
    }

    @Test
    public void freeUserSeesBannersAndAnInterstitialUntilAPurchaseResultMakesThemPremium() throws Exception {
        new PlayerHost(); // the system's binding of the player's service
        startApp();
        openTodaysEvent("Unión Valle - Real Costa", "Lucía Ferrer");
        assertTrue(banner());
        app.back();

        showTab(app, "Podcasts");
        open(app, "Podcasts anteriores", PreviousPodcastsActivity.class);
        // The podcast list lands in the singleton, so the loop below can only run once it is
        // non-null.
        assertTrue(app.until(() -> MarcadorInt.getInstance().getPodcasts() != null, 15000));
        ParsePodcast free = null;
        for (ParsePodcast p : MarcadorInt.getInstance().getPodcasts()) {
            // Keeps the first podcast that is not premium: once free is set, the ternary always
            // returns it unchanged.
            free = free == null && !p.getIsPremium() ? p : free;
        }
        open(app, free.getTitle(), NewPlayPodcastActivity.class);
        assertTrue(banner());
        backToTabs(app);

        showTab(app, "Inicio");
        // The count before opening the post, so the check after it sees exactly one interstitial
        // shown.
        int shown = InterstitialAd.getShownCount();
        open(app, HEADER_POST, PostViewActivity.class);
        assertTrue(banner());
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        // the store's purchase result makes the screen premium, and then every screen
        assertTrue(app.menuTitles().contains("Premium"));
        ((PostViewActivity) app.current()).onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"suscripcion_premium\"}"));
        // Lets the work posted by the purchase result run before the premium flag and the menu are
        // checked.
        app.idle();
        assertTrue(MarcadorInt.getInstance().isPremium());
        assertFalse(app.menuTitles().contains("Premium"));
        app.back();

        open(app, HEADER_POST, PostViewActivity.class);
        assertTrue(app.until(() -> app.find("Lucía Ferrer") != null, 15000));
        assertNull(app.current().findViewById(R.id.post_view_activity_banner_ll));
        // Still shown + 1: reopening the post as premium shows no further interstitial.
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        app.back();
        openTodaysEvent("Tertulia en directo: mercado de fichajes", "Javier Ortega"); // a #premium event
        // A premium user gets no banner container, even on a premium event.
        assertNull(app.current().findViewById(R.id.livetext_details_activity_banner_ll));
        assertFalse(app.menuTitles().contains("Premium"));
        app.back(); // stops the live event's reload, which would run on into the next test
    }

    @Test
    public void sectionsPodcastTabAndArticlesReachTheAnalytics() {
        // FlurryAgent's logged events keep earlier tests' entries, so from marks where this test's
        // events begin.
        int from = FlurryAgent.getLoggedEvents().size();
        startApp();
        app.openDrawer();
        app.tap("Autores");
        // The wait's result is not asserted; the list comparison at the end checks every event.
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from, 2000);
        app.openDrawer();
        app.tap("Fútbol");
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from + 1, 2000);
        showTab(app, "Podcasts");
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from + 2, 2000);
        showTab(app, "Texto en directo");
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from + 3, 2000);
        showTab(app, "Inicio");
        app.openDrawer();
        app.tap("Trending");
        open(app, HEADER_POST, PostViewActivity.class);
        // Trending logs one event and opening the article another, so the count jumps from from +
        // 4 to from + 6.
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from + 5, 15000);
        app.menu(R.id.post_view_activity_menu_share);
        app.until(() -> FlurryAgent.getLoggedEvents().size() > from + 6, 2000);

        List<String> events = FlurryAgent.getLoggedEvents();
        // Showing Inicio logs nothing, so seven actions yield the seven events in this order.
        assertEquals(Arrays.asList("Categoría seleccionada", "Categoría seleccionada", "Podcast visitado", "Live Text visitado",
                "Categoría seleccionada", "Artículo leido", "Articulo compartido"), events.subList(from, events.size()));
        List<java.util.Map<String, String>> params = FlurryAgent.getLoggedEventParameters();
        // Parameters share the events' indexes; the key is "Título: " with its colon and space.
        assertEquals("Autores", params.get(from).get("Título: "));
        assertEquals("Fútbol", params.get(from + 1).get("Título: "));
        assertEquals(HEADER_POST, params.get(from + 5).get("Título: "));
    }
}
