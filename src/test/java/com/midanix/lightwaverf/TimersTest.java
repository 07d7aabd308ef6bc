package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.midanix.lightwaverf.activity.EventActivity;
import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.activity.TimerActivity;
import com.midanix.lightwaverf.activity.TimerInitActivity;
import com.midanix.lightwaverf.activity.TimersActivity;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.customViews.TimerView;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The timers list: adding a timer, the 32 limit, edit mode, delete and move up; an event's timer deleted. */
public class TimersTest extends TimersHarness {

    /**
     * Finds an option row on the init screen by its name label; throwing AssertionError makes a
     * missing option fail at the lookup instead of as a null pointer later.
     */
    private static EventDeviceView option(TimerInitActivity init, String name) {
        ViewGroup options = init.findViewById(R.id.options_lyt);
        for (int i = 0; i < options.getChildCount(); i++) {
            View v = options.getChildAt(i);
            if (v instanceof EventDeviceView && text(v, R.id.name_txt).equals(name)) {
                return (EventDeviceView) v;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** + on the header, the choice made on the init screen, then its Done; gives the editor it opens. */
    private TimerActivity addTimer(Consumer<TimerInitActivity> choose) {
        // Each follow() takes the screen the step before it started, so the header click must come
        // before the first follow and Done before the second.
        header(R.id.headingRightButton);
        TimerInitActivity init = follow();
        choose.accept(init);
        click(init.getWindow().getDecorView(), R.id.done_btn);
        return follow();
    }

    /** "T<hh:mm>,S<dd/mm/yy>" of a new timer: its name is the time it starts, yyyyMMddHHmmss. */
    private static String startOf(String name) {
        // The name's characters 8-9 become the hour, 10-11 the minute, then 6-7 the day, 4-5 the
        // month and 2-3 a two-digit year; characters 0-1 and the seconds at 12-13 are dropped.
        return "T" + name.substring(8, 10) + ":" + name.substring(10, 12)
                + ",S" + name.substring(6, 8) + "/" + name.substring(4, 6) + "/" + name.substring(2, 4);
    }

    @Test
    public void plusThenADeviceStateAndDoneSendsTheNewTimerAndOpensIt() throws Exception {
        timersTab();

        // Movie is checked first; checking TV unchecks it, so TV (off) is the one the timer is for.
        TimerActivity editor = addTimer(init -> {
            click(option(init, "Movie"), R.id.check_btn);
            click(option(init, "TV"), R.id.off_btn);
            click(option(init, "TV"), R.id.check_btn);
        });

        // T1 and T2 from timers.json hold indexes 0 and 1, so the added timer is the third entry.
        LTimer added = Home.getTimers().get(2);
        // The same form as T1's hub copy except F0 for F1, which follows from pressing TV's off
        // button.
        String expected = "!R1D2F0," + startOf(added.name) + ",Dmtwtfss,Mjfmamjjasond";
        waitFor("the hub to hold the new timer", () -> expected.equals(standIn.timers.get(added.name)));
        assertEquals(List.of("T1", "T2", added.name), savedTimerNames());
        // The saved cmd has no leading "!" although the hub copy does.
        assertEquals("R1D2F0", savedTimers().getJSONObject(2).getString("cmd"));
        // The editor opens on the new timer with its buttons out.
        assertEquals(startOf(added.name).substring(1, 6), text(editor.getWindow().getDecorView(), R.id.time_txt));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.timer_buttons_view).getVisibility());
    }

    @Test
    public void plusThenAnEventAndDoneSendsATimerThatRunsTheEvent() throws Exception {
        TimersActivity timers = timersTab();

        // Checking only Movie makes the event the timer's target.
        TimerActivity editor = addTimer(init -> click(option(init, "Movie"), R.id.check_btn));
        LTimer added = Home.getTimers().get(2);
        waitFor("the hub to hold the new timer", () -> standIn.timers.containsKey(added.name));
        // Matches T2's hub form up to its start, with the new timer's own start and every day and
        // month.
        assertEquals("!FqP\"Movie\"," + startOf(added.name) + ",Dmtwtfss,Mjfmamjjasond", standIn.timers.get(added.name));

        // Cancel in the editor goes back to the list, which now shows it.
        click(editor.getWindow().getDecorView(), R.id.cancel_btn);
        // Cancel alone leaves the list behind; back() returns to it before the rows are read.
        back();
        assertEquals("Movie", text(rows(timers).get(2), R.id.name_txt));
    }

    /** timers.json with copies of T1, named T3, T4 and on, up to the given count of timers. */
    private String houseWithTimers(int count) throws Exception {
        // Parsed from timers.json, so T1 and T2 stay first and the copies follow them.
        JSONObject house = new JSONObject(resource("timers.json"));
        JSONArray timers = house.getJSONObject("config").getJSONArray("timers");
        // Starting from two timers, count 4 adds a copy named T3 when the length is 2, then T4
        // when it is 3.
        while (timers.length() < count) {
            // Copying through toString gives a fresh object, so setting its name leaves T1 itself
            // unchanged.
            timers.put(new JSONObject(timers.getJSONObject(0).toString()).put("name", "T" + (timers.length() + 1)));
        }
        return house.toString();
    }

    @Test
    public void plusWithThirtyTwoTimersAndEventsShowsMessage19AndOpensNothing() throws Exception {
        // A home with 29 timers; by the test's name, these with its events reach the limit of 32.
        start(houseWithTimers(29));
        tab(2);

        header(R.id.headingRightButton);
        // Messages queue behind a tip still showing, each for up to 9 s.
        advance(30000);

        // The limit shows message19 and starts no activity, so the next-started queue is empty.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message19)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void editFromTheHeaderThenDeleteRemovesTheTimerFromTheHubAndTheList() throws Exception {
        TimersActivity timers = timersTab();

        // Edit mode turns the left header button into Done.
        header(R.id.headingLeftButton);
        assertEquals(app.getString(R.string.done), ((Button) main.findViewById(R.id.headingLeftButton)).getText());
        TimerView first = rows(timers).get(0);
        TimerView second = rows(timers).get(1);
        // In edit mode the top row shows delete and hides its action and up buttons, while lower
        // rows keep up visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.action_btn).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.up_btn).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.up_btn).getVisibility());

        // Deleting sends a delete to the hub, removes T1 from Home and from house.json.
        click(first, R.id.delete_btn);

        waitFor("the hub to delete T1", () -> !standIn.timers.containsKey("T1"));
        assertEquals(List.of("T2"), names(Home.getTimers()));
        assertEquals(List.of("T2"), savedTimerNames());
        // The list keeps the second row's own view instead of rebuilding it, so identity holds.
        assertEquals(List.of(second), rows(timers));

        header(R.id.headingLeftButton);
        // Leaving edit mode makes delete GONE rather than INVISIBLE and shows the action button
        // again.
        assertEquals(View.GONE, second.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.action_btn).getVisibility());
    }

