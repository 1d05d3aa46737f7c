// Part of the Fresco stand-in: the controller PipelineDraweeControllerBuilder builds.
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

final class PipelineDraweeController extends AbstractDraweeController {

    PipelineDraweeController(ImageRequest imageRequest) {
        super(imageRequest);
    }
}
