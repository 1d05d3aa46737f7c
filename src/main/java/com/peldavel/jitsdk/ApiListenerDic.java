package com.peldavel.jitsdk;

import com.peldavel.jitsdk.helper.ApiResponseDic;

/**
 * Result of an Api call whose answer is read as a map (the whole parsed envelope). Called on an
 * OkHttp thread.
 */
public interface ApiListenerDic {
    /**
     * Runs off the UI thread; post to it before touching any view.
     */
    void OnSuccess(ApiResponseDic response);
    void OnFailure(ApiResponseDic response);
}
