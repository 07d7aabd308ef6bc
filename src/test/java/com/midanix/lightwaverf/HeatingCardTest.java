/*
 * Tests for the heating card on the Home tab and on a room's zone screen. Each test builds a home
 * whose Hall gains a heating device, signs in, launches the app and waits for the hub. It then
 * presses the card's buttons or turns its wheels. It checks what standIn.heating recorded under
 * each key, or which activity the app started next. The helpers below work only after homeTab or
 * openZone has returned a screen.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.HeatingProfilesActivity;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.model.Home;

import java.io.IOException;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The heating cards: the whole house's on the Home tab and a room's on its zone screen, shown to
 * debug accounts (res/values/arrays.xml debug_accounts) whose home has heating.
 */
public class HeatingCardTest extends AppHarness {

    private static final String DEBUG_EMAIL = "tester@debug.example";
    private static final String HALL_LIGHT =
            "{\"id\":0,\"name\":\"Hall Light\",\"type\":\"light-switch\",\"assumedState\":0,\"lastOnState\":1,\"isPaired\":true}";
    private static final String RADIATOR =
            "{\"id\":1,\"name\":\"Radiator\",\"type\":\"heating\",\"assumedState\":0,\"lastOnState\":0,\"isPaired\":true}";

    /** Signs in to the test home with a radiator in the Hall (zone id 1), and gives the Home tab. */
    private ZonesActivity homeTab(String email) throws IOException {
        // The radiator goes into the same device list, right after the Hall light. If house.json
        // does not hold HALL_LIGHT exactly, replace changes nothing and there is no heating to
        // show.
        signedIn(email, resource("house.json").replace(HALL_LIGHT, HALL_LIGHT + "," + RADIATOR));
        launch();
        waitForHub();
        return tab(0);
    }

    private ZoneActivity openZone(String zoneName) throws IOException {
        return openZone(homeTab(DEBUG_EMAIL), zoneName);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(R.id.heating_vw).findViewById(id).performClick();
        idle();
    }

    /** Drags the wheel by whole items: up (positive) to the next ones, down to the previous ones. */
    private void turn(Activity screen, int wheelId, int items) {
        WheelView wheel = screen.findViewById(R.id.set_temp_view).findViewById(wheelId);
        // The height of one wheel item in pixels, 24 dp × 1.5; at density 1.0 that is 36 px.
        float item = 24 * wheel.getResources().getDisplayMetrics().density * 1.5f;
        float from = 400;
        // The drag also goes half an item further in the same direction. With items = 1 and 36 px
        // items, to = 400 − 36 − 18 = 346; with items = −1 it is 454.
        float to = from - items * item - Math.signum(items) * item / 2;
        // A press at 0 ms and a release at 10 ms, with no move events in between, make the whole
        // drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, to, 0));
    }

    private void waitForHeating(String key, String value) {
        // Polls until standIn.heating holds exactly this value for the key; an older value under
        // the key does not count.
        waitFor(key + " to be " + value, () -> value.equals(standIn.heating.get(key)));
    }

