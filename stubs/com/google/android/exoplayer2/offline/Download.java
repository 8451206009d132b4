// Stand-in for ExoPlayer Download: the state and progress of one download request.
package com.google.android.exoplayer2.offline;

public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    /**
     * ExoPlayer's removing and restarting states are not defined here.
     */
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    public final long contentLength;
    public final long bytesDownloaded;

    public Download(DownloadRequest request, int state, long contentLength, long bytesDownloaded) {
        this.request = request;
        this.state = state;
        this.contentLength = contentLength;
        this.bytesDownloaded = bytesDownloaded;
    }

    /** Percent done, 100 when completed, or -1 while the length is unknown. */
    public float getPercentDownloaded() {
        if (contentLength > 0) {
            return bytesDownloaded * 100f / contentLength;
        }
        return state == STATE_COMPLETED ? 100f : -1f;
    }
}
