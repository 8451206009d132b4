package com.appyet.context;

import android.app.Application;

import androidx.appcompat.app.ActionBar;

import app.core.Analytics;
import app.core.config.AppSettings;

/**
 * The Application: holds the app's services, made once at start, for every screen to reach.
 */
public class ApplicationContext extends Application {
    public AppSettings settings;
    public Analytics analytics;
    /** The app is unpaid: the billing stand-in never sets this; only a test may. */
    public boolean isPremium = false;
    /** MainActivity's action bar, hidden and shown with the activity's toolbar. */
    public ActionBar toolbar;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppSettings(this);
        analytics = new Analytics();
    }

    public void trimMemory() {
        System.gc();
    }
}
