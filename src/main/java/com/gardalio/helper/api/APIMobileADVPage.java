/*
 * Fetches the adv-pages JSON with an asynchronous OkHttp call, parses it on OkHttp's thread, then
 * posts either the parsed object or an error text to the main looper; each getPages() yields
 * exactly one callback.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the adv pages from the app's server: {"<context>": {"html": "<base64>", "url": "<base64>"}}.
 * The answer comes back on the main thread.
 */
public class APIMobileADVPage {

    private static final String TAG = APIMobileADVPage.class.getSimpleName();

    public interface APIMobileADVPageCallback {
        void onAPIMobileADVPageOk(JSONObject advPages);
        void onAPIMobileADVPageError(String error);
    }

    private final Context context;
    private final APIMobileADVPageCallback callback;
    /**
     * Tied to the main looper, so callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public APIMobileADVPage(Context context, APIMobileADVPageCallback callback) {
        // Keeps only the application context, so a pending call holds no activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void getPages() {
        Request request = new Request.Builder()
                .url(context.getString(R.string.adv_pages_url))
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any status outside 200–299, e.g. 404, becomes "HTTP 404" without parsing.
                    if (!response.isSuccessful()) {
                        error("HTTP " + response.code());
                        return;
                    }
                    // Malformed JSON or a null body throws here and is reported through error().
                    final JSONObject advPages = new JSONObject(response.body().string());
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onAPIMobileADVPageOk(advPages);
                        }
                    });
                }
                catch (Exception e) {
                    error(e.toString());
                }
                finally {
                    // Closes the response on every path, including the early return.
                    response.close();
                }
            }
        });
    }

    /**
     * Called from OkHttp's thread.
     */
    private void error(final String error) {
        if (Constants.DEBUG)
            Log.e(TAG, error);

        handler.post(new Runnable() {
            public void run() {
                callback.onAPIMobileADVPageError(error);
            }
        });
    }
}
