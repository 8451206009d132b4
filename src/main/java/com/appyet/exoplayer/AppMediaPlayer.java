/*
 * Each download command fetches the tracker through ExoDownLoadManger.getSingle() at call time and
 * keys it by the article's getMediaUrl(). The playback methods touch nothing but
 * ApplicationContext's playingItemId and playState.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

/**
 * The app's media player (appContext.mediaPlayer): pauses, resumes and removes an article's
 * tracked media download, and pauses and resumes playback. There is no audio device here, so
 * playback is a plain stand-in: it only flips appContext.playState of the playing article
 * (appContext.playingItemId).
 */
public class AppMediaPlayer {
    public static final int PLAY_STATE_PLAYING = 1;
    public static final int PLAY_STATE_PAUSED = 2;

    private final ApplicationContext appContext;

    public AppMediaPlayer(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void pauseItem(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }

    public void resumeItem(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void removeItem(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void pausePlayback() {
        // Only PLAYING becomes PAUSED; with no playing article, or one already paused, nothing
        // changes.
        if (appContext.playingItemId != null && appContext.playState == PLAY_STATE_PLAYING) {
            appContext.playState = PLAY_STATE_PAUSED;
        }
    }

    public void resumePlayback() {
        // The mirror of pausePlayback: only PAUSED becomes PLAYING.
        if (appContext.playingItemId != null && appContext.playState == PLAY_STATE_PAUSED) {
            appContext.playState = PLAY_STATE_PLAYING;
        }
    }
}
