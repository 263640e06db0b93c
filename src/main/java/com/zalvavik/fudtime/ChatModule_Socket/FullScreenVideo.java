/*
 * Plays the video whose address arrives as the "videoPath" string extra, parsed with Uri.parse and
 * started at once; the MediaController is attached before start so it supplies pause and seek
 * controls.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvavik.fudtime.R;

/**
 * Plays a video file (extra "videoPath") full screen.
 */
public class FullScreenVideo extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_video);
        VideoView video = findViewById(R.id.videoView);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("videoPath")));
        video.start();
    }
}