    @Test
    public void upMovesTheTimerAboveTheOneBeforeItAndSaves() throws Exception {
        TimersActivity timers = timersTab();
        header(R.id.headingLeftButton);
        TimerView t1 = rows(timers).get(0);
        TimerView t2 = rows(timers).get(1);

        // Up swaps the row with the one above, in the view list, in Home and in the saved file.
        click(t2, R.id.up_btn);

        assertEquals(List.of(t2, t1), rows(timers));
        assertEquals(List.of("T2", "T1"), names(Home.getTimers()));
        assertEquals(List.of("T2", "T1"), savedTimerNames());
        // Now on top, T2 hides its up button and T1 shows one.
        assertEquals(View.INVISIBLE, t2.findViewById(R.id.up_btn).getVisibility());
        assertEquals(View.VISIBLE, t1.findViewById(R.id.up_btn).getVisibility());
    }

    @Test
    public void upAfterDeletingTheTopTimerShowsTheOrderThatIsSaved() throws Exception {
        // T1 to T4; deleting T1 leaves T2, T3, T4.
        start(houseWithTimers(4));
        TimersActivity timers = tab(2);
        header(R.id.headingLeftButton);
        click(rows(timers).get(0), R.id.delete_btn);
        waitFor("the hub to delete T1", () -> !standIn.timers.containsKey("T1"));
        List<TimerView> t2t3t4 = rows(timers);

        // Up on T4, the third row, puts it above T3, giving T2, T4, T3 both on screen and on disk.
        click(t2t3t4.get(2), R.id.up_btn);

        assertEquals(List.of("T2", "T4", "T3"), savedTimerNames());
        assertEquals(List.of(t2t3t4.get(0), t2t3t4.get(2), t2t3t4.get(1)), rows(timers));
    }

    @Test
    public void changingTabLeavesEditMode() throws Exception {
        TimersActivity timers = timersTab();
        header(R.id.headingLeftButton);

        // Switching to another tab and back ends edit mode, so the button reads Edit again.
        main.setTab(1);
        main.setTab(2);

        assertEquals(app.getString(R.string.edit), ((Button) main.findViewById(R.id.headingLeftButton)).getText());
        assertEquals(View.GONE, rows(timers).get(0).findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.VISIBLE, rows(timers).get(0).findViewById(R.id.action_btn).getVisibility());
    }

    @Test
    public void deletingAnEventsTimerFromItsScheduleRemovesItFromTheHubAndTheList() throws Exception {
        start(resource("timers.json"));
        // Movie's schedule is opened from its event screen, not from the timers tab.
        EventsActivity events = tab(1);
        ViewGroup list = events.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks each row labelled Movie; follow then takes the event screen it opened.
            if (text(list.getChildAt(i), R.id.item_name_view).equals("Movie")) {
                list.getChildAt(i).performClick();
            }
        }
        EventActivity event = follow();
        click(event.getWindow().getDecorView(), R.id.schedule_btn);
        TimerActivity schedule = follow();

        // Deleting from the schedule removes T2, the timer that runs Movie, from hub, Home and
        // file, and closes the screen.
        click(schedule.getWindow().getDecorView(), R.id.delete_btn);

        waitFor("the hub to delete T2", () -> !standIn.timers.containsKey("T2"));
        assertTrue(schedule.isFinishing());
        assertEquals(List.of("T1"), names(Home.getTimers()));
        assertEquals(List.of("T1"), savedTimerNames());
    }
}
