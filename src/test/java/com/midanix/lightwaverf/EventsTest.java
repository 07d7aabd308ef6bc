package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.ActionErrorActivity;
import com.midanix.lightwaverf.activity.EventActionsActivity;
import com.midanix.lightwaverf.activity.EventActivity;
import com.midanix.lightwaverf.activity.EventDevicesActivity;
import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.activity.TimerActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The events tab (EventsActivity), one event (EventActivity) and the hub's answers to a run. */
public class EventsTest extends AppHarness {

    /**
     * The test home with an All Off mood in every zone (which a saved home has), an action for
     * Arrive Home and an event Night with two timers.
     */
    private EventsActivity eventsTab() throws Exception {
        return eventsTab(resource("events-house.json"));
    }

    /**
     * house is the home JSON as text, so a test can pass a modified copy, as the 32-item test
     * does.
     */
    private EventsActivity eventsTab(String house) throws Exception {
        signedIn(EMAIL, house);
        launch();
        waitForHub();
        return tab(1);
    }

    /** Sets the start-later wheels (the day wheel starts at Sunday) and presses Done. */
    private void startLater(EventActivity event, int hours, int mins, LocalDate day) {
        event.findViewById(R.id.delay_btn).performClick();
        ((WheelView) event.findViewById(R.id.hours)).setCurrentItem(hours);
        ((WheelView) event.findViewById(R.id.mins)).setCurrentItem(mins);
        ((WheelView) event.findViewById(R.id.days)).setCurrentItem(day.getDayOfWeek().getValue() % 7);
        event.findViewById(R.id.done_btn).performClick();
    }

    private void header(int buttonId) {
        // The heading buttons belong to the main tab screen, not to the tab activity; idle() lets
        // the click's posted work run before the test goes on.
        main.findViewById(buttonId).performClick();
        idle();
    }

