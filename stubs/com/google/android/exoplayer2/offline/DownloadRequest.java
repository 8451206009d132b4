// Stand-in for ExoPlayer DownloadRequest: what to download (id, address, type).
package com.google.android.exoplayer2.offline;

import android.net.Uri;

public final class DownloadRequest {
    public final String id;
    public final Uri uri;
    public final String mimeType;

    public DownloadRequest(String id, Uri uri, String mimeType) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
    }
}
