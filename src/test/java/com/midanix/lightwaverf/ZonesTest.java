/*
 * Drives the Home tab through its widgets under Robolectric and checks the results in three
 * places: the static Home model, the saved house text, and the state recorded by standIn. Each
 * test signs in with house.json, sometimes edited by string replacement first. It then launches,
 * waits for the hub, takes tab 0, and presses header or row buttons. Home keeps static fields
 * across tests, so homeTab clears atHomeClicked before launch().
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.EventActionsActivity;
import com.midanix.lightwaverf.activity.HomesActivity;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.customViews.BaseDeviceView;
import com.midanix.lightwaverf.customViews.EditableListItem;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Home tab: the zone list, its header buttons, Arrive/Leave Home, at home and switch home. */
public class ZonesTest extends AppHarness {

    /**
     * Both texts must match house.json exactly, spacing included, or the replace() calls below
     * change nothing and Leave Home keeps no actions.
     */
    private static final String LEAVE_EMPTY = "{\"name\":\"Leave Home\",\"id\":1,\"actions\":[]}";
    private static final String LEAVE_WITH_ACTION = "{\"name\":\"Leave Home\",\"id\":1,\"actions\":[{\"R1D1\":0}]}";

    /**
     * The order is fixed: sign in with the house, launch, wait for the hub, and only then take tab
     * 0.
     */
    private ZonesActivity homeTab(String houseJson) throws IOException {
        signedIn(EMAIL, houseJson);
        Home.atHomeClicked = false; // a choice made in an earlier test
        launch();
        waitForHub();
        return tab(0);
    }

    private ZonesActivity homeTab() throws IOException {
        return homeTab(resource("house.json"));
    }

    /**
     * idle() runs after the click so the assertions see the work the click started.
     */
    private void press(int headerButtonId) {
        main.findViewById(headerButtonId).performClick();
        idle();
    }

    /**
     * Children of listItems follow the zone order, so index 0 is the first zone. The cast fails if
     * that child is not an EditableListItem.
     */
    private EditableListItem row(int index) {
        LinearLayout list = Home.zonesActivity.findViewById(R.id.listItems);
        return (EditableListItem) list.getChildAt(index);
    }

