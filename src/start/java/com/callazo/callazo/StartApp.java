/*
 * Runs the app from its launcher activity under Robolectric, then replays user steps read from a
 * system property and prints what each screen shows. A local SMTP server is started first and
 * stopped in finally, so mail the app sends during the steps can be listed at the end. PlayerHost
 * is set up before the launch so podcast playback has media info and a service to bind; if Parse
 * does not answer, the run goes on without it. After the start and after each step, the driver
 * lets the app settle for the wait time, and show prints the texts, the menu titles and a picture.
 */
package com.callazo.callazo;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.callazo.callazo.gui.SplashActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (its host here), run by bin/start: it opens the launcher
 * activity, then does the steps given in the "steps" property (separated by ";"):
 * tap:TEXT, tap:#VIEW_ID_NAME, menu:TITLE, type:VIEW_ID_NAME=TEXT, drawer, back, wait:MS. After each step it prints the
 * texts the screen shows and saves a picture of it in target/screens/. A local SMTP server takes
 * the support mail and prints what arrives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * One driver keeps the activity stack across all steps.
     */
    private final AppDriver app = new AppDriver();
    /**
     * Numbers the pictures so that each show call writes the next file: 0.png for the start, then
     * 1.png for the first step.
     */
    private int shot = 0;

    @Test
    public void run() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // Milliseconds to let the app work after the start and after each step; the wait
            // property overrides the 3000 default.
            long wait = Long.getLong("wait", 3000);
            try {
                new PlayerHost(); // the device's decoder and service binding for the podcast player
            } catch (com.parse.ParseException e) {
                System.out.println("(podcasts can't play: Parse did not answer: " + e + ")");
            }
            app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            app.settle(wait);
            show("start");
            // Without a steps property, the empty string splits into one empty step, which is
            // skipped, so only the start is shown.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                perform(step);
                app.settle(wait);
                show(step);
            }
            // Mail is read only after all steps, so messages sent at any point of the run are
            // listed.
            for (MimeMessage m : smtp.getReceivedMessages()) {
                System.out.println("== mail received: " + m.getSubject() + " from " + m.getFrom()[0]);
                System.out.println(m.getContent());
            }
        } finally {
            smtp.stop();
        }
    }

    private void perform(String step) {
        int colon = step.indexOf(':');
        // A step without a colon is a verb alone, such as back; otherwise the text after the first
        // colon is the argument, so tap:a:b taps the text a:b.
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                // A leading # makes the argument a view id name instead of a shown text.
                if (arg.startsWith("#")) {
                    app.tap(view(arg.substring(1)));
                } else {
                    app.tap(arg);
                }
                break;
            case "menu":
                Menu menu = app.menu();
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    // This matches the exact title whether the item is visible or not; app.menu
                    // then rejects a hidden item.
                    if (arg.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                        app.menu(menu.getItem(i).getItemId());
                        return;
                    }
                }
                throw new AssertionError("No menu item " + arg + " in " + app.menuTitles());
            case "type":
                // The split happens at the first = only, so type:note=a=b sets the text a=b.
                String[] kv = arg.split("=", 2);
                ((EditText) view(kv[0])).setText(kv[1]);
                break;
            case "drawer":
                app.openDrawer();
                break;
            case "back":
                app.back();
                break;
            case "wait":
                // This wait comes on top of the settle that follows every step.
                app.settle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** The current screen's view with this id name. */
    private android.view.View view(String idName) {
        // The name is resolved to an id in the app's package at run time, so steps can name views
        // by their layout id.
        return app.current().findViewById(app.current().getResources().getIdentifier(idName, "id", app.current().getPackageName()));
    }

    private void show(String step) {
        System.out.println("== after " + step + ": " + app.current().getClass().getSimpleName()
                + (app.dialog() != null ? " (with a dialog)" : ""));
        for (String text : app.texts()) {
            // Long texts, such as a web view's page, are cut to 160 characters with ... appended.
            System.out.println("   " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
        }
        System.out.println("   menu: " + app.menuTitles());
        try {
            File file = new File("target/screens/" + (shot++) + ".png");
            app.screenshot(file);
            System.out.println("   picture: " + file);
        } catch (Throwable e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }
}
