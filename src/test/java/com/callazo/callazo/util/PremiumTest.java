/*
 * Checks the premium state driven by IabHelper.ownedSkus, the set of owned product ids. With that
 * set empty, the user stays free while the subscribe dialog offers both plans on the tabs, post
 * and posts screens. An id added before start, or before a purchase, makes MarcadorInt premium and
 * changes the subscribe item. The @After clears the set and the premium flag after every test.
 */
package com.callazo.callazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.AdsAndAnalyticsTest;
import com.callazo.callazo.gui.PostViewActivity;
import com.callazo.callazo.gui.PostsActivity;
import com.callazo.callazo.gui.SavedPodcastsActivity;
import com.callazo.callazo.gui.SplashActivity;
import com.callazo.callazo.gui.TabsActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Premium: the store's purchases at start, the subscription dialog and the premium state every screen reads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The dialog's offer texts, matched exactly and tapped by these strings.
     */
    private static final String YEAR = "1 año - 29,99 €", MONTH = "1 mes - 2,99 €";
    private static final String HEADER_POST = "El Atlético Ribera remonta y asalta el liderato";
    private final AppDriver app = new AppDriver();

    @After
    public void reset() {
        IabHelper.ownedSkus.clear();
        MarcadorInt.getInstance().setPremium(false);
    }

    private boolean premium() {
        // The check that the screen's application context is the MarcadorInt instance makes the
        // flag read here the one every screen reads.
        assertSame(MarcadorInt.getInstance(), app.current().getApplicationContext());
        return MarcadorInt.getInstance().isPremium();
    }

    private void startApp() {
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.until(() -> app.current() instanceof TabsActivity && app.find(HEADER_POST) != null, 15000));
    }

    /** Picks the subscribe item and checks the dialog lists both offers with their prices. */
    private void subscribe() {
        app.menu(R.id.tabs_activity_menu_subscribe);
        assertTrue(app.until(() -> app.find(MONTH) != null, 5000));
        assertTrue(app.texts().containsAll(Arrays.asList("Hazte Premium", YEAR, MONTH)));
    }

    private int icon() {
        // The subscribe item must be visible; its icon's source drawable shows which role the item
        // has on the current tab.
        MenuItem item = app.menu().findItem(R.id.tabs_activity_menu_subscribe);
        assertTrue(item.isVisible());
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void freeUserIsOfferedBothPlansOnEveryScreenAndStaysFreeUnpaid() {
        startApp();
        app.settle(500);
        assertFalse(premium());
        subscribe();
        // With no owned id, picking the yearly plan leaves the user free.
        app.tap(YEAR);
        app.settle(500);
        assertFalse(premium());
        // The only titled menu entry is the Premium item.
        assertEquals(Arrays.asList("Premium"), app.menuTitles());

        AdsAndAnalyticsTest.open(app, HEADER_POST, PostViewActivity.class);
        assertTrue(app.until(() -> app.find("Lucía Ferrer") != null, 15000));
        subscribe();
        app.tap(MONTH);
        app.settle(500);
        assertFalse(premium());

        app.tap("Lucía Ferrer");
        assertTrue(app.until(() -> app.current() instanceof PostsActivity, 5000));
        subscribe();
        app.back();
        // a purchase the store completes makes the user premium and hides the item
        IabHelper.ownedSkus.add("month_premium_suscripcion");
        subscribe();
        app.tap(MONTH);
        // The owned id makes the monthly purchase complete, and premium is polled until it turns
        // on.
        assertTrue(app.until(this::premium, 5000));
        assertFalse(app.menuTitles().contains("Premium"));
    }

    @Test
    public void monthlyPurchaseOwnedAtStartMakesTheUserPremiumAndTheItemOpensSavedPodcasts() {
        IabHelper.ownedSkus.add("month_premium_suscripcion");
        startApp();
        assertTrue(app.until(this::premium, 5000));

        // On the first tab a premium user's item shows R.drawable.mi, and on the Podcasts tab it
        // shows R.drawable.mispodcasts.
        assertEquals(R.drawable.mi, icon());
        AdsAndAnalyticsTest.showTab(app, "Podcasts");
        assertEquals(R.drawable.mispodcasts, icon());
        app.menu(R.id.tabs_activity_menu_subscribe);
        assertTrue(app.current() instanceof SavedPodcastsActivity);
    }

    @Test
    public void yearlyPurchaseOwnedAtStartMakesTheUserPremium() {
        // The yearly product id alone also makes the user premium at start.
        IabHelper.ownedSkus.add("suscripcion_premium");
        startApp();
        assertTrue(app.until(this::premium, 5000));
    }
}
