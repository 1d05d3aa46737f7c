// Stand-in for Firebase Analytics. There is no analytics backend: logged events are recorded in
// this process, and getLoggedEvents() shows them (for tests).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