    /**
     * Reads zone order from the Home model, not from the screen, so the model and the rows can be
     * checked apart.
     */
    private List<String> zoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone zone : Home.getZones()) {
            names.add(zone.getName());
        }
        return names;
    }

    /**
     * The right header button is pressed twice: the first press shows the newZone form and the
     * second acts as Done for the typed name.
     */
    @Test
    public void plusNameAndDoneAddsAZoneWithTheNextFreeId() throws Exception {
        ZonesActivity zones = homeTab();
        press(R.id.headingRightButton);
        assertEquals(View.VISIBLE, zones.findViewById(R.id.newZone).getVisibility());
        ((EditText) zones.findViewById(R.id.newZoneName)).setText("Kitchen");
        press(R.id.headingRightButton);

        // The new zone goes last. With Lounge and Hall already in house.json, the id the test
        // expects is 2.
        assertEquals(List.of("Lounge", "Hall", "Kitchen"), zoneNames());
        assertEquals(2, Home.getZoneNamed("Kitchen").getId());
        assertTrue(savedHouse().contains("\"name\":\"Kitchen\""));
        assertEquals("Kitchen", ((TextView) row(2).findViewById(R.id.item_name_view)).getText().toString());
    }

    @Test
    public void editRenameAndDoneRenamesTheZone() throws Exception {
        homeTab();

        // Edit turns each row's name into an editable field; a second press of the same button
        // commits the typed names.
        press(R.id.headingLeftButton);
        ((EditText) row(1).findViewById(R.id.item_edit_view)).setText("Hallway");
        press(R.id.headingLeftButton);

        assertEquals(List.of("Lounge", "Hallway"), zoneNames());
        assertTrue(savedHouse().contains("\"name\":\"Hallway\""));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheZoneAndItsActionsAndTimersHereAndOnTheHub() throws Exception {
        // Movie also switches the Hall light; T1 and the next timer, T2, are device timers as the
        // app makes them (TimerInitActivity), their commands led by the device's key.
        homeTab(resource("house.json").replace("{\"R1D2\":1,\"delay\":\"00:00:05\"}", "{\"R1D2\":1,\"delay\":\"00:00:05\"},{\"R2D1\":1}")
                .replace("\"cmd\":\"!R1D1F1\"", "\"cmd\":\"R1D1F1\"")
                .replace("\"active\":true}]", "\"active\":true},{\"name\":\"T2\",\"time\":\"07:00\",\"cmd\":\"R1D2F1\"}]"));
        // standIn's Movie list gets the same three actions as the edited house: two Lounge (R1)
        // devices, then R2D1. Both timers fire R1 devices.
        standIn.events.put("Movie", "!R1D1F0,00:00:00,!R1D2F1,00:00:05,!R2D1F1,00:00:00");
        standIn.timers.put("T1", "!R1D1F1,T19:30,S01/01/25");
        standIn.timers.put("T2", "!R1D2F1,T07:00");

        press(R.id.headingLeftButton);
        // In edit mode row 0 is Lounge; its delete button asks for confirmation before anything is
        // removed.
        row(0).findViewById(R.id.delete_list_item_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // get() throws if no ProgressDialog was shown, which fails the test before the wait.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        waitFor("the zone's events and timers to be cleaned up", () -> !progress.isShowing());

        assertEquals(List.of("Hall"), zoneNames());
        // Of Movie's three actions, only the R2D1 one does not belong to the deleted zone, so one
        // remains here and on the hub.
        assertEquals(1, Home.getEventNamed("Movie").getActions().size());
        assertEquals("!R2D1F1,00:00:00", standIn.events.get("Movie"));
        // T1 and T2 both drive R1 devices, so deleting R1 leaves no timers at all.
        assertTrue(Home.getTimers().isEmpty());
        assertTrue("the hub still has a timer", standIn.timers.isEmpty());
        assertFalse(savedHouse().contains("Lounge"));
    }

    @Test
    public void tappingAZoneOpensItsScreenWithItsDevicesAndMoods() throws Exception {
        homeTab();

        // follow() takes the activity the tap started, which here is cast to ZoneActivity.
        row(0).performClick();
        ZoneActivity lounge = follow();

        assertEquals("Lounge", ((TextView) lounge.findViewById(R.id.headingTextView)).getText().toString());
        List<String> rows = new ArrayList<>();
        ViewGroup items = lounge.findViewById(R.id.zoneItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Only BaseDeviceView children are collected; any other child of zoneItems is skipped.
            // The expected list still includes All Off and the mood Relax.
            if (items.getChildAt(i) instanceof BaseDeviceView) {
                rows.add(((BaseDeviceView) items.getChildAt(i)).getDevice().getName());
            }
        }
        assertEquals(List.of("All Off", "Lamp", "TV", "Blind", "Strip", "Fan", "Relax"), rows);
    }

    @Test
    public void moveUpAfterComingBackFromAZoneMovesTheZone() throws Exception {
        homeTab();
        row(0).performClick();
        // Opening a zone and coming back before Edit checks that the list still works after the
        // round trip.
        follow();
        back();

        press(R.id.headingLeftButton);
        // Moving row 1 (Hall) up swaps it with row 0, both in the model and in the saved house.
        row(1).findViewById(R.id.move_list_item_up_button).performClick();
        idle();

        assertEquals(List.of("Hall", "Lounge"), zoneNames());
        assertTrue(savedHouse().indexOf("\"Hall\"") < savedHouse().indexOf("\"Lounge\""));
        assertEquals("Hall", ((TextView) row(0).findViewById(R.id.item_name_view)).getText().toString());
    }

    @Test
    public void plusIsRefusedOnceTheHomeHasEightZones() throws Exception {
        StringBuilder more = new StringBuilder();
        // Starts at id 2 because Lounge and Hall come first. With the 8 zones asserted below, this
        // adds Room2 to Room7, six zones.
        for (int id = 2; id < Home.MAX_ZONES; id++) {
            more.append(",{\"name\":\"Room").append(id).append("\",\"id\":").append(id).append(",\"devices\":[],\"moods\":[]}");
        }
        String house = resource("house.json");
        // hallEnd is just past the first "moods":[]} in the text; the extra zone objects are
        // spliced in there, each led by its own comma.
        int hallEnd = house.indexOf("\"moods\":[]}") + "\"moods\":[]}".length();
        ZonesActivity zones = homeTab(house.substring(0, hallEnd) + more + house.substring(hallEnd));
        assertEquals(8, Home.getZones().size());

        press(R.id.headingRightButton);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message", error);
        // The refusal is an AlertDialog whose message mentions the 8 zone limit.
        assertTrue(shadowOf(error).getMessage().toString().contains("8 zones"));
        // After the refusal the form stays hidden, no zone is added and the header buttons still
        // read Edit and plus.
        assertNotEquals(View.VISIBLE, zones.findViewById(R.id.newZone).getVisibility());
        assertEquals(8, Home.getZones().size());
        assertEquals(app.getString(R.string.edit), ((TextView) main.findViewById(R.id.headingLeftButton)).getText().toString());
        assertEquals(app.getString(R.string.plus), ((TextView) main.findViewById(R.id.headingRightButton)).getText().toString());
    }

    @Test
    public void arriveHomeWithoutActionsOpensItsActionList() throws Exception {
        ZonesActivity zones = homeTab();

        // Arrive Home has no actions in house.json, so pressing it opens the action list instead
        // of running the event.
        zones.findViewById(R.id.zoneHomeProfileButton).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(EventActionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Arrive Home", started.getStringExtra("eventName"));
        // Mode 2 is the value the app passes; the test checks it as a fixed number.
        assertEquals(2, started.getIntExtra("mode", 0));
        // No FqP, the hub's run-event command, may have been sent.
        assertTrue(standIn.udpRequests.stream().noneMatch(r -> r.contains("FqP")));
    }

    @Test
    public void leaveHomeRunsItsEventOnTheHubAndHighlightsTheButton() throws Exception {
        // Leave Home is given one action here so that pressing it runs the event.
        ZonesActivity zones = homeTab(resource("house.json").replace(LEAVE_EMPTY, LEAVE_WITH_ACTION));
        standIn.events.put("Leave Home", "!R1D1F0,00:00:00");
        // The lamp starts at FdP32, the top dim level, so switching it off shows up as F0.
        standIn.devices.put("R1D1", "FdP32");

        Button leave = zones.findViewById(R.id.zoneAwayProfileButton);
        leave.performClick();

        waitFor("the event to switch the lamp off", () -> "F0".equals(standIn.devices.get("R1D1")));
        assertTrue(standIn.udpRequests.stream().anyMatch(r -> r.contains("!FqP\"Leave Home\"")));
        // The button's background becomes the selected Leave drawable once the event has run.
        assertEquals(R.drawable.leave_sel_btn, shadowOf(leave.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tickingAtHomeSendsToTheHubAndClearingItSendsThroughTheWebService() throws Exception {
        ZonesActivity zones = homeTab(resource("house.json").replace(LEAVE_EMPTY, LEAVE_WITH_ACTION));
        standIn.events.put("Leave Home", "!R1D1F0,00:00:00");
        CheckBox atHome = zones.findViewById(R.id.athome_chk);
        Button leave = zones.findViewById(R.id.zoneAwayProfileButton);
        // The screen shows the hub's state 100 ms after it last changed.
        waitFor("the at-home box to be enabled", () -> {
            // Each poll moves the clock on 100 ms so the delayed refresh of the box's state can
            // happen.
            advance(100);
            return atHome.isEnabled();
        });

        atHome.performClick();
        assertTrue(atHome.isChecked());
        // With the box ticked, Leave Home goes to the hub over UDP.
        leave.performClick();
        waitForUdp("!FqP\"Leave Home\"");

        atHome.performClick();
        assertFalse(atHome.isChecked());
        // With the box cleared, the same press is sent as a POST to the web service's /command.
        leave.performClick();
        waitFor("the command at the web service", () -> standIn.httpRequests.stream().anyMatch(r -> r.startsWith("POST /command")));
        // Exactly one FqP over UDP proves the second press did not reach the hub directly.
        assertEquals(1, standIn.udpRequests.stream().filter(r -> r.contains("FqP")).count());
    }

    @Test
    public void switchHomeOpensTheAccountList() throws Exception {
        ZonesActivity zones = homeTab();

        zones.findViewById(R.id.switchhome_btn).performClick();
        HomesActivity homes = follow();

        // The homes list shows one entry, for the single account signed in with EMAIL.
        assertEquals(1, ((LinearLayout) homes.findViewById(R.id.homes_lyt)).getChildCount());
    }
}
