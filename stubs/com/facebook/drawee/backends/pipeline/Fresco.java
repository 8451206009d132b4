// Stand-in for Fresco's entry point: hands out controller builders (no image pipeline behind them).
package com.facebook.drawee.backends.pipeline;

public final class Fresco {
    private Fresco() {
    }

    /**
     * Needs no initialize call, unlike Fresco.
     */
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
