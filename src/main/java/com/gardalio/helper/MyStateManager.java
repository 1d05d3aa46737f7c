package com.gardalio.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;

import com.gardalio.webtic2.R;
import com.peldavel.jitsdk.JitSDK;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * State of the running app, one instance held by DataManager. The favourites are kept in
 * SharedPreferences, everything else lasts as long as the process.
 */
public class MyStateManager {

    private static final String PREFS = "MyStateManager";
    private static final String PREF_PREFERITI = "preferiti";

    // Deep links, set by MainActivity and cleared by the container that opens them
    public static boolean showCinema = false;
    public static String showCinemaId = null;
    public static boolean showFilm = false;
    public static boolean showSchedaFilm = false;
    public static String showFilmId = null;

    private boolean interstitialLoaded = false;
    private JSONObject mobileAdvPages = null;
    private int homeTab = -1;
    private Location coordCur = null;
    private String userNotification = null;
    private String userNotificationBarcode = null;
    /**
     * Set by each tab's onResume, so it names the tab resumed last.
     */
    private BaseContainerFragment curFragment = null;

    /**
     * Held only in memory, so a new process starts logged out with no credentials.
     */
    private boolean isLogged = false;
    private String webticUser = null;
    private String webticPassword = null;
    private String webticGoogle = null;
    private String webticFacebook = null;

    public boolean getInterstitialLoaded() {
        return interstitialLoaded;
    }

    public void setInterstitialLoaded(boolean interstitialLoaded) {
        this.interstitialLoaded = interstitialLoaded;
    }

    /**
     * The device id, kept for the life of the install: the SDK's, so the app and the SDK name
     * the device alike.
     */
    public String GetUdid(Context context) {
        return JitSDK.getInstance(context).GetUdid();
    }

    public JSONObject getMobileAdvPages() {
        return mobileAdvPages;
    }

    public void setMobileAdvPages(JSONObject mobileAdvPages) {
        this.mobileAdvPages = mobileAdvPages;
    }

    public int getHomeTab() {
        return homeTab;
    }

    public Location getCoordCur() {
        return coordCur;
    }

    public void setCoordCur(Location coordCur) {
        this.coordCur = coordCur;
    }

    public String getUserNotification() {
        return userNotification;
    }

    public void setUserNotification(String userNotification) {
        this.userNotification = userNotification;
    }

    public String getUserNotificationBarcode() {
        return userNotificationBarcode;
    }

    public void setUserNotificationBarcode(String userNotificationBarcode) {
        this.userNotificationBarcode = userNotificationBarcode;
    }

    public BaseContainerFragment getCurFragment() {
        return curFragment;
    }

    public void setCurFragment(BaseContainerFragment curFragment) {
        this.curFragment = curFragment;
    }

    /**
     * Tints the drawable with the primary colour and returns it.
     */
    public Drawable setPrimaryDrawableColor(Context context, Drawable drawable) {
        return setDrawableColor(context, drawable, context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Tints the drawable in place and returns it.
     */
    public Drawable setDrawableColor(Context context, Drawable drawable, int color) {
        // mutate() first, so the tint does not change other drawables sharing the same resource
        // state.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Ids of the favourite cinemas.
     */
    public ArrayList<String> getPreferiti(Context context) {
        // Stored as one string of ids joined by newlines: ["12","7"] is "12\n7". Ids must not
        // contain a newline.
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_PREFERITI, "");
        ArrayList<String> preferiti = new ArrayList<String>();
        // "" means none, since "".split gives [""], not an empty list.
        if (!saved.equals(""))
            preferiti.addAll(Arrays.asList(saved.split("\n")));
        return preferiti;
    }

    /**
     * Adds the cinema to the favourites, or removes it if it is there; true when added.
     */
    public boolean switchPreferito(Context context, String cinemaId) {
        ArrayList<String> preferiti = getPreferiti(context);
        // remove is true when the id was there, so added is its opposite. A new id goes to the
        // end; only the first copy of a duplicate is removed.
        boolean added = !preferiti.remove(cinemaId);
        if (added)
            preferiti.add(cinemaId);
        // Saved with apply(), so the file is written in the background. A later getPreferiti sees
        // the change at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_PREFERITI, TextUtils.join("\n", preferiti)).apply();
        return added;
    }

    public boolean getIsLogged() {
        return isLogged;
    }

    /**
     * Logging out also forgets the credentials handed to the YorCode tab.
     */
    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
        // Only logging out clears them; setting true keeps whatever credentials were set.
        if (!isLogged) {
            webticUser = null;
            webticPassword = null;
            webticGoogle = null;
            webticFacebook = null;
        }
    }

    public String getWebticUser() {
        return webticUser;
    }

    public void setWebticUser(String webticUser) {
        this.webticUser = webticUser;
    }

    public String getWebticPassword() {
        return webticPassword;
    }

    public void setWebticPassword(String webticPassword) {
        this.webticPassword = webticPassword;
    }

    public String getWebticGoogle() {
        return webticGoogle;
    }

    public void setWebticGoogle(String webticGoogle) {
        this.webticGoogle = webticGoogle;
    }

    public String getWebticFacebook() {
        return webticFacebook;
    }

    public void setWebticFacebook(String webticFacebook) {
        this.webticFacebook = webticFacebook;
    }
}
