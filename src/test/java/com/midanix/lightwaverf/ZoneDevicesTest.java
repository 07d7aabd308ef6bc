package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.customViews.BaseDeviceView;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A zone's screen in edit mode: adding, renaming, removing, moving and pairing its devices. */
public class ZoneDevicesTest extends AppHarness {

    /**
     * Used only for the test that adds every kind from the picker.
     */
    private static final String DEBUG_EMAIL = "tester@debug.example";

    /**
     * Set by each openZone; row, press and addDevice read it, so a zone must be open first.
     */
    private ZoneActivity screen;

    private ZoneActivity openZone(String zoneName) throws IOException {
        return openZone(EMAIL, resource("house.json"), zoneName);
    }

    /**
     * Keeps the opened screen, whichever openZone a test calls.
     */
    @Override
    protected ZoneActivity openZone(String email, String houseJson, String zoneName) throws IOException {
        screen = super.openZone(email, houseJson, zoneName);
        return screen;
    }

    /**
     * Matches visible device rows by device name; null when none matches, which tests assert for
     * rejected or card-shown devices.
     */
    private BaseDeviceView row(String deviceName) {
        ViewGroup items = screen.findViewById(R.id.zoneItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            View child = items.getChildAt(i);
            if (child instanceof BaseDeviceView && child.getVisibility() == View.VISIBLE
                    && ((BaseDeviceView) child).getDevice().getName().equals(deviceName)) {
                return (BaseDeviceView) child;
            }
        }
        return null;
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** +, a name, OK, then the kind in the picker. */
    private void addDevice(String name, String kind) {
        press(R.id.headingRightButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.deviceName)).setText(name);
        // OK with the name shows the type picker on the screen; an entry that is not listed leaves
        // it unclicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView picker = screen.findViewById(R.id.deviceTypePicker);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (picker.getAdapter().getItem(i).toString().equals(kind)) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position.
                picker.performItemClick(picker.getAdapter().getView(i, null, picker), i, picker.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    private List<String> deviceNames(String zoneName) {
        List<String> names = new ArrayList<>();
        for (Device device : Home.getZoneNamed(zoneName).getDevices()) {
            names.add(device.getName());
        }
        return names;
    }

    @Test
    public void theDebugPickerAddsEachKindOfDeviceAndAMood() throws Exception {
        // Appends an empty zone Study with id 2 after the zone whose list ends "moods":[]}];
        // without that text the zone is never added.
        String house = resource("house.json").replace("\"moods\":[]}]", "\"moods\":[]},{\"name\":\"Study\",\"id\":2,\"devices\":[],\"moods\":[]}]");
        openZone(DEBUG_EMAIL, house, "Study");

        // name, picker entry, type
        String[][] kinds = {{"Ceiling", "Light switch", "light-switch"}, {"Lamp", "Dimmer", "light-dimmer"},
            {"Desk", "Socket", "socket"}, {"Blind", "Open/Close", "open-close"}, {"Shelf", "Colour LEDs", "colour-leds"},
            {"Radiator", "Heating", "heating"}, {"Reading", "Mood 1", "mood"}};
        for (String[] kind : kinds) {
            addDevice(kind[0], kind[1]);
        }

        Zone study = Home.getZoneNamed("Study");
        for (String[] kind : kinds) {
            // kind[0] names the failing kind in each message.
            assertEquals(kind[0], kind[2], study.getDeviceNamed(kind[0]).getType());
            assertTrue(kind[0], savedHouse().contains("\"name\":\"" + kind[0] + "\""));
            // Heating has the heating card instead of a row.
            assertEquals(kind[0], !kind[2].equals("heating"), row(kind[0]) != null);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.heating_vw).getVisibility());
    }

    @Test
    public void editRenameAndDoneRenamesTheDevice() throws Exception {
        openZone("Lounge");

        press(R.id.headingLeftButton);
        ((EditText) row("TV").findViewById(R.id.name_txt)).setText("Telly");
        press(R.id.headingLeftButton);

        // TV is the zone's only socket; renaming it keeps that count at 1.
        assertEquals(1, Home.getZoneNamed("Lounge").getDevicesForType("socket").size());
        assertEquals("Telly", Home.getZoneNamed("Lounge").getDevicesForType("socket").get(0).getName());
        assertTrue(savedHouse().contains("\"name\":\"Telly\""));
        assertEquals("Telly", ((TextView) row("Telly").findViewById(R.id.name_lbl)).getText().toString());
    }

    @Test
    public void removingADeviceTakesItOutOfItsEventsAndDeletesItsTimersOnTheHub() throws Exception {
        // T1 is a device timer as the app makes it (TimerInitActivity): its command is led by the device's key.
        openZone(EMAIL, resource("house.json").replace("\"cmd\":\"!R1D1F1\"", "\"cmd\":\"R1D1F1\""), "Lounge");
        standIn.events.put("Movie", "!R1D1F0,00:00:00,!R1D2F1,00:00:05");
        standIn.timers.put("T1", "!R1D1F1,T19:30,S01/01/25");

        press(R.id.headingLeftButton);
        // In edit mode the icon button removes the device; the dialog that follows names the
        // events it left.
        row("Lamp").findViewById(R.id.icon_btn).performClick();
        waitFor("the device to leave its events and timers", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Movie"));

        assertNull(Home.getZoneNamed("Lounge").getDeviceNamed("Lamp"));
        // Of Movie's two actions, only the lamp's is removed.
        assertEquals(1, Home.getEventNamed("Movie").getActions().size());
        // The hub gets the stored event and the timer's delete over UDP, after the dialog shows.
        waitFor("the hub to store Movie without the lamp", () -> "!R1D2F1,00:00:05".equals(standIn.events.get("Movie")));
        assertTrue(Home.getTimers().isEmpty());
        waitFor("the hub to delete the timer", () -> !standIn.timers.containsKey("T1"));
        assertFalse(savedHouse().contains("Lamp"));
    }

    @Test
    public void moveUpMovesANewlyAddedDeviceAboveTheOneBefore() throws Exception {
        openZone("Hall");
        // Porch is appended after All Off and Hall Light.
        addDevice("Porch", "Light switch");

        press(R.id.headingLeftButton);
        row("Porch").findViewById(R.id.up_btn).performClick();
        idle();
        press(R.id.headingLeftButton);

        // Up moved Porch above Hall Light, and leaving edit mode kept that order.
        assertEquals(List.of("All Off", "Porch", "Hall Light"), deviceNames("Hall"));
        // The saved file lists Porch before Hall Light as well.
        assertTrue(savedHouse().indexOf("\"Porch\"") < savedHouse().indexOf("\"Hall Light\""));
    }

    @Test
    public void aZoneTakesSixProductsAndNoMore() throws Exception {
        openZone("Lounge");

        addDevice("Lamp Two", "Dimmer");
        addDevice("Heater", "Socket");

        // Lamp Two is accepted and Heater, added after it, is refused; the test's name puts the
        // limit at six.
        assertEquals("Lamp Two", Home.getZoneNamed("Lounge").getDeviceNamed("Lamp Two").getName());
        assertNull(Home.getZoneNamed("Lounge").getDeviceNamed("Heater"));
        assertFalse(savedHouse().contains("Heater"));
    }

    @Test
    public void aMoodSlotThatIsTakenIsNotAddedAgain() throws Exception {
        openZone("Lounge");

        // Mood 1 is already taken in Lounge, so Bright is refused and the count stays at 2.
        addDevice("Bright", "Mood 1");

        assertNull(Home.getZoneNamed("Lounge").getDeviceNamed("Bright"));
        assertEquals(2, Home.getZoneNamed("Lounge").getMoods().size());
    }

    @Test
    public void pairingAnUnpairedDeviceSendsThePairingRequestAndShowsItsControls() throws Exception {
        openZone("Lounge");
        BaseDeviceView fan = row("Fan");
        // Unpaired, Fan hides its on button.
        assertEquals(View.GONE, fan.findViewById(R.id.on_btn).getVisibility());

        fan.findViewById(R.id.pair_btn).performClick();

        waitFor("the pairing request at the hub", () -> "F1".equals(standIn.devices.get("R1D5")));
        assertTrue(fan.getDevice().isPaired());
        assertEquals(View.VISIBLE, fan.findViewById(R.id.on_btn).getVisibility());
        // Kept in the home the app holds and saves, so the zone reopens with the device paired.
        assertTrue(Home.getZoneNamed("Lounge").getDeviceNamed("Fan").isPaired());
        // The text after Fan's name up to the first '}' is Fan's own record, so isPaired is
        // checked on it alone.
        String savedFan = savedHouse().split("\"name\":\"Fan\"")[1];
        assertTrue(savedFan.substring(0, savedFan.indexOf('}')).contains("\"isPaired\":true"));
    }

    @Test
    public void pairingInEditModeLeavesTheRowInEditMode() throws Exception {
        openZone("Lounge");
        press(R.id.headingLeftButton);
        BaseDeviceView blind = row("Blind");

        blind.findViewById(R.id.pair_btn).performClick();
        idle();
        // While in edit mode, pairing keeps the pair button and hides the controls.
        assertEquals(View.VISIBLE, blind.findViewById(R.id.pair_btn).getVisibility());
        assertEquals(View.GONE, blind.findViewById(R.id.open_btn).getVisibility());

        press(R.id.headingLeftButton);
        // Leaving edit mode shows the controls and hides pair, the device now being paired.
        assertEquals(View.VISIBLE, blind.findViewById(R.id.open_btn).getVisibility());
        assertEquals(View.GONE, blind.findViewById(R.id.pair_btn).getVisibility());
    }
}
