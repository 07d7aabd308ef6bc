/*
 * Tests the video screen reached from the sign-in screen's video button. A buffering progress
 * dialog shows until the VideoView reports it is prepared, then playback starts; the left button
 * closes the screen. A playback error closes it with a toast, and after leaving and returning the
 * video view is visible again. Robolectric's VideoView plays nothing, so the player's callbacks
 * are fired by hand.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends AppHarness {

    /** A first start shows the sign-in screen; its video button opens the video. */
    private Intent videoIntentFromSignIn() {
        launch();
        LoginActivity login = follow();
        login.findViewById(R.id.video_btn).performClick();
        // peek leaves the intent queued, so follow() can still start the screen from it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private VideoActivity videoFromSignIn() {
        videoIntentFromSignIn();
        return follow();
    }

    @Test
    public void theSignInVideoPlaysWithItsControlsAndGoesBack() {
        VideoActivity video = videoFromSignIn();
        VideoView view = (VideoView) video.findViewById(R.id.video_vw);
        ShadowVideoView player = shadowOf(view);
        ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();

        // The URI the screen hands to the VideoView.
        assertEquals("http://video-host.example/files/lightwave_mobile.mp4", player.getVideoURIString());
        assertTrue(buffering.isShowing());
        // The play/pause/seek controls belong to the view and sit over it (Robolectric's VideoView
        // opens no player, so they cannot be shown here).
        MediaController controls = ReflectionHelpers.getField(view, "mMediaController");
        assertSame(view, ReflectionHelpers.getField(controls, "mAnchor"));

        // Firing the prepared callback stands for the stream being ready: the dialog is dismissed
        // and playback started.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(buffering.isShowing());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.findViewById(R.id.left_btn).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void aStreamThatCannotPlayIsReportedAndCloses() {
        VideoActivity video = videoFromSignIn();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_vw));

        // An error with these codes makes the screen finish and toast video_error1.
        player.getOnErrorListener().onError(null, 1, -1004);

        assertTrue(video.isFinishing());
        assertEquals(video.getString(R.string.video_error1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVideoShowsAgainWhenTheUserComesBackToIt() {
        // Built straight from the sign-in intent; setup() runs the screen through create, start
        // and resume.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, videoIntentFromSignIn()).setup();

        video.pause().stop().restart().resume(); // the user leaves the screen and returns

        assertEquals(View.VISIBLE, video.get().findViewById(R.id.video_vw).getVisibility());
    }
}
