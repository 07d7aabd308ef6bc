/*
 * Stand-in for the YouTube Android Player API's initialization result (no registry serves that
 * API). It plays nothing. The stand-in player never fails to initialize, so no result is ever made.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
