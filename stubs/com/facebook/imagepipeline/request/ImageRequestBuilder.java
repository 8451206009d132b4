// Stand-in for Fresco ImageRequestBuilder: builds an ImageRequest from an address or a resource id.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {
    private final Uri mSourceUri;

    private ImageRequestBuilder(Uri sourceUri) {
        mSourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public static ImageRequestBuilder newBuilderWithResourceId(int resId) {
        return new ImageRequestBuilder(Uri.parse("res:///" + resId));
    }

    /**
     * Skips the address checks that Fresco's build() makes.
     */
    public ImageRequest build() {
        return new ImageRequest(mSourceUri);
    }
}
