/*
 * Keeps one process-wide DownloadTracker behind a static instance: init builds the instance and
 * its tracker from the given Context, getSingle returns null until init has run, and calling init
 * again replaces both.
 */
package com.appyet.exoplayer;

import android.content.Context;

/**
 * The app's download manager: made once by the Application at start, it holds the tracker of the
 * articles' media downloads.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        downloadTracker = new DownloadTracker(context);
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
