// Stand-in for Fresco's AbstractDraweeController: does the loading. http(s) images are fetched
// with OkHttp, file and content (or android.resource) ones read from disk or the
// ContentResolver; all are decoded with BitmapFactory on a background thread. On the main looper
// the bitmap is set on the attached view and the listeners are told onFinalImageSet or onFailure.
package com.facebook.drawee.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class AbstractDraweeController implements DraweeController {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "drawee-load");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static OkHttpClient client;

    private final String mId = "controller_" + IDS.incrementAndGet();
    private final ImageRequest mImageRequest;
    private final List<ControllerListener<? super ImageInfo>> mListeners = new CopyOnWriteArrayList<>();
    private ImageView mView;

    protected AbstractDraweeController(ImageRequest imageRequest) {
        mImageRequest = imageRequest;
    }

    /**
     * Listeners only ever hear onFinalImageSet or onFailure, always with a null Animatable. Real
     * Fresco also calls onSubmit when a request starts, and passes an Animatable for animated
     * images.
     */
    public void addControllerListener(ControllerListener<? super ImageInfo> listener) {
        mListeners.add(listener);
    }

    @Override
    public void onAttach(final ImageView view) {
        mView = view;
        if (mImageRequest == null || mImageRequest.getSourceUri() == null) {
            return;
        }
        final Context context = view.getContext().getApplicationContext();
        final Uri uri = mImageRequest.getSourceUri();
        // Each attach fetches and decodes the image again, since this stub has no memory or disk
        // cache. Fresco's pipeline would answer a repeated request from its caches.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(view, load(context, uri), null);
                } catch (IOException | RuntimeException e) {
                    deliver(view, null, e);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        mView = null;
    }

    private void deliver(final ImageView view, final Bitmap bitmap, final Throwable error) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mView != view) {
                    return;
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    ImageInfo info = new ImageInfo(bitmap.getWidth(), bitmap.getHeight());
                    for (ControllerListener<? super ImageInfo> listener : mListeners) {
                        listener.onFinalImageSet(mId, info, null);
                    }
                } else {
                    for (ControllerListener<? super ImageInfo> listener : mListeners) {
                        listener.onFailure(mId, error);
                    }
                }
            }
        });
    }

    private static Bitmap load(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        Bitmap bitmap;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Response response = client().newCall(new Request.Builder().url(uri.toString()).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + uri);
                }
                byte[] bytes = response.body().bytes();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                response.close();
            }
        } else {
            InputStream in = "file".equals(scheme) ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode the image at " + uri);
        }
        return bitmap;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
