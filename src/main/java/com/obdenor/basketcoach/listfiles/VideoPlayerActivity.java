/*
 * Plays the video whose URI string arrives in the "PLAY_DIR" extra in a full-screen VideoView. It
 * returns to the caller when playback ends. The source and completion listener are set before
 * start(), so the end of playback always reaches onCompletion. onCompletion then sets RESULT_OK
 * and finishes.
 */
package com.obdenor.basketcoach.listfiles;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.obdenor.basketcoach.R;

public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener {

    private VideoView mVideoView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        mVideoView = (VideoView) findViewById(R.id.surfacevideoview);

        // full screen
        mVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // Recuperam la ruta del vídeo passada per paràmetre.
        String s = getIntent().getExtras().getString("PLAY_DIR");
        Log.d("Video", "ruta: " + s);

        mVideoView.setVideoURI(Uri.parse(getIntent().getExtras().getString(
                "PLAY_DIR")));
        mVideoView.setOnCompletionListener(this);
        mVideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // RESULT_OK is reported only when playback completes. Leaving with back keeps the
        // activity's default cancelled result.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
