/*
 * onCreate reads the video id and starts the player view with the developer key; the player
 * answers later through the two listener methods, so the id must be in its field before initialize
 * is called.
 */
package com.midanix.lightwaverf.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.midanix.lightwaverf.DeveloperKey;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Plays the YouTube video whose id comes in the "video" extra.
 */
public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	private final String TAG = "YouTubeActivity";

	/**
	 * Null when the intent has no "video" extra; the player then starts with nothing cued.
	 */
	private String video;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_activity);

		video = getIntent().getStringExtra("video");

		YouTubePlayerView youtube_view = (YouTubePlayerView) findViewById(R.id.youtube_view);
		youtube_view.initialize(DeveloperKey.DEVELOPER_KEY, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// A restored player carries on with the video it had.
		if (!wasRestored && video != null) {
			// cueVideo loads the video without playing it, so playback waits for the user to press
			// play.
			player.cueVideo(video);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// The reason's name follows the message, e.g. "... (SERVICE_MISSING)".
		Toast.makeText(this, getString(R.string.video_error1) + " (" + errorReason + ")", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}
}
