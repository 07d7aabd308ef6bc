/*
 * Tests how the hub's network decides the command path. A test home whose hub is on "HomeNet" is
 * signed in, then supplicant broadcasts with shadowed wifi info move the phone on or off a
 * network. On the home network, stop-all goes over UDP; with no wifi it goes as an HTTP POST to
 * the service and not over UDP. With the network check in Settings turned off, UDP is used on a
 * different network too.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.activity.SettingsActivity;
import com.midanix.lightwaverf.model.Home;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiReceiverTest extends AppHarness {

    /**
     * The hub command the events tab's stop button sends.
     */
    private static final String STOP_ALL = "!FcP\"*\"";

    /** Signs in to the test home, whose hub is on the network "HomeNet", and starts the app. */
    private void startAtHomeNet() throws Exception {
        // Works only while house.json holds exactly "ssid":""; otherwise replace changes nothing
        // and the hub keeps no network.
        signedIn(EMAIL, resource("house.json").replace("\"ssid\":\"\"", "\"ssid\":\"HomeNet\""));
        launch();
        waitForHub();
    }

    /** The phone joins a wifi network: the supplicant reports it connected. */
    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The connection info is set before the broadcast so the receiver reads the new SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        supplicant(true);
    }

    private void supplicant(boolean connected) {
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected));
        idle();
    }

    /** Stops all events on the events tab: one command, sent over UDP or over HTTP. */
    private void stopAllEvents(EventsActivity events) {
        // Cleared first so the checks after see only this command.
        standIn.udpRequests.clear();
        standIn.httpRequests.clear();
        events.findViewById(R.id.stop_btn).performClick();
    }

    private void waitForHttpCommand() {
        waitFor("the service to get a command", () -> standIn.httpRequests.stream().anyMatch(r -> r.startsWith("POST /command")));
    }

    @Test
    public void joiningTheHomeNetworkSendsOverUdpAndLeavingWifiOverTheService() throws Exception {
        startAtHomeNet();
        EventsActivity events = tab(1);

        joinWifi("HomeNet");
        waitFor("the network name", () -> Home.getCurrentSSID().equals("HomeNet"));
        stopAllEvents(events);
        waitForUdp(STOP_ALL);

        supplicant(false);
        // No polling: idle() in supplicant has already run the broadcast, and the name reads "no
        // wifi".
        assertEquals("no wifi", Home.getCurrentSSID());
        stopAllEvents(events);
        waitForHttpCommand();
        // UDP lines are matched by their end, so no STOP_ALL went over UDP while off wifi.
        assertFalse(standIn.udpRequests.stream().anyMatch(r -> r.endsWith(STOP_ALL)));
    }

    @Test
    public void withTheNetworkCheckOffCommandsGoOverUdpOnAnyNetwork() throws Exception {
        startAtHomeNet();
        joinWifi("CafeNet");
        waitFor("the network name", () -> Home.getCurrentSSID().equals("CafeNet"));

        SettingsActivity settings = tab(4);
        // One tap turns the network check off, so CafeNet no longer forces the service path.
        settings.findViewById(R.id.ssid_chk).performClick();
        stopAllEvents(tab(1));

        waitForUdp(STOP_ALL);
    }
}
