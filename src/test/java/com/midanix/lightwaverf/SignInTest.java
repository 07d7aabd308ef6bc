package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TabWidget;

import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.AsyncUDPListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

public class SignInTest extends AppHarness {

    /**
     * With no signed-in account, launch starts the sign-in screen and follow gives that activity.
     */
    private LoginActivity signInScreen() {
        launch();
        LoginActivity login = follow();
        return login;
    }

    private void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        // The click starts the attempt, which goes on while the test waits.
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Waits for the sign-in error (not the progress dialog, also an AlertDialog, shown while it tries). */
    private void waitForSignInError(LoginActivity login) {
        // The null check covers the time before any dialog exists; only a latest dialog whose
        // message is login_error4 ends the wait.
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && login.getString(R.string.login_error4).equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void firstStartSignsInAndLoadsTheHomeFromTheService() throws Exception {
        standIn.putAccount(EMAIL, PASSWORD, resource("home.xml"));
        LoginActivity login = signInScreen();

        type(login, EMAIL, PASSWORD);
        // The login screen finishing marks a successful sign-in.
        waitFor("sign-in to finish", login::isFinishing);

        assertTrue(Home.getLoggedIn());
        assertEquals("Lounge", Home.getZones().get(0).getName());
        assertEquals(android.view.View.VISIBLE, ((TabWidget) main.findViewById(android.R.id.tabs)).getVisibility());
        waitForHub();
    }

    @Test
    public void theNextStartGoesStraightToTheTabsAndPollsTheHub() throws Exception {
        signedIn();
        launch();

        // Null means no sign-in screen was started.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Lounge", ((TextView) ((ViewGroup) Home.zonesActivity.findViewById(R.id.listItems)).getChildAt(0)
                .findViewById(R.id.item_name_view)).getText().toString());
        assertEquals("@?v", waitForUdp("@?v"));
        waitForHub();
    }

    @Test
    public void aHubAnswerThatComesAfterTheAppIsHiddenStartsNoMorePolls() throws Exception {
        signedIn();
        launch();
        waitForHub();
        // The listener is kept before the pause so the test can hand it an answer after the app
        // has stopped it.
        AsyncUDPListener hidden = listener();
        pauseFront(); // the app goes to the background and its listener stops

        // Cleared so only requests sent after the pause count.
        standIn.udpRequests.clear();
        hidden.handleUdpServerMessage("100,?V=\"" + StandIn.VERSION + "\""); // an answer already on its way
        advance(31000);
        Thread.sleep(500);

        assertTrue(standIn.udpRequests.stream().noneMatch(r -> r.contains("@?v")));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() throws Exception {
        standIn.putAccount(EMAIL, PASSWORD, resource("home.xml"));
        LoginActivity login = signInScreen();

        type(login, EMAIL, "wrong");
        waitForSignInError(login);

        assertFalse(login.isFinishing());
        assertFalse(Home.getLoggedIn());
        // A POST to /pullHome was still made, so the refusal came from the service's answer.
        assertTrue(standIn.httpRequests.stream().anyMatch(r -> r.startsWith("POST /pullHome")));
    }

    @Test
    public void aServiceAnswerThatIsNoHomeShowsTheErrorAndStays() throws Exception {
        // The stored home is plain text, not a home document.
        standIn.putAccount(EMAIL, PASSWORD, "Service unavailable");
        LoginActivity login = signInScreen();

        type(login, EMAIL, PASSWORD);
        waitForSignInError(login);

        assertFalse(login.isFinishing());
        assertFalse(Home.getLoggedIn());
    }
}
