/*
 * Tests for creating an account. registerScreen goes from the sign-in screen to the registration
 * screen. fill types the name, email, password and three parts of a serial, then presses the right
 * button. register waits for the code mailed through standIn, types it back, and waits for the
 * account, with its data, to reach standIn before following to the intro. The other tests check
 * the home wifi network recorded and the messages shown for bad input.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.midanix.lightwaverf.activity.CodeActivity;
import com.midanix.lightwaverf.activity.IntroActivity;
import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.RegisterActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class RegistrationTest extends AppHarness {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private RegisterActivity registerScreen() {
        launch();
        LoginActivity login = follow();
        login.findViewById(R.id.register_btn).performClick();
        return follow();
    }

    private void fill(RegisterActivity register, String email, String password, String serial3) {
        type(register, R.id.nameTxt, "New User");
        type(register, R.id.emailTxt, email);
        type(register, R.id.passwordTxt, password);
        // The three parts are joined with colons in the pushed account, as the first test checks:
        // AB:CD:EF.
        type(register, R.id.wifi_txt1, "AB");
        type(register, R.id.wifi_txt2, "CD");
        type(register, R.id.wifi_txt3, serial3);
        register.findViewById(R.id.right_btn).performClick();
    }

    /** Registers the account and types back the code the service mailed, which opens the intro. */
    private IntroActivity register(String email) {
        RegisterActivity register = registerScreen();
        fill(register, email, "pass1", "EF");
        CodeActivity code = follow();
        waitFor("the code mail", () -> standIn.codes.containsKey(email));

        type(code, R.id.code_txt, standIn.codes.get(email));
        code.findViewById(R.id.right_btn).performClick();
        // Waits both for the account and for its xml.
        waitFor("the account to reach the service", () -> standIn.accounts.containsKey(email)
                && standIn.accounts.get(email).xml != null);
        return follow();
    }

    @Test
    public void registeringSendsACodeAndPushesTheNewAccount() {
        String email = "new@test.example";
        IntroActivity intro = register(email);
        // Four presses of the right button page through the intro to its end, which finishes it.
        for (int page = 1; page <= 4; page++) {
            intro.findViewById(R.id.right_btn).performClick();
        }

        assertTrue(intro.isFinishing());
        assertEquals("pass1", standIn.accounts.get(email).password);
        assertTrue(standIn.accounts.get(email).xml.contains("AB:CD:EF"));
        assertEquals(email, Home.getAccount().getEmail());
        // The next start goes to the tabs, not the sign-in screen.
        assertTrue(Home.getLoggedIn());
        waitForHub();
    }

    @Test
    public void theWifiNetworkWhereTheCodeIsConfirmedIsTheHomeNetwork() {
        // The platform reports a wifi network's name in quotes.
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The platform wraps the name in quotes; the app stores it without them.
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        register("new@test.example");

        assertEquals("HomeNet", Home.getSSID());
        assertEquals("HomeNet", Home.getCurrentSSID());
        assertTrue(UdpSend.atHome());
    }

    @Test
    public void aWrongCodeAndBadFieldsAreRefused() {
        RegisterActivity register = registerScreen();
        // The serial part G1 brings register_error9 where EF is accepted; the password abc then
        // brings register_error5 where pass1 is accepted.
        fill(register, "new@test.example", "pass1", "G1");
        assertEquals(register.getString(R.string.register_error9), shownMessage());
        fill(register, "new@test.example", "abc", "EF");
        assertEquals(register.getString(R.string.register_error5), shownMessage());

        fill(register, "new@test.example", "pass1", "EF");
        CodeActivity code = follow();
        waitFor("the code mail", () -> standIn.codes.containsKey("new@test.example"));
        // Any code other than the mailed one: 1000, or 1001 when 1000 was mailed.
        String wrong = standIn.codes.get("new@test.example").equals("1000") ? "1001" : "1000";
        type(code, R.id.code_txt, wrong);
        code.findViewById(R.id.right_btn).performClick();
        assertEquals(code.getString(R.string.register_error7), shownMessage());
        // After a wrong code the code screen stays open for another try.
        assertTrue(!code.isFinishing());
    }

    private String shownMessage() {
        // Only the most recent alert dialog is read, so each check must follow the press that
        // showed it.
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(dialog);
        return dialog.getMessage().toString();
    }
}
