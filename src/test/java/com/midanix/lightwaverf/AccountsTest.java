/*
 * Drives the account switcher end to end on AppHarness: the harness's service gets a second
 * account, which the test adds through HomesActivity, switches to, and then keeps after deleting
 * the first.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.midanix.lightwaverf.activity.HomesActivity;
import com.midanix.lightwaverf.customViews.AccountView;
import com.midanix.lightwaverf.model.Home;

import org.junit.Test;

public class AccountsTest extends AppHarness {

    private static final String SECOND = "second@test.example";

    /**
     * Finds the row HomesActivity built for an email, failing the test when none is shown.
     */
    private AccountView row(HomesActivity homes, String email) {
        ViewGroup rows = homes.findViewById(R.id.homes_lyt);
        for (int i = 0; i < rows.getChildCount(); i++) {
            AccountView row = (AccountView) rows.getChildAt(i);
            if (row.getAccount().getEmail().equals(email)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + email);
    }

    @Test
    public void addSwitchToAndDeleteASecondAccount() throws Exception {
        // The second home is the same resource with Kitchen for Lounge and its own email and
        // password, so the first zone's name tells which home is loaded.
        standIn.putAccount(SECOND, "pw2", resource("home.xml").replace("Lounge", "Kitchen")
                .replace(EMAIL, SECOND).replace(">" + PASSWORD + "<", ">pw2<"));
        signedIn();
        launch();
        Home.zonesActivity.findViewById(R.id.switchhome_btn).performClick();
        HomesActivity homes = follow();

        ((EditText) homes.findViewById(R.id.name_txt)).setText(SECOND);
        ((EditText) homes.findViewById(R.id.pwd_txt)).setText("pw2");
        homes.findViewById(R.id.new_btn).performClick();
        waitFor("the second account", () -> Home.getAccounts().size() == 2);
        // Adding leaves the first account active, so its Lounge zone must still be loaded.
        waitFor("the switch back", () -> Home.getEmail().equals(EMAIL));
        assertEquals("Lounge", Home.getZones().get(0).getName());

        row(homes, SECOND).findViewById(R.id.switch_btn).performClick();
        waitFor("the switch", homes::isFinishing);
        assertEquals(SECOND, Home.getEmail());
        assertEquals("Kitchen", Home.getZones().get(0).getName());

        back();
        Home.zonesActivity.findViewById(R.id.switchhome_btn).performClick();
        homes = follow();
        homes.findViewById(R.id.edit_btn).performClick();
        // Deleting the active account is allowed because two exist; only the second remains, in
        // the list and in Home.
        row(homes, EMAIL).findViewById(R.id.delete_btn).performClick();
        assertEquals(1, Home.getAccounts().size());
        assertEquals(1, ((ViewGroup) homes.findViewById(R.id.homes_lyt)).getChildCount());
        assertEquals(SECOND, Home.getAccounts().get(0).getEmail());
    }
}
