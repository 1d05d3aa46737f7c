package com.peldavel.jitsdk.helper;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * An image view whose height follows its width in the ratio of the image it shows: each controller
 * it is given reports the image's size, which becomes the view's aspect ratio.
 */
public class AspectRatioImageView extends SimpleDraweeView {

    /**
     * One listener instance is added to every controller. Images reporting a zero width or height
     * are ignored, which avoids dividing by zero. A 1200x800 image gives a ratio of 1.5, so the
     * height is two thirds of the width.
     */
    private final BaseControllerListener<ImageInfo> ratioListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (imageInfo != null && imageInfo.getWidth() > 0 && imageInfo.getHeight() > 0)
                setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
        }
    };

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setController(DraweeController controller) {
        // Only an AbstractDraweeController takes listeners. Any other controller is shown without
        // updating the ratio. setImageURI also builds a controller and passes it through here.
        if (controller instanceof AbstractDraweeController)
            ((AbstractDraweeController) controller).addControllerListener(ratioListener);
        super.setController(controller);
    }
}
