package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.EventActionsActivity;
import com.midanix.lightwaverf.activity.EventActivity;
import com.midanix.lightwaverf.activity.EventDevicesActivity;
import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.activity.LEDActivity;
import com.midanix.lightwaverf.customViews.EventActionView;
import com.midanix.lightwaverf.customViews.EventDeviceView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The action list of an event (EventActionsActivity), the devices added to it
 * (EventDevicesActivity) and a colour chosen for an LED action (LEDActivity in event mode).
 */
public class EventActionsTest extends AppHarness {

    /**
     * Set by each actionsOf call; the renaming test goes back to both screens after saving.
     */
    private EventsActivity events;
    private EventActivity event;

    /**
     * Opens an event's action list from the events tab, as the user does. In the test home Movie
     * is Lamp off, then TV on and a 5 s delay; every zone has its All Off mood, as a saved home has.
     */
    private EventActionsActivity actionsOf(String eventName) throws Exception {
        signedIn(EMAIL, resource("events-house.json"));
        launch();
        waitForHub();
        events = tab(1);
        LinearLayout list = events.findViewById(R.id.listItems);
        // There is no break, so every row with a matching name is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_name_view)).getText().toString().equals(eventName)) {
                list.getChildAt(i).performClick();
            }
        }
        // The event screen that the row click started; actionsOf later reads it as the field
        // `event`.
        event = follow();
        event.findViewById(R.id.actions_btn).performClick();
        return follow();
    }

    /**
     * Only EventActionView children are kept, so the indices the tests use count actions and
     * delays and skip any other views in the layout.
     */
    private List<EventActionView> rows(EventActionsActivity actions) {
        LinearLayout list = actions.findViewById(R.id.actions_lyt);
        List<EventActionView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof EventActionView) {
                rows.add((EventActionView) list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Each row as its name and its details, e.g. "TV ON" or "Delay 00:00:05". */
    private List<String> rowTexts(EventActionsActivity actions) {
        List<String> texts = new ArrayList<>();
        for (EventActionView row : rows(actions)) {
            texts.add(((TextView) row.findViewById(R.id.name_txt)).getText() + " "
                    + ((TextView) row.findViewById(R.id.details_txt)).getText());
        }
        return texts;
    }

    private void click(EventActionView row, int buttonId) {
        row.findViewById(buttonId).performClick();
    }

    /**
     * A wheel's item index is the value in its unit, so the 5 s delay in Movie reads back as secs
     * item 5.
     */
    private void setDelayWheels(EventActionsActivity actions, int hours, int mins, int secs) {
        ((WheelView) actions.findViewById(R.id.hours)).setCurrentItem(hours);
        ((WheelView) actions.findViewById(R.id.mins)).setCurrentItem(mins);
        ((WheelView) actions.findViewById(R.id.secs)).setCurrentItem(secs);
    }

    private EventDeviceView deviceRow(EventDevicesActivity devices, String name) {
        LinearLayout list = devices.findViewById(R.id.products_lyt);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof EventDeviceView
                    && ((TextView) list.getChildAt(i).findViewById(R.id.name_txt)).getText().toString().equals(name)) {
                return (EventDeviceView) list.getChildAt(i);
            }
        }
        // Failing with the device's name shows which row was missing instead of causing a cast or
        // null error later.
        throw new AssertionError("no device " + name);
    }

    /** Presses Save and waits for the hub to hold the event's actions as the app sends them. */
    private String save(EventActionsActivity actions, String eventName) {
        actions.findViewById(R.id.right_btn).performClick();
        // The app sends the command in the background, so the test polls until the hub's events
        // map has the name.
        waitFor("the hub to hold " + eventName, () -> standIn.events.containsKey(eventName));
        // The map holds what follows the '=' of the hub command, e.g.
        // !FeP"Movie"=!R1D1F0,00:00:00,... is stored as !R1D1F0,00:00:00,...
        return standIn.events.get(eventName);
    }

    private void assertToast(String text) {
        // Moves the clock up to 60 s, one second at a time, so a toast queued behind other
        // messages still gets its turn.
        for (int i = 0; i < 60 && !ShadowToast.showedToast(text); i++) {
            advance(1000);
        }
        assertTrue("toast " + text, ShadowToast.showedToast(text));
    }

    @Test
    public void movingAnActionUpGivesItThePlaceAndTheDelayFollowsTheActionBeforeIt() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");
        assertEquals(List.of("Lamp OFF", "TV ON", "Delay 00:00:05"), rowTexts(actions));

        actions.findViewById(R.id.edit_btn).performClick();
        // Row 1 is TV, so it moves above Lamp; edit mode is on while the row buttons are pressed
        // and is turned off again before saving.
        click(rows(actions).get(1), R.id.up_btn);
        actions.findViewById(R.id.edit_btn).performClick();

        // Before the move the string was !R1D1F0,00:00:00,!R1D2F1,00:00:05. The 5 s delay stays
        // with whichever action now comes before it, Lamp, and TV gets no delay.
        assertEquals("!R1D2F1,00:00:00,!R1D1F0,00:00:05", save(actions, "Movie"));
        // In the saved JSON the delay is stored in the same object as the action it follows.
        assertTrue(savedHouse().contains("\"actions\":[{\"R1D2\":1},{\"delay\":\"00:00:05\",\"R1D1\":0}]"));
    }

    @Test
    public void deletingAnActionLeavesItOutOfTheEvent() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");

        actions.findViewById(R.id.edit_btn).performClick();
        click(rows(actions).get(0), R.id.delete_btn);
        actions.findViewById(R.id.edit_btn).performClick();

        assertEquals(List.of("TV ON", "Delay 00:00:05"), rowTexts(actions));
        // With Lamp deleted, TV is first and keeps the 5 s delay that followed it.
        assertEquals("!R1D2F1,00:00:05", save(actions, "Movie"));
    }

    @Test
    public void aNewDelayIsAtLeastThreeSecondsAndAddsToTheDelayBeforeIt() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");

        actions.findViewById(R.id.delay_btn).performClick();
        // Two seconds is below the minimum, so the row shows 3 s and a toast explains why.
        setDelayWheels(actions, 0, 0, 2);
        actions.findViewById(R.id.done_btn).performClick();

        assertEquals("Delay 00:00:03", rowTexts(actions).get(3));
        // The new delay comes after the existing 5 s one and is merged into TV's delay: 5 + 3 = 8
        // s.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:08", save(actions, "Movie"));
        assertToast(app.getString(R.string.error_delay_minimum));
    }

    @Test
    public void aRandomDelayIsSentMarkedAsRandom() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");

        actions.findViewById(R.id.delay_btn).performClick();
        setDelayWheels(actions, 0, 1, 0);
        actions.findViewById(R.id.random_btn).performClick();

        // A random delay is shown as "up to" its length.
        assertEquals("Delay " + app.getString(R.string.up_to) + " 00:01:00", rowTexts(actions).get(3));
        // The random minute is added to the 5 s delay, giving 00:01:05, and the leading r marks it
        // as random.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,r00:01:05", save(actions, "Movie"));
    }

    @Test
    public void changingADelayStartsFromItsValueAndKeepsTheNewOne() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");

        actions.findViewById(R.id.edit_btn).performClick();
        click(rows(actions).get(2), R.id.setdelay_btn);
        // The wheels open at the delay's current value (5 s), not at zero.
        assertEquals(5, ((WheelView) actions.findViewById(R.id.secs)).getCurrentItem());
        setDelayWheels(actions, 0, 0, 20);
        actions.findViewById(R.id.done_btn).performClick();
        actions.findViewById(R.id.edit_btn).performClick();

        // The delay is replaced, 5 s becoming 20 s, not added to.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:20", save(actions, "Movie"));
    }

    @Test
    public void addingDevicesAppendsTheirActions() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");

        actions.findViewById(R.id.action_btn).performClick();
        EventDevicesActivity devices = follow();
        deviceRow(devices, "Hall Light").findViewById(R.id.check_btn).performClick();
        deviceRow(devices, "Hall Light").findViewById(R.id.on_btn).performClick();
        devices.findViewById(R.id.right_btn).performClick();
        // back() leaves the device list, returning to the action list that was passed in.
        back();

        assertEquals("Hall Light ON", rowTexts(actions).get(3));
        // The new action goes at the end with no delay; Hall Light is R2D1, in the test home's
        // second room.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:05,!R2D1F1,00:00:00", save(actions, "Movie"));
    }

    @Test
    public void moreThanTenActionsCannotBeSavedAndTenLeaveNoRoomForMore() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");
        actions.findViewById(R.id.action_btn).performClick();
        EventDevicesActivity devices = follow();
        LinearLayout list = devices.findViewById(R.id.products_lyt);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof EventDeviceView) {
                // Every device in the list is checked, which together with Movie's two actions
                // makes more than ten.
                list.getChildAt(i).findViewById(R.id.check_btn).performClick();
            }
        }
        devices.findViewById(R.id.right_btn).performClick();
        back();
        assertEquals(12, rows(actions).size()); // 11 actions and the delay

        actions.findViewById(R.id.right_btn).performClick();
        // A save with 11 actions is refused, so the screen stays open.
        assertFalse(actions.isFinishing());

        actions.findViewById(R.id.edit_btn).performClick();
        click(rows(actions).get(0), R.id.delete_btn);
        actions.findViewById(R.id.edit_btn).performClick();
        // At exactly ten actions the add button is hidden.
        assertEquals(View.INVISIBLE, actions.findViewById(R.id.action_btn).getVisibility());
        // Every action starts with '!', so splitting on ",!" yields one piece per action.
        assertEquals(10, save(actions, "Movie").split(",!").length);
        // The limit toast is checked last; assertToast moves the clock on until it has been shown.
        assertToast(app.getString(R.string.error_actions_limit));
    }

    /**
     * Adds the Strip to Movie's actions, its colour picker closed with Done once per button given
     * (0: Done without a tap).
     */
    private EventActionsActivity stripAdded(int... colourButtons) throws Exception {
        EventActionsActivity actions = actionsOf("Movie");
        actions.findViewById(R.id.action_btn).performClick();
        EventDevicesActivity devices = follow();
        // Each pass opens the Strip's colour screen with its more button, taps the given colour
        // button unless it is 0, and closes the screen with Done.
        for (int button : colourButtons) {
            deviceRow(devices, "Strip").findViewById(R.id.more_btn).performClick();
            LEDActivity colours = follow();
            if (button != 0) {
                colours.findViewById(button).performClick();
            }
            colours.findViewById(R.id.done_btn).performClick();
            back();
        }
        // The Strip is checked only after its colour screens are closed, then Done adds it to the
        // actions.
        deviceRow(devices, "Strip").findViewById(R.id.check_btn).performClick();
        devices.findViewById(R.id.right_btn).performClick();
        back();
        return actions;
    }

    @Test
    public void aColourChosenForAnLedActionIsSentWithIt() throws Exception {
        EventActionsActivity actions = stripAdded(R.id.led_btn05);

        // Row 3 is the Strip, after Lamp, TV and the delay.
        EventActionView strip = rows(actions).get(3);
        assertEquals(View.VISIBLE, strip.findViewById(R.id.colour_img).getVisibility());
        // The Strip gives two commands, one after the other. P4 in the first matches setting1 in
        // the saved JSON, and P17 in the second matches the R1D4 value.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:05,!R1D4F*cP4,00:00:00,!R1D4FdP17,00:00:00", save(actions, "Movie"));
        assertTrue(savedHouse().contains("{\"setting1\":4,\"setting2\":0,\"R1D4\":17}"));
    }

    @Test
    public void donePressedAgainWithoutATapKeepsTheColourChosen() throws Exception {
        // A second Done with no tap still sends the colour chosen the first time.
        assertTrue(save(stripAdded(R.id.led_btn05, 0), "Movie").contains("!R1D4F*cP4,"));
    }

    @Test
    public void renamingAnEventReplacesItOnTheHubAndInTheList() throws Exception {
        EventActionsActivity actions = actionsOf("Movie");
        standIn.command("!FeP\"Movie\"=!R1D1F0,00:00:00,!R1D2F1,00:00:05");

        // The name field can be edited only in edit mode, and the second press ends edit mode.
        actions.findViewById(R.id.edit_btn).performClick();
        ((EditText) actions.findViewById(R.id.name_txt)).setText("Film");
        actions.findViewById(R.id.edit_btn).performClick();

        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:05", save(actions, "Film"));
        // The old name is gone from the hub as well as the new one being added.
        assertFalse(standIn.events.containsKey("Movie"));
        back();
        // The event's own screen shows and runs it under its new name.
        assertEquals("Film", ((TextView) event.findViewById(R.id.name_txt)).getText().toString());
        event.findViewById(R.id.start_btn).performClick();
        assertEquals("!FqP\"Film\"|Start Sequence|Film", waitForUdp("!FqP"));
        back();
        List<String> names = new ArrayList<>();
        LinearLayout list = events.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name_view)).getText().toString());
        }
        // The renamed event keeps its place in the list.
        assertEquals(List.of("Arrive Home", "Leave Home", "Film", "Night"), names);
        assertFalse(savedHouse().contains("Movie"));
    }

    @Test
    public void theNameOfArriveHomeCannotBeEdited() throws Exception {
        EventActionsActivity actions = actionsOf("Arrive Home");

        actions.findViewById(R.id.edit_btn).performClick();

        // In edit mode Arrive Home's name field is hidden, not just disabled.
        assertEquals(View.GONE, actions.findViewById(R.id.name_txt).getVisibility());
    }
}
