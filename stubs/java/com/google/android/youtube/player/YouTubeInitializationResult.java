// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player failed
// to start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_DISABLED,
    NETWORK_ERROR,
    INVALID_APPLICATION_SIGNATURE
}
