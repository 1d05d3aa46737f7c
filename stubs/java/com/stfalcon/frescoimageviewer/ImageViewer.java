// Stand-in for FrescoImageViewer (com.stfalcon.frescoimageviewer): a full-screen dialog showing
// the image at the start position, loaded through SimpleDraweeView. Swiping and zooming are not
// supported. getLastShown()/getShownUrl() tell (tests) what was shown last.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer {

    private static ImageViewer lastShown;

    private final String mShownUrl;

    private ImageViewer(String shownUrl) {
        mShownUrl = shownUrl;
    }

    public static ImageViewer getLastShown() {
        return lastShown;
    }

    public String getShownUrl() {
        return mShownUrl;
    }

    public static class Builder<T> {

        private final Context mContext;
        private final List<T> mImages;
        private Formatter<T> mFormatter;
        private int mStartPosition;
        private boolean mHideStatusBar = true;

        public Builder(Context context, List<T> images) {
            mContext = context;
            mImages = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            mFormatter = formatter;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            mStartPosition = position;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            mHideStatusBar = hide;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            return this;
        }

        /**
         * The flag is ignored in this stub, which never dismisses on a swipe; the library's viewer
         * can be closed by swiping the image away when this is allowed.
         */
        public Builder<T> allowSwipeToDismiss(boolean allow) {
            return this;
        }

        public ImageViewer show() {
            String url = mFormatter.format(mImages.get(mStartPosition));
            Dialog dialog = new Dialog(mContext, mHideStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            SimpleDraweeView image = new SimpleDraweeView(mContext);
            image.setBackgroundColor(Color.BLACK);
            image.setImageURI(url);
            dialog.setContentView(image);
            dialog.show();
            lastShown = new ImageViewer(url);
            return lastShown;
        }
    }

    public interface Formatter<T> {
        String format(T t);
    }
}
