package com.lorretec.fainotv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * The built-in player: plays the "url" extra full screen.
 */
public class VideoActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        final MyVideoView videoView = (MyVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The view measures 0x0 until it knows the video's size and the screen's.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                videoView.setSizeType(MyVideoView.SURFACE_BEST_FIT, mp.getVideoWidth(), mp.getVideoHeight(), metrics.widthPixels, metrics.heightPixels);
                videoView.start();
            }
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    }
}
