/*
 * Starts the app from SplashActivity with a launcher intent and checks what the backend fills in:
 * three pager pages, the trending list, and both drawer lists with their entries. The second case
 * points http.proxyPort at a closed port so the backend cannot be reached. It then checks that the
 * splash screen stays and shows the connection-error text.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher loads the backend's categories and trending posts and opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void launcherOpensTheTabsWithTrendingAndBothDrawerLists() {
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.until(() -> app.current() instanceof TabsActivity
                && app.find("El Atlético Ribera remonta y asalta el liderato") != null, 15000));
        TabsActivity tabs = (TabsActivity) app.current();

        assertEquals(3, ((ViewPager) tabs.findViewById(R.id.tabs_activity_pager)).getAdapter().getCount());
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Inicio", "Podcasts", "Texto en directo")));
        // 21 trending posts: the header post, then two a row
        assertEquals(10, ((ListView) tabs.findViewById(R.id.trending_fragment_lv)).getAdapter().getCount() - 1);

        app.openDrawer();
        assertEquals(7, ((ListView) tabs.findViewById(R.id.tabs_activity_drawer_first_list)).getCount());
        assertEquals(6, ((ListView) tabs.findViewById(R.id.tabs_activityt_drawer_second_list)).getCount());
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Futbolista anónimo", "Fútbol", "Copa de Campeones")));
    }

    @Test
    public void launcherShowsTheConnectionErrorWhenTheBackendCannotBeReached() {
        // The previous port is kept so the finally block can restore it, since later tests reach
        // the backend through the same property.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "9"); // nothing listens there
        try {
            app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(app.until(() -> app.dialog() != null, 15000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The splash does not move on to the tabs when loading fails.
        assertTrue(app.current() instanceof SplashActivity);
        assertTrue(app.texts().contains(app.current().getString(R.string.conection_error)));
    }
}
