// Stand-in for the analytics agent (outside library; the served versions lack
// onStartSession(Context, String)). The analytics service is not rebuilt: events are kept in
// memory, in order, and written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static final List<String> events = new ArrayList<String>();
    private static final List<Map<String, String>> eventParameters = new ArrayList<Map<String, String>>();

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, new HashMap<String, String>());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Map<String, String> copy = Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        synchronized (events) {
            events.add(eventId);
            eventParameters.add(copy);
        }
        Log.i(TAG, "event: " + eventId + " " + copy);
    }

    /** Names of the events logged so far, in order. */
    public static List<String> getLoggedEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<String>(events));
        }
    }

    /** Parameters of the events logged so far, at the same positions as getLoggedEvents(). */
    public static List<Map<String, String>> getLoggedEventParameters() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(eventParameters));
        }
    }
}
