package com.peldavel.jitsdk;

import com.peldavel.jitsdk.helper.ApiResponse;

/**
 * Result of an Api call whose Result is a string (a token, a flag). Called on an OkHttp thread.
 */
public interface ApiListener {
    /**
     * Runs off the UI thread; post to it before touching any view.
     */
    void OnSuccess(ApiResponse response);
    void OnFailure(ApiResponse response);
}