    private View row(EventsActivity events, String name) {
        LinearLayout list = events.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_name_view)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> rowNames(EventsActivity events) {
        LinearLayout list = events.findViewById(R.id.listItems);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Hidden rows are left out, so the lists compared are what the user sees.
            if (row.getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.item_name_view)).getText().toString());
            }
        }
        return names;
    }

    private int rowColour(EventsActivity events, String name) {
        View nameView = row(events, name).findViewById(R.id.item_name_view);
        // 0 stands for a row with no background. Any background is expected to be a ColorDrawable,
        // and any other kind makes the cast fail.
        return nameView.getBackground() == null ? 0 : ((ColorDrawable) nameView.getBackground()).getColor();
    }

    private EventActivity openEvent(EventsActivity events, String name) {
        row(events, name).performClick();
        return follow();
    }

    /** Types a name into the add-event dialog that + opened and presses Continue. */
    private void nameNewEvent(String name) {
        // The dialog that + opened is the latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.deviceName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private EventDeviceView deviceRow(EventDevicesActivity devices, String name) {
        LinearLayout list = devices.findViewById(R.id.products_lyt);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof EventDeviceView) {
                EventDeviceView row = (EventDeviceView) list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.name_txt)).getText().toString().equals(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no device " + name);
    }

    /** What the hub holds for an event once it has taken the app's command. */
    private String hubEvent(String name) {
        waitFor("the hub to hold " + name, () -> standIn.events.containsKey(name));
        return standIn.events.get(name);
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** Lets the app's queued messages take their turn (3 s each) until this one has been shown. */
    private void assertToast(String text) {
        for (int i = 0; i < 60 && !ShadowToast.showedToast(text); i++) {
            advance(1000);
        }
        assertTrue("toast " + text, ShadowToast.showedToast(text));
    }

    @Test
    public void addingAnEventStoresTheChosenDevicesOnTheHub() throws Exception {
        EventsActivity events = eventsTab();

        // + sits in the heading's right button; it opens the name dialog, then the device list.
        header(R.id.headingRightButton);
        nameNewEvent("Party");
        EventDevicesActivity devices = follow();
        deviceRow(devices, "Lamp").findViewById(R.id.check_btn).performClick();
        deviceRow(devices, "Lamp").findViewById(R.id.off_btn).performClick();
        deviceRow(devices, "TV").findViewById(R.id.check_btn).performClick();
        deviceRow(devices, "TV").findViewById(R.id.on_btn).performClick();
        devices.findViewById(R.id.right_btn).performClick();
        back();
        // Leaving the device list brings up the new event's action list, which is then saved.
        EventActionsActivity actions = follow();
        actions.findViewById(R.id.right_btn).performClick();

        // Each chosen device becomes one action, in the order checked, with no delay.
        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:00", hubEvent("Party"));
        back();
        // The new event is added at the end of the list.
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie", "Night", "Party"), rowNames(events));
        assertTrue(savedHouse().contains("{\"name\":\"Party\",\"id\":4,\"actions\":[{\"R1D1\":0},{\"R1D2\":1}]}"));
    }

    @Test
    public void anEventNameInUseIsRefused() throws Exception {
        EventsActivity events = eventsTab();

        header(R.id.headingRightButton);
        nameNewEvent("Movie");

        // A name already in use gives a toast, no screen is started and the list is unchanged.
        assertToast(string(R.string.message4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie", "Night"), rowNames(events));
    }

    @Test
    public void noEventCanBeAddedWhenTheHubHoldsThirtyTwoEventsAndTimers() throws Exception {
        JSONObject house = new JSONObject(resource("events-house.json"));
        JSONArray timers = house.getJSONObject("config").getJSONArray("timers");
        int events = house.getJSONObject("config").getJSONArray("events").length();
        while (events + timers.length() < 32) {
            // Copies the first timer under a new name built from the array's length, until events
            // and timers together number 32.
            timers.put(new JSONObject(timers.getJSONObject(0).toString()).put("name", "T" + (timers.length() + 1)));
        }
        EventsActivity list = eventsTab(house.toString());

        header(R.id.headingRightButton);

        assertToast(string(R.string.message19));
        // At the limit + shows a toast instead of the name dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie", "Night"), rowNames(list));
    }

    @Test
    public void cancellingTheActionsOfANewEventRemovesIt() throws Exception {
        EventsActivity events = eventsTab();
        header(R.id.headingRightButton);
        nameNewEvent("Party");
        EventDevicesActivity devices = follow();
        deviceRow(devices, "TV").findViewById(R.id.check_btn).performClick();
        devices.findViewById(R.id.right_btn).performClick();
        back();
        EventActionsActivity actions = follow();

        // The left button cancels the action list of the event just created.
        actions.findViewById(R.id.left_btn).performClick();
        back();

        // Cancelling deletes the new event on the hub, so nothing is left of it in the list or in
        // the saved home.
        assertEquals("!FxP\"Party\"|Deleting event", waitForUdp("!FxP"));
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie", "Night"), rowNames(events));
        assertFalse(savedHouse().contains("Party"));
    }

    @Test
    public void startRunsTheEventOnTheHub() throws Exception {
        EventsActivity events = eventsTab();
        standIn.command("!FeP\"Movie\"=!R1D1F0,00:00:00,!R1D2F1,00:00:05");
        EventActivity event = openEvent(events, "Movie");

        event.findViewById(R.id.start_btn).performClick();

        assertEquals("!FqP\"Movie\"|Start Sequence|Movie", waitForUdp("!FqP"));
        waitFor("the hub to run Movie", () -> "F1".equals(standIn.devices.get("R1D2")));
        assertEquals("F0", standIn.devices.get("R1D1"));
        // The event screen closes after Start.
        assertTrue(event.isFinishing());
    }

    @Test
    public void startLaterSetsAHubTimerForTheChosenDayAndTime() throws Exception {
        EventActivity event = openEvent(eventsTab(), "Movie");
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        startLater(event, 7, 9, tomorrow);

        waitFor("the hub to hold the timer", () -> !standIn.timers.isEmpty());
        // The hub timer runs Movie at the chosen hour and minute on the chosen date, written as
        // dd/MM/yy.
        String when = "T07:09,S" + tomorrow.format(DateTimeFormatter.ofPattern("dd/MM/yy"));
        // Comparing the set of values checks that every timer on the hub is this one.
        assertEquals(Set.of("!FqP\"Movie\"," + when), Set.copyOf(standIn.timers.values()));
        // The timer just added is last in the Home's list, and it is stored on the hub under that
        // timer's name.
        LTimer timer = Home.getTimers().get(Home.getTimers().size() - 1);
        assertEquals("Movie", timer.event_name);
        assertTrue(standIn.timers.containsKey(timer.name));
    }

    @Test
    public void startLaterAtATimeThatHasPassedTodayRunsNextWeek() throws Exception {
        EventActivity event = openEvent(eventsTab(), "Movie");
        LocalDate today = LocalDate.now();

        // Midnight today has already passed, so the timer is set for the same weekday a week on.
        startLater(event, 0, 0, today);

        waitFor("the hub to hold the timer", () -> !standIn.timers.isEmpty());
        String when = "T00:00,S" + today.plusDays(7).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
        assertEquals(Set.of("!FqP\"Movie\"," + when), Set.copyOf(standIn.timers.values()));
        // A toast says that the time has passed.
        assertToast(string(R.string.message29));
    }

    @Test
    public void scheduleOpensTheTimerScreenForTheEventAndDoneSendsTheTimer() throws Exception {
        EventActivity event = openEvent(eventsTab(), "Movie");

        event.findViewById(R.id.schedule_btn).performClick();
        TimerActivity timerScreen = follow();
        assertEquals("Movie", timerScreen.getIntent().getStringExtra("eventName"));
        timerScreen.findViewById(R.id.done_btn).performClick();
        // Done asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the hub to hold the timer", () -> standIn.timers.size() == 1);
        LTimer timer = Home.getTimersForEvent("Movie").get(0);
        // The hub stores what follows the "!FiP"name"=" prefix of the timer's command, so the
        // prefix's length is cut off before comparing.
        assertEquals(timer.getCommand().substring(("!FiP\"" + timer.name + "\"=").length()), standIn.timers.get(timer.name));
        assertTrue(standIn.timers.get(timer.name).startsWith("!FqP\"Movie\",T"));
    }

    @Test
    public void scheduleWithTwoTimersShowsTheTimersTab() throws Exception {
        EventActivity event = openEvent(eventsTab(), "Night");

        event.findViewById(R.id.schedule_btn).performClick();

        // Night already has two timers, so Schedule switches to the timers tab instead of opening
        // the timer screen.
        assertEquals("timers", main.getTabHost().getCurrentTabTag());
        assertTrue(event.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void stopAllStopsEveryEventOnTheHub() throws Exception {
        EventsActivity events = eventsTab();

        events.findViewById(R.id.stop_btn).performClick();

        // "*" stops every event at once.
        assertEquals("!FcP\"*\"", waitForUdp("!FcP"));
        assertToast(string(R.string.stop_all_events_message));
    }

    @Test
    public void renamingInTheListStoresTheEventUnderTheNewName() throws Exception {
        EventsActivity events = eventsTab();

        // The left heading button turns edit mode on and, pressed again, off; the rename is
        // applied when edit mode ends.
        header(R.id.headingLeftButton);
        ((EditText) row(events, "Movie").findViewById(R.id.item_edit_view)).setText("Film");
        header(R.id.headingLeftButton);

        assertEquals("!R1D1F0,00:00:00,!R1D2F1,00:00:05", hubEvent("Film"));
        assertEquals(List.of("Arrive Home", "Leave Home", "Film", "Night"), rowNames(events));
        assertTrue(savedHouse().contains("\"name\":\"Film\""));
        assertFalse(savedHouse().contains("\"name\":\"Movie\""));
    }

    @Test
    public void deletingAnEventRemovesItAndItsTimersFromTheHub() throws Exception {
        EventsActivity events = eventsTab();
        // Puts every timer in the home onto the hub, and Night itself, so that deleting Night has
        // something to remove there.
        for (LTimer timer : Home.getTimers()) {
            standIn.command(timer.getCommand());
        }
        standIn.command("!FeP\"Night\"=!R1D1F0,00:00:00,!R2D1F0,00:00:00");

        header(R.id.headingLeftButton);
        row(events, "Night").findViewById(R.id.delete_list_item_button).performClick();

        assertEquals("!FxP\"Night\"|Deleting event", waitForUdp("!FxP"));
        // Night's two timers are removed from the hub, and T1, which belongs to another event,
        // stays.
        waitFor("Night's timers to leave the hub", () -> standIn.timers.keySet().equals(Set.of("T1")));
        assertFalse(standIn.events.containsKey("Night"));
        // Waits because the timers are saved after the delete.
        waitFor("the timers to be saved", () -> !savedHouse().contains("Night"));
        assertEquals(1, Home.getTimers().size());
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie"), rowNames(events));
    }

    @Test
    public void movingAnEventUpSavesTheNewOrder() throws Exception {
        EventsActivity events = eventsTab();

        header(R.id.headingLeftButton);
        row(events, "Movie").findViewById(R.id.move_list_item_up_button).performClick();

        assertEquals(List.of("Arrive Home", "Movie", "Leave Home", "Night"), rowNames(events));
        String house = savedHouse();
        // The saved home lists the events in their new order.
        assertTrue(house.indexOf("\"Movie\"") < house.indexOf("\"Leave Home\""));
    }

    @Test
    public void arriveHomeAndLeaveHomeCannotBeDeletedOrRenamed() throws Exception {
        EventsActivity events = eventsTab();

        header(R.id.headingLeftButton);
        // Delete is tried on Arrive Home and a rename on Leave Home in the same edit session; each
        // is refused with its own toast.
        row(events, "Arrive Home").findViewById(R.id.delete_list_item_button).performClick();
        ((EditText) row(events, "Leave Home").findViewById(R.id.item_edit_view)).setText("Away");
        header(R.id.headingLeftButton);

        assertToast(string(R.string.home_away_delete_error));
        assertToast(string(R.string.rename_event_error));
        assertEquals(List.of("Arrive Home", "Leave Home", "Movie", "Night"), rowNames(events));
        // Event id 1 keeps its name in the model.
        assertEquals("Leave Home", Home.getEventById(1).getName());
        // No delete request reached the hub.
        for (String request : standIn.udpRequests) {
            assertFalse(request, request.contains("FxP"));
        }
    }

    @Test
    public void aRunTheHubRefusesMarksItsRowAndIsListedAndARunItTakesClearsTheMark() throws Exception {
        // Arrive Home has an action, so its button on the home tab runs it; the hub does not know it.
        EventsActivity events = eventsTab();
        waitForHub();
        // Pink marks the row of an event whose run the hub refused.
        int pink = app.getResources().getColor(R.color.Pink);
        ZonesActivity home = tab(0);

        home.findViewById(R.id.zoneHomeProfileButton).performClick();
        // The events tab is not showing while the home tab runs the event, so the wait polls the
        // row's colour.
        waitFor("the hub's error", () -> rowColour(events, "Arrive Home") == pink);
        tab(1);
        assertEquals(pink, rowColour(events, "Arrive Home"));

        // The hub gets the event (from another phone, say), and the next run succeeds.
        standIn.command("!FeP\"Arrive Home\"=!R2D1F1,00:00:00");
        tab(0).findViewById(R.id.zoneHomeProfileButton).performClick();
        // An accepted run clears the pink mark.
        waitFor("the hub's OK", () -> rowColour(events, "Arrive Home") != pink);
        tab(1);
        assertNotEquals(pink, rowColour(events, "Arrive Home"));

        // The error list the first answer opened.
        ActionErrorActivity errors = follow();
        // The error list is titled with the event's name and holds one entry, the hub's error
        // message.
        assertEquals("Arrive Home", ((TextView) errors.findViewById(R.id.title_txt)).getText().toString());
        LinearLayout list = errors.findViewById(R.id.errors_lyt);
        assertEquals(1, list.getChildCount());
        assertEquals(string(R.string.udp_error9), ((TextView) list.getChildAt(0).findViewById(R.id.msg4_txt)).getText().toString());
        errors.findViewById(R.id.ok_btn).performClick();
        // OK closes the error list.
        assertTrue(errors.isFinishing());
    }
}
