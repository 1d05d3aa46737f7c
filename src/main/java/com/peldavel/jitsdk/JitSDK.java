package com.peldavel.jitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;
import com.tonyodev.fetch2.FetchConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The SDK's single instance: the session (user token, logged-in flag, pending push token), the
 * navigation and network state the screens share, small utilities, the barcode quota and the Api
 * calls the screens make, each with the application context filled in.
 */
public class JitSDK {

    private static final String TAG = JitSDK.class.getSimpleName();
    private static final String PREFS = "JitSDK";

    /**
     * Volatile, so the double-checked locking below never lets another thread see a half-built
     * instance.
     */
    private static volatile JitSDK instance;

    /**
     * Directory that downloads go to, ending with "/"; set when the SDK starts.
     */
    public static String savePath;

    private final Context context;
    /**
     * These fields are volatile because listeners run on OkHttp threads while the screens read
     * them on the UI thread.
     */
    private volatile String userJwt;
    private volatile boolean isLogged;
    private volatile String firebaseToken;
    private String udid;
    private FragNavController fragmentNavigation;
    private NetworkChangeReceiver networkStateReceiver;

    /**
     * Once the instance exists the argument is not used, so a null context (a detached fragment's
     * getActivity()) is fine.
     */
    public static JitSDK getInstance(Context ctx) {
        if (instance == null) {
            synchronized (JitSDK.class) {
                if (instance == null) {
                    // Only the first call's context is used, and it must not be null. The
                    // application context is kept when available, so the singleton holds no
                    // activity.
                    instance = new JitSDK(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
                }
            }
        }
        return instance;
    }

    private JitSDK(Context context) {
        this.context = context;
        // The sign-ins save the token in the preferences named after the app, spaces removed.
        SharedPreferences appPrefs = context.getSharedPreferences(context.getString(R.string.app_name).replace(" ", ""), Context.MODE_PRIVATE);
        // Logged in here means only that a saved token exists; the token itself is not checked.
        userJwt = appPrefs.getString("JitSDK.userToken", null);
        isLogged = userJwt != null;
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available; downloads then
        // go to internal storage.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Ends with "/" so callers can append a file name directly.
        savePath = dir.getAbsolutePath() + "/";
        if (Constants.DEBUG) Log.d(TAG, "start, logged: " + isLogged + " savePath: " + savePath);
    }

    private SharedPreferences prefs() {
        // These are the SDK's own preferences, separate from the app-named ones read in the
        // constructor.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    //////// SESSION ////////

    public String getUserJwt() {
        return userJwt;
    }

    public void setUserJwt(String userJwt) {
        // These setters only change memory. Nothing is saved, and setting the token does not
        // change isLogged.
        this.userJwt = userJwt;
    }

    public boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    /**
     * An id for this install, made once and kept.
     */
    public synchronized String GetUdid() {
        // Synchronized, so two first calls cannot create and store two different ids. After the
        // first read the field answers.
        if (udid == null) {
            udid = prefs().getString("JitSDK.udid", null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                // apply() writes in the background, but the field already holds the id, so later
                // calls in this process agree.
                prefs().edit().putString("JitSDK.udid", udid).apply();
            }
        }
        return udid;
    }

    /**
     * The push token waiting to be sent; the screens clear it once the server has it.
     */
    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public boolean getIsFirst() {
        // Defaults to true until setIsFirst(false) has been stored.
        return prefs().getBoolean("JitSDK.isFirst", true);
    }

    public void setIsFirst(boolean isFirst) {
        prefs().edit().putBoolean("JitSDK.isFirst", isFirst).apply();
    }

    /**
     * False: the SDK runs inside the ticketing app, which shows the ticketo and app tiles.
     */
    public boolean getIsStandalone() {
        return false;
    }

    //////// NAVIGATION AND NETWORK ////////

    public FragNavController getFragmentNavigation() {
        return fragmentNavigation;
    }

    public void setFragmentNavigation(FragNavController fragmentNavigation) {
        this.fragmentNavigation = fragmentNavigation;
    }

    public NetworkChangeReceiver getNetworkStateReceiver() {
        return networkStateReceiver;
    }

    public void setNetworkStateReceiver(NetworkChangeReceiver networkStateReceiver) {
        this.networkStateReceiver = networkStateReceiver;
    }

    /**
     * A new configuration each time: each content screen makes its own Fetch and closes it.
     */
    public FetchConfiguration getFetchConfiguration() {
        // At most two downloads run at once for each Fetch built from this configuration.
        return new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(2)
                .build();
    }

    //////// UTILITIES ////////

    /**
     * m:ss below an hour, h:mm:ss from an hour on; e.g. 65000 gives "1:05", 3725000 "1:02:05".
     */
    public String getTimeString(int millis) {
        // Leftover milliseconds are dropped: 999 gives "0:00" and 65999 gives "1:05".
        int seconds = millis / 1000;
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append(':');
            // Minutes are padded only after an hour field, so 600000 gives "10:00" and 3605000
            // "1:00:05".
            if (m < 10) sb.append('0');
        }
        sb.append(m).append(':');
        if (s < 10) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    public int getPixelFromDp(float dp) {
        // Rounded to the nearest pixel: 10 dp at density 1.5 gives 15.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Tints the drawable; it is mutated first, since drawables from resources share their state.
     */
    public Drawable setDrawableColor(Drawable drawable, int color) {
        Drawable d = drawable.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * The last path segment, without query or fragment: ".../files/libro.pdf?x=1" gives
     * "libro.pdf".
     */
    public String getFileNameFromURL(String url) {
        String path = url;
        // The fragment is cut first, because a "?" inside it is not a query. A URL without "/"
        // comes back whole, and one ending in "/" gives "".
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void trackAnalytics(String screen) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screen);
        FirebaseAnalytics.getInstance(context).logEvent("screen_view", bundle);
    }

    //////// BARCODE QUOTA ////////

    /**
     * Lookups allowed on this install; 0 means no limit.
     */
    public Integer getBarcodeLimit() {
        // Read from an integer resource, so each build sets its own quota.
        return context.getResources().getInteger(R.integer.jitsdk_barcode_limit);
    }

    public Integer checkBarcodeUsage() {
        // Starts at 0 on a new install.
        return prefs().getInt("JitSDK.barcodeUsage", 0);
    }

    /**
     * Synchronized, so two calls under this instance's lock cannot both read the same count and
     * each write the same value. Each call adds exactly one.
     */
    public synchronized void setBarcodeUsage() {
        prefs().edit().putInt("JitSDK.barcodeUsage", checkBarcodeUsage() + 1).apply();
    }

    //////// API ////////

    public void SigninWebtic(String email, String password, Integer companyId, String birthday, String gender, String surveys, String promotion, Location location, Boolean ifSignin, ApiListener apiListener) {
        // These Api wrappers add only the application context; arguments and listener pass through
        // unchanged.
        Api.user.SigninWebtic(context, email, password, companyId, birthday, gender, surveys, promotion, location, ifSignin, apiListener);
    }

    public void SigninWebticGoogle(String email, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Location location, Boolean ifSignin, ApiListener apiListener) {
        Api.user.SigninWebticGoogle(context, email, token, companyId, birthday, gender, surveys, promotion, location, ifSignin, apiListener);
    }

    public void SigninWebticFacebook(String email, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Location location, Boolean ifSignin, ApiListener apiListener) {
        Api.user.SigninWebticFacebook(context, email, token, companyId, birthday, gender, surveys, promotion, location, ifSignin, apiListener);
    }

    public void SigninGoogle(String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Boolean ifSignin, ApiListener apiListener) {
        Api.user.SigninGoogle(context, token, companyId, birthday, gender, surveys, promotion, ifSignin, apiListener);
    }

    public void SigninFacebook(String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Boolean ifSignin, ApiListener apiListener) {
        Api.user.SigninFacebook(context, token, companyId, birthday, gender, surveys, promotion, ifSignin, apiListener);
    }

    public void RefreshToken(String token, Boolean ifSignin, ApiListener apiListener) {
        Api.user.RefreshToken(context, token, ifSignin, apiListener);
    }

    public void UpdatePushToken(String pushToken, String userJwt, ApiListener apiListener) {
        Api.user.UpdatePushToken(context, pushToken, userJwt, apiListener);
    }

    public void GetProperties(String jwt, ApiListenerDic apiListener) {
        Api.user.GetProperties(context, jwt, apiListener);
    }

    public void GetNotificationsContent(String id, String jwt, ApiListenerDic apiListener) {
        Api.notification.GetNotificationsContent(context, id, jwt, apiListener);
    }

    public void SetNotificationOpened(ArrayList<Integer> ids, String jwt, ApiListener apiListener) {
        Api.notification.SetNotificationOpened(context, ids, jwt, apiListener);
    }

    public void GetAppContent(String tagCode, String jwt, ApiListenerDic apiListener) {
        Api.lab.GetAppContent(context, tagCode, jwt, apiListener);
    }
}
