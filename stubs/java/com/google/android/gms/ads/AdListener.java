// Stand-in for Google Mobile Ads' AdListener: callbacks of an interstitial, no-ops by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
