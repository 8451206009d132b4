/*
 * Reports screen and view events by writing them to the Android log under the tag "Analytics";
 * nothing else is done with them.
 */
package app.core;

import android.util.Log;

import app.core.Constants.ScreenType;

/**
 * Stand-in for the analytics service (none can be reached here): screens and views are only
 * written to the log.
 */
public class Analytics {
    public void trackScreen(ScreenType screen) {
        Log.i("Analytics", "screen " + screen);
    }

    public void trackView(String view) {
        Log.i("Analytics", "view " + view);
    }
}
