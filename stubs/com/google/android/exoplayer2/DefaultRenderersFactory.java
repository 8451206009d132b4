// Stand-in for ExoPlayer DefaultRenderersFactory: nothing plays here, it only carries its context.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    private final Context mContext;

    public DefaultRenderersFactory(Context context) {
        mContext = context;
    }
}
