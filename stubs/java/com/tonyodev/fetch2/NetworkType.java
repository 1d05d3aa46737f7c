// Stand-in for Fetch2's NetworkType (kept on the request; downloads use whatever network there is).
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL,
    WIFI_ONLY,
    GLOBAL_OFF
}