    private Intent nextStarted() {
        // peek leaves the intent in place, so a test can call this twice for the same started
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void theHouseCardIsHiddenFromAnAccountThatIsNotADebugAccount() throws Exception {
        // EMAIL, unlike DEBUG_EMAIL, is not a debug account, so the card stays hidden even though
        // the home has heating.
        ZonesActivity zones = homeTab(EMAIL);

        assertEquals(View.GONE, zones.findViewById(R.id.heating_vw).getVisibility());
    }

    @Test
    public void theHouseCardBoostsAndStandsByTheWholeHouse() throws Exception {
        ZonesActivity zones = homeTab(DEBUG_EMAIL);
        assertEquals(View.VISIBLE, zones.findViewById(R.id.heating_vw).getVisibility());

        click(zones, R.id.boost_btn);
        // Boost for the whole house is sent under R0Dh; standby uses the same key and duration
        // with S in place of B.
        waitForHeating("R0Dh", "B,01:00");
        click(zones, R.id.off_btn);
        waitForHeating("R0Dh", "S,01:00");
    }

    @Test
    public void theHouseCardSetsATemperatureForATime() throws Exception {
        ZonesActivity zones = homeTab(DEBUG_EMAIL);

        click(zones, R.id.temp_btn);
        assertEquals(View.VISIBLE, zones.findViewById(R.id.set_temp_view).getVisibility());
        // Taken together, the results here and in the room test put the wheels at 22 ºC, 0 h and 0
        // min, with minutes in 15-minute steps: 22 − 1 = 21, 0 + 1 = 01 h, 2 × 15 = 30 min.
        turn(zones, R.id.temp, -1);
        turn(zones, R.id.hours, 1);
        turn(zones, R.id.mins, 2);
        // The done button is pressed directly, without idle, so waitForHeating must poll until the
        // command arrives.
        zones.findViewById(R.id.set_temp_view).findViewById(R.id.done_btn).performClick();

        waitForHeating("R0Dh", "21,01:30");
        assertEquals("21ºC", ((TextView) zones.findViewById(R.id.target_txt)).getText().toString());
    }

    @Test
    public void theHouseCardProgrammeOpensTheHouseProfiles() throws Exception {
        ZonesActivity zones = homeTab(DEBUG_EMAIL);

        click(zones, R.id.prog_btn);

        assertEquals(HeatingProfilesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The whole house's profiles open with zoneId 0.
        assertEquals(0, nextStarted().getIntExtra("zoneId", -1));
    }

    @Test
    public void aRoomCardIsShownOnlyInAZoneWithHeating() throws Exception {
        ZoneActivity lounge = openZone("Lounge");

        assertEquals(View.GONE, lounge.findViewById(R.id.heating_vw).getVisibility());
    }

    @Test
    public void theRoomCardBoostsAndProgrammesItsZone() throws Exception {
        ZoneActivity hall = openZone("Hall");
        assertEquals(View.VISIBLE, hall.findViewById(R.id.heating_vw).getVisibility());

        click(hall, R.id.boost_btn);
        waitForHeating("R2Dh", "B,01:00");
        click(hall, R.id.prog_btn);
        assertEquals(HeatingProfilesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The room card sends 2, the same number its boost key carries.
        assertEquals(2, nextStarted().getIntExtra("zoneId", -1));
    }

    @Test
    public void theRoomCardSetsATemperatureForATime() throws Exception {
        ZoneActivity hall = openZone("Hall");

        click(hall, R.id.temp_btn);
        // Worked from the same starting values: 22 − 3 = 19 ºC, 0 + 2 = 02 h, 3 × 15 = 45 min.
        turn(hall, R.id.temp, -3);
        turn(hall, R.id.hours, 2);
        turn(hall, R.id.mins, 3);
        hall.findViewById(R.id.set_temp_view).findViewById(R.id.done_btn).performClick();

        // The card's room, as boost and standby send it: the Hall's zone id is 1.
        waitForHeating("R2Dh", "19,02:45");
        // No command goes out under the key built from the Hall's own zone id.
        assertFalse(standIn.heating.containsKey("R1Dh"));
    }

    @Test
    public void deletingTheRoomCardInEditModeRemovesTheZonesHeating() throws Exception {
        ZoneActivity hall = openZone("Hall");

        // The heading's left button puts the zone screen in edit mode, which shows the card's
        // delete button.
        hall.findViewById(R.id.headingLeftButton).performClick();
        click(hall, R.id.delete_btn);
        // The deletion shows a progress dialog; get() fails the test if no ProgressDialog was
        // shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        waitFor("the heating to leave its events and timers", () -> !progress.isShowing());

        // Only the heating device is removed, from both the in-memory zone and the saved house;
        // the Hall light stays.
        assertFalse(Home.getZoneNamed("Hall").hasHeating());
        assertFalse(savedHouse().contains("Radiator"));
        assertEquals(View.GONE, hall.findViewById(R.id.heating_vw).getVisibility());
        assertTrue(Home.getZoneNamed("Hall").getDeviceNamed("Hall Light") != null);
    }
}
