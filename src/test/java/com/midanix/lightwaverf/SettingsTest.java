package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.ActionErrorActivity;
import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.SettingsActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The settings tab. */
public class SettingsTest extends AppHarness {

    /**
     * An account address for which the impulses-per-kWh field and button are shown; for EMAIL the
     * tests below find them gone.
     */
    private static final String DEBUG_EMAIL = "tester@debug.example";

    /**
     * The default time zone from before a test changed it; only the time-zone test sets it, so it
     * stays null otherwise and restoreTimeZone does nothing.
     */
    private TimeZone zone;

    @After
    public void restoreTimeZone() {
        // TimeZone.setDefault is JVM-wide, so leaving Bogota in place would change the times that
        // later tests in the same run see.
        if (zone != null) {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * The account is signed in before launch so the app starts straight on its tabs; the test then
     * waits for the hub to answer and hands back tab 4, the settings screen.
     */
    private SettingsActivity settingsTab(String email) throws Exception {
        signedIn(email, resource("house.json"));
        launch();
        waitForHub();
        return tab(4);
    }

    private SettingsActivity settingsTab() throws Exception {
        return settingsTab(EMAIL);
    }

    /**
     * Only sets the field's text; nothing is saved until the test clicks the field's button.
     */
    private void type(SettingsActivity s, int field, String text) {
        ((EditText) s.findViewById(field)).setText(text);
    }

    private String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Presses a button of the confirmation the last tap opened. */
    private void answer(int which) {
        // Takes the most recent AlertDialog, so it must be called right after the click that opens
        // the confirmation, or an older dialog would be answered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no confirmation was shown", dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Runs what the button queued on the main looper, so the effects of Yes or No are in place
        // before the test's next assertion.
        idle();
    }

    /** Waits until the message has been shown: messages already showing go first, 3 s or more each. */
    private void waitForMessage(int resId) {
        String text = app.getString(resId);
        waitFor("the message \"" + text + "\"", () -> {
            // showedToast looks at every toast shown so far, so a message that appeared before the
            // wait began still counts.
            if (ShadowToast.showedToast(text)) {
                return true;
            }
            // Each miss moves the clock on 3 s, letting the toast now showing end and the next
            // queued one appear; waitFor keeps calling this until the text turns up.
            advance(3000);
            return false;
        });
    }

    /** The home as the app saved it in its files dir. */
    private JSONObject savedConfig() throws Exception {
        // Parses the file again on each call, so it shows what the app wrote rather than what Home
        // holds.
        return new JSONObject(savedHouse()).getJSONObject("config");
    }

    @Test
    public void theNameIsSavedAndShown() throws Exception {
        SettingsActivity s = settingsTab();
        type(s, R.id.name_txt, "Smith House");
        s.findViewById(R.id.name_btn).performClick();

        // The saved name is shown in the label that email_lbl names.
        assertEquals("Smith House", text(s, R.id.email_lbl));
        assertEquals("Smith House", savedConfig().getString("name"));
        waitForMessage(R.string.message12);
    }

    @Test
    public void theElectricityRateIsSaved() throws Exception {
        SettingsActivity s = settingsTab();
        type(s, R.id.elecrate_txt, "14.5");
        s.findViewById(R.id.elecrate_btn).performClick();

        assertEquals(14.5, savedConfig().getJSONObject("unitPricing").getDouble("elec"), 0.001);
        // The rate is checked both in the file and in Home, as a float within 0.001.
        assertEquals(14.5f, Home.getElecRate(), 0.001f);
    }

    @Test
    public void aDebugAccountSendsImpulsesPerKwhToTheHub() throws Exception {
        SettingsActivity s = settingsTab(DEBUG_EMAIL);
        // Visible only because the account is DEBUG_EMAIL.
        assertEquals(View.VISIBLE, s.findViewById(R.id.impkwh_txt).getVisibility());
        type(s, R.id.impkwh_txt, "1600");
        s.findViewById(R.id.impkwh_btn).performClick();

        // waitForUdp gives the first request to the hub that starts with the prefix; here that
        // prefix is followed by the typed 1600.
        assertEquals("!ReD1F*kP1600", waitForUdp("!ReD1F*kP"));
        waitFor("the hub to store it", () -> "1600".equals(standIn.settings.get("imp_kwh")));
        assertEquals(1600, savedConfig().getJSONObject("unitPricing").getInt("impkwh"));
    }

    @Test
    public void impulsesPerKwhOutsideTheRangeAreRefused() throws Exception {
        SettingsActivity s = settingsTab(DEBUG_EMAIL);
        // 4001 is refused, so the click ends in impkwh_error instead of a send.
        type(s, R.id.impkwh_txt, "4001");
        s.findViewById(R.id.impkwh_btn).performClick();

        waitForMessage(R.string.impkwh_error);
        // Home keeps 1000 and no request with the impulses prefix reached the hub.
        assertEquals(1000, Home.getImpKwh());
        assertTrue(standIn.udpRequests.stream().noneMatch(r -> r.contains("ReD1F*kP")));
    }

    @Test
    public void impulsesPerKwhAreHiddenFromOtherAccounts() throws Exception {
        SettingsActivity s = settingsTab();
        assertEquals(View.GONE, s.findViewById(R.id.impkwh_txt).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.impkwh_btn).getVisibility());
    }

    @Test
    public void registeringWithTheHubShowsItsAnswer() throws Exception {
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.wifi_btn).performClick();

        // The registration button sends 998,@?v to the hub; message18 is the toast for its answer.
        waitFor("the hub to get the request", () -> standIn.udpRequests.contains("998,@?v"));
        waitForMessage(R.string.message18);
    }

