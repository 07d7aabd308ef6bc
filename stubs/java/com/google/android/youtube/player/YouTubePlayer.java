/*
 * Stand-in for the YouTube Android Player API's player interface (no registry serves that API).
 * It plays nothing; only the members this app's YouTubeActivity uses are declared.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String videoId);

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }
}
