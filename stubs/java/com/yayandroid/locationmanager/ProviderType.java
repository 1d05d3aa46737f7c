// Part of the LocationManager (com.yayandroid.locationmanager) stand-in: the provider types that
// LocationConfiguration.setWaitPeriod takes.
package com.yayandroid.locationmanager;

public final class ProviderType {

    public static final int GOOGLE_PLAY_SERVICES = 1;
    public static final int GPS = 2;
    public static final int NETWORK = 3;

    private ProviderType() {
    }
}
