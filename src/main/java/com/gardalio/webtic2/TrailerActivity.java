/*
 * Plays a trailer whose location comes from the "url" extra, either in an embedded YouTube player
 * when the "type" extra is "youtube" or in a VideoView with media controls. The unused view is
 * hidden. The activity closes itself when there is no url, when the YouTube player fails to
 * initialise, or when VideoView playback completes.
 */
package com.gardalio.webtic2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class TrailerActivity extends YouTubeBaseActivity implements MediaPlayer.OnCompletionListener {

    private String url = null;
    private VideoView mVV;
    private YouTubePlayerView yVV;
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trailer_activity);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            url = extras.getString("url");
            // Without a "type" the url is a path for the VideoView.
            type = extras.getString("type", "");
        }

        if(url != null) {
            mVV = (VideoView) findViewById(R.id.videoview);
            yVV = (YouTubePlayerView) findViewById(R.id.youtubeview);

            // In the YouTube branch the url extra is passed to loadVideo, so it has to hold a
            // YouTube video id rather than a web address.
            if(type.equals("youtube")) {
                mVV.setVisibility(View.GONE);
                yVV.setVisibility(View.VISIBLE);
                // The player is initialised with the key stored in R.string.maps_api_key; the
                // video is loaded only after initialisation succeeds.
                yVV.initialize(getString(R.string.maps_api_key), new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer youTubePlayer, boolean b) {
                        youTubePlayer.loadVideo(url);

                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult youTubeInitializationResult) {
                        // If initialisation fails the activity closes instead of showing an empty
                        // player.
                        finish();
                    }
                });
            }
            else
            {
                mVV.setVisibility(View.VISIBLE);
                yVV.setVisibility(View.GONE);
                // The MediaController is anchored to the VideoView and drives it, giving the user
                // play, pause and seek controls over the local playback.
                MediaController controller = new MediaController(this);
                controller.setAnchorView(mVV);
                controller.setMediaPlayer(mVV);
                mVV.setMediaController(controller);
                // Registering this activity as the completion listener makes the screen close when
                // the video ends.
                mVV.setOnCompletionListener(this);
                mVV.setVideoPath(url);
                mVV.requestFocus();
                mVV.start();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Stops the VideoView's playback and closes the activity; it uses mVV, which is set only when
     * a url was supplied.
     */
    public void stopPlaying(){
        mVV.stopPlayback();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }
}
