package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.EnergyActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The energy meter. Nothing in the app opens it: it opens by intent, here over the main screen
 * once the app is connected to the hub, with the main screen left resumed. (Paused first, as a
 * device does, the main screen's listener is restarted and takes the hub's first answer, the
 * meter's, for a sign that the hub is there: the UDP reading never shows.)
 */
public class EnergyTest extends AppHarness {

    /**
     * Built only by meterScreen; the test that opens the meter by its own path leaves this null.
     */
    private ActivityController<EnergyActivity> meter;

    @Before
    public void noReadingYet() {
        // Home keeps the last reading in a static, which the screen shows until a new one comes.
        Arrays.fill(Home.meterValues, 0);
    }

    @After
    public void closeMeter() {
        // Tests that never opened the meter have nothing to stop.
        if (meter != null) {
            meter.pause(); // stops its 10 s java.util.Timer
        }
    }

    /** The main screen connected, the hub's lamp on (100 W), then the meter opened. */
    private EnergyActivity meterScreen(boolean remote) throws Exception {
        signedIn();
        launch();
        waitForHub();
        // The lamp on puts 100 W on the hub, which the meter shows as 0.10 kW.
        standIn.command("R1D1F1");
        // Set before the meter is built, because its first fetch goes out as it opens.
        UdpSend.setRemote(remote); // the settings' remote check box
        // Opened straight over the main screen, which stays resumed (see the class comment).
        meter = Robolectric.buildActivity(EnergyActivity.class, new Intent(main, EnergyActivity.class)).setup();
        return meter.get();
    }

    private static String text(EnergyActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void theMeterReadsTheHubOverUdp() throws Exception {
        EnergyActivity screen = meterScreen(false);

        waitFor("the reading", () -> text(screen, R.id.kw_txt).equals("0.10"));
        // The reading must come over UDP and never from the web service.
        assertTrue(standIn.udpRequests.contains("999,@?W"));
        assertFalse(standIn.httpRequests.stream().anyMatch(r -> r.startsWith("POST /meter")));
        assertNotEquals(Typeface.DEFAULT, ((TextView) screen.findViewById(R.id.kw_txt)).getTypeface()); // digital.ttf
    }

    @Test
    public void inRemoteModeTheMeterReadsTheWebService() throws Exception {
        EnergyActivity screen = meterScreen(true);

        waitFor("the reading", () -> text(screen, R.id.kw_txt).equals("0.10"));
        assertTrue(standIn.httpRequests.contains("POST /meter HTTP/1.1"));
        assertFalse(standIn.udpRequests.contains("999,@?W"));
    }

    @Test
    public void aWebReadingThatFailsIsTriedAgainAtTheNextPoll() throws Exception {
        // Kept so the finally block can put it back for the other tests.
        String url = System.getProperty("meter.url");
        System.setProperty("meter.url", "http://127.0.0.1:1/meter"); // nothing listens there
        EnergyActivity screen;
        try {
            screen = meterScreen(true); // its first fetch takes the url as it opens
        } finally {
            // Restored at once: only the fetch made on opening hits the dead port, so a 0.10 can
            // come only from a later poll.
            System.setProperty("meter.url", url);
        }

        waitFor("the next poll's reading", () -> text(screen, R.id.kw_txt).equals("0.10"));
    }

    @Test
    public void aTapSwitchesBetweenEnergyAndCost() throws Exception {
        EnergyActivity screen = meterScreen(false);
        waitFor("the reading", () -> text(screen, R.id.kw_txt).equals("0.10"));
        // The whole meter layout takes the tap; a second tap switches back.
        screen.findViewById(R.id.energy_lyt).performClick();

        assertEquals(app.getString(R.string.cost_per_hour), text(screen, R.id.kw_lbl));
        assertEquals("0.9", text(screen, R.id.cph1_txt)); // 0.1 kW at 9.0 a kWh
        assertEquals(View.VISIBLE, screen.findViewById(R.id.disk1_lyt).getVisibility());
        // The kW figure is hidden while the cost shows, not removed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.kw_txt).getVisibility());

        screen.findViewById(R.id.energy_lyt).performClick();
        assertEquals(app.getString(R.string.kw_h), text(screen, R.id.kw_lbl));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.kw_txt).getVisibility());
    }

    @Test
    public void leavingTheMeterCountsItOutOnce() throws Exception {
        signedIn();
        launch();
        waitForHub();
        // Counted with only the main screen and its tab visible.
        int visible = Home.getActivityCount();
        // Paused first, as a device does; this test reads no UDP value, so the restarted listener
        // does no harm.
        pauseFront();
        open(new Intent(main, EnergyActivity.class));
        // Back must bring the count to its old value, not one below it.
        back();

        // Only the main screen and its tab are visible again.
        assertEquals(visible, Home.getActivityCount());
    }
}
