// Stand-in for the Flurry analytics FlurryAgent: calls are accepted, nothing is sent; logged events are kept in memory.
package com.flurry.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FlurryAgent {
    /** Each logged event's name with its latest parameters. */
    public static final Map<String, Map<String, String>> loggedEvents = new LinkedHashMap<>();

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        loggedEvents.put(eventId, parameters);
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void setUserId(String userId) {
    }
}
