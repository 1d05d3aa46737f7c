package com.gardalio.helper;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application: holds the state manager and starts the libraries that need it.
 */
public class DataManager extends Application {

    private static final Pattern YOUTUBE = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:\\S*&)?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]+)");

    private MyStateManager stateManager;

    @Override
    public void onCreate() {
        super.onCreate();

        stateManager = new MyStateManager();

        FacebookSdk.sdkInitialize(this);
        // Started before any activity is created, since Fresco's views need initialize() first.
        Fresco.initialize(this);
    }

    public MyStateManager getStateManager() {
        return stateManager;
    }

    /**
     * The video id of a youtube.com/watch?v=, youtu.be/ or /embed/ link, null for anything else.
     */
    public static String getYouTubeId(String url) {
        if (url == null)
            return null;

        // Trimmed first, because the pattern is anchored at the start.
        Matcher matcher = YOUTUBE.matcher(url.trim());
        if (matcher.find())
            return matcher.group(1);

        return null;
    }
}
