// Stand-in for LocationBaseActivity (com.yayandroid.locationmanager, v1 API). getLocation() asks
// for the location permission when it is missing (the system's request, with a request code of
// its own) and goes on once it is granted. It asks the platform LocationManager for one fix, as
// getLocationConfiguration() says: a last known
// location of an enabled provider that is accurate enough, otherwise the first update from the
// enabled GPS and network providers within the longer of their wait periods. Failures are reported with
// FailType's constants.
package com.yayandroid.locationmanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationBaseActivity extends AppCompatActivity {

    private static final String TAG = "LocationBaseActivity";
    private static final int REQUEST_LOCATION_PERMISSION = 23;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationListener mUpdateListener;
    private Runnable mTimeout;

    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    public abstract void onLocationFailed(int type);

    public void getLocation() {
        final LocationConfiguration configuration = getLocationConfiguration();
        stopUpdates();
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log("asking for the location permission");
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        final android.location.LocationManager manager =
                (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        long waitPeriod = 0;
        // GPS needs the fine location permission; the network provider does with the coarse one.
        if (fine && manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            providers.add(android.location.LocationManager.GPS_PROVIDER);
            waitPeriod = configuration.getGpsWaitPeriod();
        }
        if (manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            providers.add(android.location.LocationManager.NETWORK_PROVIDER);
            waitPeriod = Math.max(waitPeriod, configuration.getNetworkWaitPeriod());
        }
        if (providers.isEmpty()) {
            log("no location provider enabled");
            // A disabled provider fails at once in this stub, with no dialog asking the user to
            // turn location on, which the library can be configured to show.
            onLocationFailed(FailType.PROVIDER_DISABLED);
            return;
        }

        Location best = null;
        for (String provider : providers) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && last.hasAccuracy() && last.getAccuracy() <= configuration.getMinAccuracy()
                    && (best == null || last.getAccuracy() < best.getAccuracy())) {
                best = last;
            }
        }
        if (best != null) {
            log("last known location from " + best.getProvider());
            onLocationChanged(best);
            return;
        }

        mUpdateListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                log("location update from " + location.getProvider());
                stopUpdates();
                LocationBaseActivity.this.onLocationChanged(location);
            }
        };
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, 0, 0, mUpdateListener, Looper.getMainLooper());
        }
        mTimeout = new Runnable() {
            @Override
            public void run() {
                log("no location within the wait period");
                stopUpdates();
                onLocationFailed(FailType.TIMEOUT);
            }
        };
        mHandler.postDelayed(mTimeout, waitPeriod);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                getLocation();
                return;
            }
        }
        log("location permission not granted");
        onLocationFailed(FailType.PERMISSION_DENIED);
    }

    @Override
    protected void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    private void stopUpdates() {
        if (mTimeout != null) {
            mHandler.removeCallbacks(mTimeout);
            mTimeout = null;
        }
        if (mUpdateListener != null) {
            ((android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mUpdateListener);
            mUpdateListener = null;
        }
    }

    private void log(String message) {
        if (LocationManager.isLogging()) {
            Log.d(TAG, message);
        }
    }
}
