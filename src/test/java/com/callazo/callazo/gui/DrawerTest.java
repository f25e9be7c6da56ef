/*
 * Starts the app from SplashActivity and waits for the tabs. It then checks that each drawer entry
 * replaces the home tab's content with its own screen without leaving TabsActivity. It also checks
 * that back on the tabs opens a confirm dialog: Cancel keeps the activity, and the positive button
 * starts the home screen while the tabs stay unfinished. startTabs and shows are static and take
 * the driver, so other tests in the package can call them.
 */
package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's entries put their screens in the home tab; back on the tabs asks first. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final AppDriver app = new AppDriver();

    /** From the launcher to the tabs showing the trending posts. */
    static TabsActivity startTabs(AppDriver app) {
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // This header post belongs to the trending list, so its presence means the home tab has
        // loaded.
        assertTrue(app.until(() -> app.current() instanceof TabsActivity
                && app.find("El Atlético Ribera remonta y asalta el liderato") != null, 15000));
        return (TabsActivity) app.current();
    }

    /** Some shown text is this one, or a shown web page holds it. */
    static boolean shows(AppDriver app, String s) {
        // Since && binds tighter than ||, a text matches if it is equal to s, or if it is web
        // content marked "[web]" that contains s.
        return app.texts().stream().anyMatch(t -> t.equals(s) || t.startsWith("[web]") && t.contains(s));
    }

    @Test
    public void eachDrawerEntryShowsItsScreenInTheHomeTab() {
        TabsActivity tabs = startTabs(app);
        // entry, then what its screen shows; consecutive screens show different things
        String[][] entries = {
                {"Qué es MI", "MI es la comunidad de lectores"},
                {"Soporte técnico", tabs.getString(R.string.support_intro)},
                {"Autores", "Nuestros autores"},
                {"Podcast", "Nuestros podcasts"},
                {"Apuntes de radio", "APUNTES DE RADIO", "Apuntes de radio: la tertulia del lunes"},
                {"Futbolista anónimo", "FUTBOLISTA ANÓNIMO", "Futbolista anónimo: «El vestuario no es lo que parece»"},
                {"Fútbol", "Fútbol", "El Atlético Ribera remonta y asalta el liderato"},
                {"Copa de Campeones", "Copa de Campeones", "Real Costa se mete en cuartos de la Copa de Campeones"},
                {"Liga", "Liga", "El Atlético Ribera remonta y asalta el liderato"},
                {"Baloncesto", "Baloncesto", "Euroliga: el Costa Basket gana en la prórroga"},
                {"Tenis", "Tenis", "Sofía Campos alcanza su primera final de Grand Slam"},
                {"Motor", "Motor", "Gran Premio de la Sierra: pole sorpresa bajo la lluvia"},
                {"Trending", "El Atlético Ribera remonta y asalta el liderato", "El Deportivo Sierra ficha a un central de 19 años"},
        };
        // The scrolling container is the grandparent of the first drawer list; it is scrolled
        // directly so lower entries can be found.
        View drawerScroll = (View) tabs.findViewById(R.id.tabs_activity_drawer_first_list).getParent().getParent();
        for (String[] entry : entries) {
            app.openDrawer();
            // The previous entry may have left the drawer scrolled down, so each turn starts from
            // the top.
            drawerScroll.scrollTo(0, 0);
            if (app.find(entry[0]) == null) {
                drawerScroll.scrollTo(0, 10000); // the last categories lie below
            }
            app.tap(entry[0]);
            assertTrue(entry[0] + " shows " + app.texts(), app.until(() -> {
                // Index 0 is the drawer label, so checks start at 1, and every listed text must
                // show at the same time, e.g. two titles for Trending.
                for (int i = 1; i < entry.length; i++) {
                    if (!shows(app, entry[i])) {
                        return false;
                    }
                }
                return true;
            }, 10000));
        }
        // No entry starts another activity, and the pager stays on its first page.
        assertSame(tabs, app.current());
        assertEquals(0, ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.tabs_activity_pager)).getCurrentItem());
    }

    @Test
    public void backOnTheTabsAsksBeforeLeaving() {
        TabsActivity tabs = startTabs(app);
        // The loop empties the queue of started intents so that the null check after Cancel sees
        // only what back did.
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // what the launcher started before
        }
        app.back();
        // Back shows a dialog with "Cerrar" and "Cancelar" instead of leaving.
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Cerrar", "Cancelar")));
        app.tap("Cancelar");
        assertNull(app.dialog());
        assertSame(tabs, app.current());
        assertNull(shadowOf(tabs).getNextStartedActivity());

        app.back();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(tabs).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Leaving goes to the home screen through an intent, not by finishing the tabs.
        assertFalse(tabs.isFinishing());
    }
}
