// Part of the LocationManager (com.yayandroid.locationmanager) stand-in: the reasons that
// LocationBaseActivity.onLocationFailed(int) reports.
package com.yayandroid.locationmanager;

public final class FailType {

    /** Neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION is granted. */
    public static final int PERMISSION_DENIED = 1;
    /** No fix arrived within the wait period. */
    public static final int TIMEOUT = 2;
    /** Neither the GPS nor the network provider is enabled. */
    public static final int PROVIDER_DISABLED = 3;

    private FailType() {
    }
}
