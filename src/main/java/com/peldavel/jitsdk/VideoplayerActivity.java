/*
 * Shows a single video full screen and closes itself when playback ends. onCreate builds the
 * layout in code, attaches a MediaController, picks how to load the "videourl" extra and starts
 * playback; onCompletion then finishes the activity.
 */
package com.peldavel.jitsdk;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the "videourl" extra full screen: a downloaded file by its path, or the remote address
 * with the user's token. The screen closes when the video ends.
 */
public class VideoplayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The frame's black background fills the space around a video whose shape differs from the
        // screen's.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(this);

        String videoUrl = getIntent().getStringExtra("videourl");
        // Only http and https addresses take the URI route, which can carry request headers;
        // anything else, such as a downloaded file's path, is opened as a local path.
        if (URLUtil.isNetworkUrl(videoUrl)) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + JitSDK.getInstance(this).getUserJwt());
            videoView.setVideoURI(Uri.parse(videoUrl), headers);
        } else {
            videoView.setVideoPath(videoUrl);
        }
        // start may be called before preparing finishes; VideoView begins playback once the video
        // is ready.
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }
}
