/*
 * Stand-in for the YouTube Android Player API's base activity (no registry serves that API).
 * It plays nothing: it is a plain Activity, which is all this app's YouTubeActivity needs from it.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
