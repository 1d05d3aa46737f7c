// Stand-in for LocationManager (com.yayandroid.locationmanager, v1 API): only its log setting,
// which LocationBaseActivity reads (0 = no logs).
package com.yayandroid.locationmanager;

public final class LocationManager {

    private static int logType;

    private LocationManager() {
    }

    public static void setLogType(int type) {
        logType = type;
    }

    static boolean isLogging() {
        return logType != 0;
    }
}
