// Stand-in for LocationConfiguration (com.yayandroid.locationmanager, v1 API): how
// LocationBaseActivity gets a location. Each getLocation() gets one fix, so keepTracking changes
// nothing; Google Play services are never asked (there are none here) and no dialogs are shown,
// so their settings and messages change nothing either: a missing permission or a disabled
// provider is reported as a failure.
package com.yayandroid.locationmanager;

public class LocationConfiguration {

    private static final long DEFAULT_WAIT_PERIOD = 20 * 1000;

    private float minAccuracy = Float.MAX_VALUE;
    private long gpsWaitPeriod = DEFAULT_WAIT_PERIOD;
    private long networkWaitPeriod = DEFAULT_WAIT_PERIOD;

    public LocationConfiguration keepTracking(boolean keepTracking) {
        return this;
    }

    public LocationConfiguration askForGooglePlayServices(boolean ask) {
        return this;
    }

    public LocationConfiguration setMinAccuracy(float meters) {
        minAccuracy = meters;
        return this;
    }

    /** providerType is one of ProviderType's constants. */
    public LocationConfiguration setWaitPeriod(int providerType, long millis) {
        if (providerType == ProviderType.GPS) {
            gpsWaitPeriod = millis;
        } else if (providerType == ProviderType.NETWORK) {
            networkWaitPeriod = millis;
        }
        return this;
    }

    public LocationConfiguration setGPSMessage(String message) {
        return this;
    }

    public LocationConfiguration setRationalMessage(String message) {
        return this;
    }

    float getMinAccuracy() {
        return minAccuracy;
    }

    long getGpsWaitPeriod() {
        return gpsWaitPeriod;
    }

    long getNetworkWaitPeriod() {
        return networkWaitPeriod;
    }
}
