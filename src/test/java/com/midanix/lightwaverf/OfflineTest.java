/*
 * One test of the offline screen. It stops standIn after the sign-in screen has opened, so the
 * sign-in request cannot reach the web service. Once the app starts OfflineActivity, the test
 * checks its message and that OK finishes it.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.OfflineActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The offline screen, opened when the web service cannot be reached. */
public class OfflineTest extends AppHarness {

    @Test
    public void aRequestTheServiceCannotTakeOpensTheOfflineScreenAndOkClosesIt() throws Exception {
        launch();
        // The app starts on the sign-in screen because no account is signed in.
        LoginActivity login = follow();
        // The next test starts another stand-in.
        standIn.stop();
        standIn = null;

        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The offline screen starts only when the request fails, so the test polls until it is the
        // next activity started.
        waitFor("the offline screen", () -> {
            // peek leaves the intent queued, so follow can still start it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(OfflineActivity.class.getName());
        });

        OfflineActivity offline = follow();
        assertEquals(offline.getString(R.string.offline_message),
                ((TextView) offline.findViewById(R.id.message_txt)).getText().toString());
        offline.findViewById(R.id.ok_btn).performClick();
        assertTrue(offline.isFinishing());
    }
}
