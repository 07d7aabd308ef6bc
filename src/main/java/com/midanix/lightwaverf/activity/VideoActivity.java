package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Plays a fixed streamed video with a buffering dialog until playback is ready.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnPreparedListener {

	private final String TAG = "VideoActivity";

	private Handler handler;
	private VideoView videoView;

	public String video_url = "http://video-host.example/files/lightwave_mobile.mp4";
	private boolean videoPlaying = false;
	private ProgressDialog progressDialog;
	private MediaController mediaController;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);

		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.buffering_video), true);

		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

		videoView = (VideoView) findViewById(R.id.video_vw);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				Log.d(TAG, "Media Player Error "+what+" "+extra);
				Home.userMessage(getResources().getString(R.string.video_error1));
				// Returning true marks the error as handled, so the player's own error dialog is
				// not shown.
				finish();
				return(true);
			}
		});

		handler = new Handler();

		//Callback method called once the url has been set
		try {
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);

			// Parse the video URL
			Uri video = Uri.parse(video_url);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);

			// This listener replaces the activity's own onPrepared, which is therefore never
			// called by the video view.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					videoPlaying = true;
					progressDialog.dismiss();
					videoView.start();
				}

			});

		} catch (Exception e) {
			progressDialog.dismiss();
			Log.d(TAG, "Video Play Error :"+e.getMessage());
		}


		Button back_btn = (Button)findViewById(R.id.left_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches before preparation are ignored because the controller would have nothing to
		// control.
		if (videoPlaying && mediaController != null) {
			if (mediaController.isShowing()) { // if touch display when controller is being shown, hide it
				mediaController.hide();
			} else {
				mediaController.show(); // if touch display when is not being shown, show it
			} 			
		}

		// Returning false leaves the touch unconsumed for other handlers.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		progressDialog.dismiss();

		mediaController.show();

	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		videoView.pause();
		// Hiding the view stops its surface from showing a stale frame while paused.
		videoView.setVisibility(View.GONE);
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		// Closed with the screen, so a video left before it was prepared leaves no window behind.
		progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// Resumes the stream paused and shows the view hidden in onPause; the activity count is
		// kept balanced with the decrement there.
		videoView.setVisibility(View.VISIBLE);
		videoView.resume();
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
