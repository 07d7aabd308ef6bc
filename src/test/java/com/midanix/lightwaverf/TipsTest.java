/*
 * Tests the tips shown as toasts: a tip shows once, when its screen comes in front, and is then
 * marked seen in the "home" preferences so it does not show again. Settings' show-tips box turns
 * tips off; while off, none shows and none is marked, so a tip still unseen shows once the box is
 * tapped back on.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.activity.SettingsActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TipsTest extends AppHarness {

    /** Taps the first zone on the home tab; the zone screen comes in front. */
    private void openFirstZone() {
        ZonesActivity zones = tab(0);
        ((LinearLayout) zones.findViewById(R.id.listItems)).getChildAt(0).performClick();
        follow();
        idle();
    }

    /** Taps Settings' "show tips" box. */
    private void switchTips() {
        SettingsActivity settings = tab(4);
        settings.findViewById(R.id.showtips_chk).performClick();
    }

    /**
     * The key is "help" followed by the string resource's int id; a tip never marked reads false.
     */
    private boolean markedSeen(int resId) {
        return app.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("help" + resId, false);
    }

    private void signedInAndStarted() throws Exception {
        signedIn();
        launch();
    }

    @Test
    public void aZonesTipShowsOnceWhenTheZoneIsInFront() throws Exception {
        signedInAndStarted();
        openFirstZone();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.help2)));
        assertTrue(markedSeen(R.string.help2));

        // Clears earlier toasts so the check after reopening sees only what that reopening showed.
        ShadowToast.reset();
        back();
        openFirstZone();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.help2)));
    }

    @Test
    public void tipsSwitchedOffShowNoneAndKeepThemForLater() throws Exception {
        signedInAndStarted();
        // Tips are on at start, as the first test shows, so one tap switches them off.
        switchTips();

        openFirstZone();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.help2)));
        assertFalse(markedSeen(R.string.help2));

        back();
        // A second tap switches tips back on; help2 was never marked, so it shows.
        switchTips();
        openFirstZone();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.help2)));
    }
}
