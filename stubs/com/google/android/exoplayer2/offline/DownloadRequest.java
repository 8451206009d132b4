// Stand-in for ExoPlayer DownloadRequest: what to download (id, address; the type is not kept).
package com.google.android.exoplayer2.offline;

import android.net.Uri;

public final class DownloadRequest {
    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri, String mimeType) {
        this.id = id;
        this.uri = uri;
    }
}
