/*
 * Creates the app's shared objects once in onCreate and exposes them as public fields, reached by
 * casting getApplicationContext(). The order of creation matters: the metadata is loaded before
 * AppDatabase, which keeps it for filling a new database. Playback state for the whole app lives
 * here as playingItemId and playState, which AppMediaPlayer reads and flips. The fields stay null
 * until onCreate has run.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.AppDatabase;
import com.appyet.data.FeedRepository;
import com.appyet.exoplayer.AppMediaPlayer;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;

import app.core.Analytics;
import app.core.AppState;
import app.core.config.AppSettings;
import app.core.config.Preferences;
import app.core.service.ForumService;
import app.sync.SyncManager;

/**
 * The Application: holds the app's services, made once at start, for every screen to reach.
 */
public class ApplicationContext extends Application {
    public AppSettings settings;
    public ForumService forumService;
    public Preferences preferences;
    public AppState appState;
    public Analytics analytics;
    /** The app is unpaid: the billing stand-in never sets this; only a test may. */
    public boolean isPremium = false;
    /** MainActivity's action bar, hidden and shown with the activity's toolbar. */
    public ActionBar toolbar;
    /** Modules, feeds and articles; filled from the metadata on first start. */
    public AppDatabase database;
    public FeedRepository feedRepository;
    public SyncManager syncManager;
    /** The shipped metadata (assets/metadata.json). */
    public Metadata metadata;
    /** Action of the broadcast sent when a sync has finished. */
    public String syncAction;
    /** Row views shared by the article lists. */
    public RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
    /** Pauses, resumes and removes media downloads; playback of playingItemId is a stand-in. */
    public AppMediaPlayer mediaPlayer;
    /** The article whose media plays, or null. */
    public Long playingItemId;
    /** AppMediaPlayer.PLAY_STATE_* of the playing article. */
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppSettings(this);
        forumService = new ForumService(this);
        preferences = new Preferences(this);
        appState = new AppState();
        analytics = new Analytics();
        // Derived from the package name, e.g. a package a.b gives the action a.b.SYNC_FINISHED.
        syncAction = getPackageName() + ".SYNC_FINISHED";
        metadata = Metadata.load(this);
        // Needs metadata to be set first: AppDatabase.onCreate inserts its modules and feeds when
        // the database file does not yet exist.
        database = new AppDatabase(this, metadata);
        feedRepository = new FeedRepository(this);
        syncManager = new SyncManager(this);
        ExoDownLoadManger.init(this);
        mediaPlayer = new AppMediaPlayer(this);
    }

    /** The screens start activities through the application, outside any activity: that takes a new task. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Delegates to syncManager, so it is valid only after onCreate has set it.
     */
    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }

    /**
     * Only requests a garbage collection; anything the app still references is kept.
     */
    public void trimMemory() {
        System.gc();
    }
}
