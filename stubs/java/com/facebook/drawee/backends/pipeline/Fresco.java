// Stand-in for Fresco's entry point (the real library needs native code that does not load
// under Robolectric). There is nothing to set up: images load through the view's context.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {

    private Fresco() {
    }

    /**
     * Does nothing, unlike Fresco, which sets up its image pipeline.
     */
    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
