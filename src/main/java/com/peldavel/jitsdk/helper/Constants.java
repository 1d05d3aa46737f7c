package com.peldavel.jitsdk.helper;

public class Constants {
    /**
     * Gates debug logging such as NetworkChangeReceiver's. It is a compile-time constant, so false
     * removes those branches.
     */
    public static final boolean DEBUG = false;

    /**
     * Address of the SDK's API; every Api method name is appended to it, so it ends with "/".
     */
    public static String API_URL = "https://api.sdkservice.example/api/";

    /**
     * Address of the SDK's file server, where the covers and banners are; each file name is
     * appended to it, so it ends with "/".
     */
    public static String FILES_URL = "https://files.example/";
}
