// Stand-in for ExoPlayer DefaultRenderersFactory: nothing plays here.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    /**
     * The context is not kept.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
