// Stand-in for FinestWebView: its Builder opens FinestWebViewActivity on a url.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public final class FinestWebView {

    private FinestWebView() {
    }

    public static class Builder {

        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(mActivity, FinestWebViewActivity.class);
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            mActivity.startActivity(intent);
        }
    }
}
