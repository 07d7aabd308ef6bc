package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.midanix.lightwaverf.activity.CodeActivity;
import com.midanix.lightwaverf.activity.IntroActivity;
import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.RegisterActivity;
import com.midanix.lightwaverf.model.Home;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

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
        type(register, R.id.wifi_txt1, "AB");
        type(register, R.id.wifi_txt2, "CD");
        type(register, R.id.wifi_txt3, serial3);
        register.findViewById(R.id.right_btn).performClick();
    }

    @Test
    public void registeringSendsACodeAndPushesTheNewAccount() {
        String email = "new@test.example";
        RegisterActivity register = registerScreen();
        fill(register, email, "pass1", "EF");
        CodeActivity code = follow();
        waitFor("the code mail", () -> standIn.codes.containsKey(email));

        type(code, R.id.code_txt, standIn.codes.get(email));
        code.findViewById(R.id.right_btn).performClick();
        waitFor("the account to reach the service", () -> standIn.accounts.containsKey(email)
                && standIn.accounts.get(email).xml != null);
        IntroActivity intro = follow();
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
    public void aWrongCodeAndBadFieldsAreRefused() {
        RegisterActivity register = registerScreen();
        fill(register, "new@test.example", "pass1", "G1");
        assertEquals(register.getString(R.string.register_error9), shownMessage());
        fill(register, "new@test.example", "abc", "EF");
        assertEquals(register.getString(R.string.register_error5), shownMessage());

        fill(register, "new@test.example", "pass1", "EF");
        CodeActivity code = follow();
        waitFor("the code mail", () -> standIn.codes.containsKey("new@test.example"));
        String wrong = standIn.codes.get("new@test.example").equals("1000") ? "1001" : "1000";
        type(code, R.id.code_txt, wrong);
        code.findViewById(R.id.right_btn).performClick();
        assertEquals(code.getString(R.string.register_error7), shownMessage());
        assertTrue(!code.isFinishing());
    }

    private String shownMessage() {
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(dialog);
        return dialog.getMessage().toString();
    }
}
