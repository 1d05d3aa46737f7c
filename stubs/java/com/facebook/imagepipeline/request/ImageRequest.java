// Stand-in for Fresco's ImageRequest: the image to load.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {

    /**
     * Keeps only the URI, unlike Fresco's request.
     */
    private final Uri sourceUri;

    ImageRequest(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public enum RequestLevel {
        FULL_FETCH,
        DISK_CACHE,
        ENCODED_MEMORY_CACHE,
        BITMAP_MEMORY_CACHE
    }
}
