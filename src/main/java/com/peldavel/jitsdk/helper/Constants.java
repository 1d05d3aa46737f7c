package com.peldavel.jitsdk.helper;

public class Constants {
    public static final boolean DEBUG = false;

    /**
     * Address of the SDK's API; every Api method name is appended to it, so it ends with "/".
     */
    public static String API_URL = "https://api.sdkservice.example/api/";
}