    @Test
    public void theRegistrationAnswerIsNotTakenForAFailedAction() throws Exception {
        SettingsActivity s = settingsTab();
        // An earlier command the hub refused is kept as the last error, and was shown once.
        UdpSend.send("R1D1FdP40|Lounge|Lamp");
        waitFor("the refused command's error screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(ActionErrorActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.wifi_btn).performClick();
        waitForMessage(R.string.message18);
        // Null means the registration answer started no second error screen, so it was not taken
        // for the answer to the refused command.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Gives every Geocoder the address of the place the tests put the phone. */
    @Implements(Geocoder.class)
    public static class LondonGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Returning true tells the app a geocoder is available, so it asks for an address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setLocality("London");
            address.setCountryName("United Kingdom");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = LondonGeocoder.class)
    public void theLocationGoesToTheHomeAndTheHub() throws Exception {
        // Permissions, the enabled provider and the last known fix are set before the tab opens,
        // since the location label already shows the place when the tab first appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5072);
        here.setLongitude(-0.1276);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SettingsActivity s = settingsTab();
        // The label text is also the failure message, so a failed assertion shows what was
        // displayed.
        assertTrue(text(s, R.id.location_lbl), text(s, R.id.location_lbl).contains("(London, United Kingdom)"));

        s.findViewById(R.id.saveGPS_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // 51.5072 and -0.1276 reach the hub rounded to two decimals and padded to three integer
        // digits: 051.51 and -000.13.
        assertEquals("!FpP\"051.51,-000.13\"", waitForUdp("!FpP"));
        waitFor("the hub to store it", () -> "051.51,-000.13".equals(standIn.settings.get("location")));
        // Home keeps the geocoded city and the same rounded strings.
        assertEquals("London", Home.getCity());
        assertEquals("051.51", Home.getLat());
        assertEquals("-000.13", Home.getLon());
    }

    @Test
    public void theTimeZoneGoesToTheHubAsHoursFromZeroTo23() throws Exception {
        // Saved before the change so restoreTimeZone can put it back.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // UTC-5, no summer time
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.saveTimeZone_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // The hub gets the offset as an hour from 0 to 23: -5 plus 24 gives 19.
        waitFor("the hub to get the offset", () -> "19".equals(standIn.settings.get("timezone")));
        // Home keeps the signed offset, -5, at the end of its time-zone string.
        assertTrue(Home.getTimeZone(), Home.getTimeZone().endsWith("|-5"));
    }

    @Test
    public void eventsAndTimersAreSentToTheHubAgain() throws Exception {
        SettingsActivity s = settingsTab();
        // An event placed on the hub before the resend; it is gone afterwards, so the resend
        // replaces the hub's events rather than adding to them.
        standIn.events.put("Old", "!R1D1F1,00:00:00");
        s.findViewById(R.id.events_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // One every 2 s on a java.util.Timer.
        waitFor("the timer to reach the hub", () -> standIn.timers.containsKey("T1"));
        // Only Movie is left, with its two actions in order.
        assertEquals(Collections.singleton("Movie"), standIn.events.keySet());
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:05", standIn.events.get("Movie"));
        assertTrue(standIn.udpRequests.stream().anyMatch(r -> r.endsWith(",!FxP\"*\"")));
    }

    @Test
    public void theHomeIsSavedToTheWebService() throws Exception {
        SettingsActivity s = settingsTab();
        // The name is only typed, not saved with its own button, yet the pushed XML carries it.
        type(s, R.id.name_txt, "Pushed Home");
        s.findViewById(R.id.saveSettingsToWebServer).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // The account entry exists only after the push, since this test never put one.
        waitFor("the push", () -> standIn.accounts.containsKey(EMAIL));
        String xml = standIn.accounts.get(EMAIL).xml;
        assertTrue(xml.contains("<string>Pushed Home</string>"));
        // Hall shows that more of the local home went up than the name.
        assertTrue(xml.contains("<string>Hall</string>"));
    }

    @Test
    public void theHomeFromTheWebServiceReplacesTheLocalOne() throws Exception {
        // The web service holds home.xml, which has one room, Lounge, while house.json gives the
        // local home two.
        standIn.putAccount(EMAIL, PASSWORD, resource("home.xml"));
        SettingsActivity s = settingsTab();
        assertEquals(2, Home.getZones().size());
        s.findViewById(R.id.getSettingsFromWebServer).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // Both Home and the file now hold the single room from the service.
        assertEquals(1, Home.getZones().size());
        assertEquals("Lounge", Home.getZones().get(0).getName());
        assertEquals(1, savedConfig().getJSONArray("zones").length());
        waitForMessage(R.string.message3);
        // After a load the app sends events and timers back to the hub; waiting for Home.syncing
        // to clear keeps the test from ending while that still runs.
        waitFor("the events and timers to be sent back", () -> !Home.syncing);
    }

    @Test
    public void aHomeFromTheWebServiceThatDoesNotLoadLeavesTheLocalOne() throws Exception {
        String xml = resource("home.xml");
        // Cutting the XML to its first half leaves a document that does not load, so the result is
        // message15 with both local rooms kept.
        standIn.putAccount(EMAIL, PASSWORD, xml.substring(0, xml.length() / 2));
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.getSettingsFromWebServer).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        waitForMessage(R.string.message15);
        assertEquals(2, Home.getZones().size());
    }

    @Test
    public void aMoodActionOfARoomTheHomeLacksGivesThatRoomItsMood() throws Exception {
        // Movie also starts mood 1 of room 2, which the home in the web service has no room for.
        standIn.putAccount(EMAIL, PASSWORD, resource("home.xml").replace("<string>!R1D2F1,00:00:05</string>",
                "<string>!R1D2F1,00:00:05</string><string>R2FmP1,00:00:00</string>"));
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.getSettingsFromWebServer).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // Room 2's mood 1 is found as zone id 1 and mood id 0, and the load gave it the name Mood
        // 1.
        assertEquals("Mood 1", Home.getZoneById(1).getMoodById(0).getName());
        waitForMessage(R.string.message3);
        waitFor("the events and timers to be sent back", () -> !Home.syncing);
    }

    @Test
    public void theCurrentNetworkIsSavedAsTheHomeNetwork() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given in double quotes here; Home and the file hold it without them.
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.saveSSID_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("HomeNet", Home.getSSID());
        assertEquals("HomeNet", savedConfig().getString("ssid"));
        // The network label then reads Account(HomeNet), and the label text is again the failure
        // message.
        assertTrue(text(s, R.id.wifi_txt), text(s, R.id.wifi_txt).contains("Account(HomeNet)"));
    }

