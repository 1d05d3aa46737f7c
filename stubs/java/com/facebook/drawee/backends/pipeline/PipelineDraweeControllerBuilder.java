// Stand-in for Fresco's PipelineDraweeControllerBuilder: builds a controller for an image
// request (or a uri) and its listener. The old controller is not reused: every build makes a new
// one.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {

    private ImageRequest mImageRequest;
    private ControllerListener<? super ImageInfo> mControllerListener;

    PipelineDraweeControllerBuilder() {
    }

    /**
     * The argument is ignored in this stub, whereas real Fresco reinitialises a compatible old
     * controller and returns it instead of building another.
     */
    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) {
        return this;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        mImageRequest = imageRequest;
        return this;
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        mImageRequest = uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener<? super ImageInfo> listener) {
        mControllerListener = listener;
        return this;
    }

    public AbstractDraweeController build() {
        AbstractDraweeController controller = new PipelineDraweeController(mImageRequest);
        if (mControllerListener != null) {
            controller.addControllerListener(mControllerListener);
        }
        return controller;
    }
}
