package com.callazo.callazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app under Robolectric the way a user does: it starts the activities the app asks
 * for, taps views by their text, picks menu items, goes back, and reads the screen. The start
 * command and the tests both use it.
 */
public class AppDriver {

    private final Deque<Screen> stack = new ArrayDeque<>();

    /** Starts an activity as the launcher would and lets it settle. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(new Screen(controller, -1));
        idle();
        return controller.get();
    }

    public Activity current() {
        return stack.peek().controller.get();
    }

    /** Runs the main looper and opens the activities the app started, until done or timed out. */
    public boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app work for a while, following the activities it opens and closes. */
    public void settle(long ms) {
        until(() -> false, ms);
    }

    /** Runs what is due on the main thread, lets drawers slide and follows started activities. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (!stack.isEmpty()) {
            // sliding drawers and pages move as they are drawn
            for (Class<?> sliding : new Class<?>[] {DrawerLayout.class, ViewPager.class}) {
                View view = find(current().getWindow().getDecorView(), sliding);
                if (view != null) {
                    view.computeScroll();
                }
            }
        }
        followActivities();
    }

    private void followActivities() {
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            stack.peek().controller.pause();
            Screen screen = new Screen(Robolectric.buildActivity(cls, next.intent).setup(), next.requestCode);
            stack.peek().controller.stop();
            stack.push(screen);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (stack.size() > 1 && current().isFinishing()) {
            Screen closed = stack.pop();
            ShadowActivity shadow = shadowOf(closed.controller.get());
            closed.controller.pause().stop().destroy();
            if (closed.requestCode >= 0) {
                shadowOf(current()).receiveResult(new Intent(closed.controller.get(), closed.controller.get().getClass()),
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            stack.peek().controller.restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        stack.removeIf(screen -> screen != stack.peek() && screen.controller.get().isFinishing());
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** The showing dialog, if any. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** The texts the screen shows, top to bottom, the dialog first. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) {
            collect(root, out);
        }
        return out;
    }

    /** Whether a user sees the view: shown, and inside the window. */
    private static boolean seen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof WebView) {
            String html = v.isShown() ? webText((WebView) v) : null;
            if (html != null) {
                out.add("[web] " + html.replaceAll("<style[^<]*</style>", " ").replaceAll("<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim());
            }
            return;
        }
        if (!seen(v)) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = covering(g); i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** In a frame, the last child with a background that fills it hides those before it. */
    private static int covering(ViewGroup g) {
        if (g instanceof FrameLayout) {
            for (int i = g.getChildCount() - 1; i > 0; i--) {
                View c = g.getChildAt(i);
                if (c.isShown() && c.getBackground() != null && c.getWidth() >= g.getWidth() && c.getHeight() >= g.getHeight()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** What a web view was last given to show: its HTML or its address. */
    public static String webText(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            return shadow.getLastLoadDataWithBaseURL().data;
        }
        return shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : shadow.getLastLoadedUrl();
    }

    /** Finds the first shown view whose text is the given one, the dialog first. */
    public View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        return find(v, true, w -> w instanceof TextView && text.equals(String.valueOf(((TextView) w).getText()).trim()));
    }

    private static View find(View v, Class<?> type) {
        return find(v, false, type::isInstance);
    }

    /** The first view, depth first, that matches; if onlySeen, among what the screen shows alone. */
    private static View find(View v, boolean onlySeen, Predicate<View> match) {
        if (onlySeen && !seen(v)) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = onlySeen ? covering(g) : 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), onlySeen, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text: a list row is clicked through its list, others directly. */
    public void tap(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\" on " + texts());
        }
        tap(view);
    }

    /** Taps as a touch does: the innermost clickable view takes it, or else the list row. */
    public void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        idle();
    }

    /** The options menu of the current screen, as its action bar holds it. */
    public Menu menu() {
        Toolbar bar = (Toolbar) find(current().getWindow().getDecorView(), Toolbar.class);
        return bar == null ? null : bar.getMenu();
    }

    /** The titles of the visible menu items. */
    public List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }

    /** Opens the screen's side drawer, as a swipe from the left edge does. */
    public void openDrawer() {
        DrawerLayout drawer = (DrawerLayout) find(current().getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(GravityCompat.START);
        until(() -> drawer.isDrawerOpen(GravityCompat.START), 2000);
    }

    /** Picks a menu item as a user does. */
    public void menu(int itemId) {
        MenuItem item = menu().findItem(itemId);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("No visible menu item " + itemId + " in " + menuTitles());
        }
        current().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
        } else {
            current().onBackPressed();
        }
        idle();
    }

    /** Saves a picture of the current screen where Robolectric draws for real. */
    public void screenshot(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