    @Test
    public void theCheckBoxesSetTheirPreferences() throws Exception {
        SettingsActivity s = settingsTab();
        // Each click flips one box once from its starting state; the assertions below give the
        // state each ends in.
        s.findViewById(R.id.switch_chk).performClick();
        s.findViewById(R.id.remote_chk).performClick();
        s.findViewById(R.id.video_chk).performClick();
        s.findViewById(R.id.autologin_chk).performClick();
        s.findViewById(R.id.ssid_chk).performClick(); // on by default: off needs no warning
        s.findViewById(R.id.showtips_chk).performClick();

        assertFalse(Home.getShowSwitchPanel());
        assertTrue(UdpSend.isUseRemote());
        assertTrue(Home.getVideoShown());
        assertFalse(Home.getAutoLogin());
        assertFalse(Home.getUseWifi());
        assertFalse(Home.getShowTips());
        // shownotregistered_chk stays hidden for this account.
        assertEquals(View.GONE, s.findViewById(R.id.shownotregistered_chk).getVisibility());
    }

    @Test
    public void turningTheNetworkCheckOnWarnsFirst() throws Exception {
        SettingsActivity s = settingsTab();
        // The first click turns the check off with no warning; the second, turning it on, opens
        // the warning answered next.
        s.findViewById(R.id.ssid_chk).performClick();
        s.findViewById(R.id.ssid_chk).performClick();
        // Cancel in the warning leaves the check off, on the screen and in the home.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) s.findViewById(R.id.ssid_chk)).isChecked());
        assertFalse(Home.getUseWifi());

        // Turning it on again brings the warning back, and Yes this time keeps it on.
        s.findViewById(R.id.ssid_chk).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(Home.getUseWifi());
    }

    @Test
    public void loggingOutPushesTheHomeAndOpensTheSignInScreen() throws Exception {
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.logout_btn).performClick();
        // Yes pushes the home to the web service as well as signing out.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(Home.getLoggedIn());
        // The main screen goes back to tab 0 and the sign-in screen is started.
        assertEquals(0, main.getTabHost().getCurrentTab());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The push is waited for last, after the screen change has been checked.
        waitFor("the push", () -> standIn.accounts.containsKey(EMAIL));
    }

    @Test
    public void loggingOutWithNoSignsOutAndClosesTheSettings() throws Exception {
        SettingsActivity s = settingsTab();
        s.findViewById(R.id.logout_btn).performClick();
        // No skips the push but still signs out, finishes the settings screen and opens the
        // sign-in screen.
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(Home.getLoggedIn());
        assertTrue(s.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
