/*
 * Tests for the heating profiles screen. profilesScreen turns the lounge's Fan into a heating
 * device and fills heatingProfiles with the JSON constants given. It then signs in a debug account
 * and opens the screen through the card's programme button. The helpers drive the time,
 * temperature and date wheel panels by setting wheel items and pressing done. Results are read
 * three ways: from the list as shown, from the house file the app saved, and from the schedules
 * standIn.heatingProfiles received. The @Before method clears the static holiday end date, so each
 * test starts with none.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.HeatingProfilesActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.customViews.HeatingProfileHeadingView;
import com.midanix.lightwaverf.customViews.HeatingProfileView;
import com.midanix.lightwaverf.model.Home;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The heating profiles screen, opened from the heating card of the home tab (shown to debug
 * accounts with a heating zone). The tab's activity runs beside the main screen (see
 * SettingsTest); opening another screen pauses both, as the tab host does, so the home is
 * reloaded when the new screen resumes.
 */
public class HeatingProfilesTest extends AppHarness {

    /**
     * Each profile gives its start and end time, temperature, zone and type. The tests below list
     * type 0 under the weekdays heading, 1 under weekends and 2 under holidays.
     */
    private static final String WEEKDAY_0630 = "{\"start\":\"06:30\",\"end\":\"08:00\",\"temp\":21,\"zoneId\":0,\"type\":0}";
    private static final String WEEKDAY_1700 = "{\"start\":\"17:00\",\"end\":\"22:00\",\"temp\":20,\"zoneId\":0,\"type\":0}";
    private static final String WEEKEND_0800 = "{\"start\":\"08:00\",\"end\":\"23:00\",\"temp\":19,\"zoneId\":0,\"type\":1}";
    private static final String HOLIDAY_1000 = "{\"start\":\"10:00\",\"end\":\"12:00\",\"temp\":15,\"zoneId\":0,\"type\":2}";

    @Before
    public void noHolidayYet() {
        // Home keeps the holiday's end date in a static that loading a home without one leaves as it was.
        Home.setHolidayEndDate("");
    }

    /** Signs a debug account in to a home whose lounge has a heating device, and opens the screen. */
    private HeatingProfilesActivity profilesScreen(String... profiles) throws Exception {
        // Both replaces need exact text in house.json. With no profiles passed, String.join gives
        // "" and the list stays empty.
        String house = resource("house.json")
                .replace("\"name\":\"Fan\",\"type\":\"light-switch\"", "\"name\":\"Radiator\",\"type\":\"heating\"")
                .replace("\"heatingProfiles\":[]", "\"heatingProfiles\":[" + String.join(",", profiles) + "]");
        signedIn("tester@debug.example", house);
        launch();
        waitForHub();
        ZonesActivity zones = tab(0);
        View card = zones.findViewById(R.id.heating_vw);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.prog_btn).performClick();
        // follow returns the activity that the programme button started.
        return follow();
    }

    private void setTime(HeatingProfilesActivity screen, int hours, int quarters) {
        View panel = screen.findViewById(R.id.set_time_view);
        // Each panel must be visible before it is used, so a skipped step fails here rather than
        // with a wrong value later.
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((WheelView) panel.findViewById(R.id.hours)).setCurrentItem(hours);
        ((WheelView) panel.findViewById(R.id.mins)).setCurrentItem(quarters);
        panel.findViewById(R.id.done_btn).performClick();
    }

    private void setTemp(HeatingProfilesActivity screen, int degrees) {
        View panel = screen.findViewById(R.id.set_temp_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((WheelView) panel.findViewById(R.id.temp)).setCurrentItem(degrees - 10);
        panel.findViewById(R.id.done_btn).performClick();
    }

    /** Add, the kind of day, then start, end and temperature on the panels that follow. */
    private void add(HeatingProfilesActivity screen, int dayButton, int startHours, int endHours, int degrees) {
        screen.findViewById(R.id.add_btn).performClick();
        screen.findViewById(dayButton).performClick();
        setTime(screen, startHours, 2);
        setTime(screen, endHours, 0);
        setTemp(screen, degrees);
    }

    /** The list as shown: headings, then "start-end temp" for each visible row. */
    private List<String> shown(HeatingProfilesActivity screen) {
        LinearLayout list = screen.findViewById(R.id.profiles_lyt);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Hidden children are skipped, so only what the user sees is compared.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof HeatingProfileHeadingView) {
                lines.add(text(child, R.id.sector_txt));
            } else {
                lines.add(text(child, R.id.start_txt) + "-" + text(child, R.id.end_txt) + " " + text(child, R.id.temp_txt));
            }
        }
        return lines;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private HeatingProfileView row(HeatingProfilesActivity screen, int index) {
        // The index counts headings too, so with one heading at 0 the first profile is row 1.
        return (HeatingProfileView) ((LinearLayout) screen.findViewById(R.id.profiles_lyt)).getChildAt(index);
    }

    /** The profiles as the app saved them in its files dir. */
    private JSONArray savedProfiles() throws Exception {
        return new JSONObject(savedHouse()).getJSONObject("config").getJSONArray("heatingProfiles");
    }

    @Test
    public void weekdayAndWeekendProfilesAreAdded() throws Exception {
        HeatingProfilesActivity screen = profilesScreen();
        add(screen, R.id.weekday_btn, 7, 9, 22);
        add(screen, R.id.weekend_btn, 8, 11, 19);

        String weekdays = app.getString(R.string.weekdays);
        String weekends = app.getString(R.string.weekends);
        // Each kind of day gets its own heading, placed above that kind's rows.
        assertEquals(List.of(weekdays, "07:30-09:00 22ºC", weekends, "08:30-11:00 19ºC"), shown(screen));
        JSONArray saved = savedProfiles();
        assertEquals(2, saved.length());
        assertEquals("07:30", saved.getJSONObject(0).getString("start"));
        // The weekend profile is saved second, with type 1.
        assertEquals(1, saved.getJSONObject(1).getInt("type"));
    }

    @Test
    public void aHolidayProfileRunsUntilTheDateChosen() throws Exception {
        HeatingProfilesActivity screen = profilesScreen();
        add(screen, R.id.holiday_btn, 10, 12, 15);
        LinearLayout list = screen.findViewById(R.id.profiles_lyt);
        // With only a holiday profile, the holiday heading is the list's first child.
        View heading = list.getChildAt(0);
        assertEquals(app.getString(R.string.holidays), text(heading, R.id.sector_txt));
        heading.findViewById(R.id.start_btn).performClick();

        View panel = screen.findViewById(R.id.set_date_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((WheelView) panel.findViewById(R.id.date)).setCurrentItem(19);
        ((WheelView) panel.findViewById(R.id.months)).setCurrentItem(5);
        ((WheelView) panel.findViewById(R.id.years)).setCurrentItem(1);
        panel.findViewById(R.id.done_btn).performClick();

        String end = "20/06/" + (Calendar.getInstance().get(Calendar.YEAR) + 1);
        assertEquals("Running until " + end, text(heading, R.id.date_txt));
        // Once a date is chosen, the start button is hidden and the heading shows the end date.
        assertEquals(View.GONE, heading.findViewById(R.id.start_btn).getVisibility());
        assertEquals(end, Home.getHolidayEndDate());
        JSONArray saved = savedProfiles();
        // The end date is saved as a second entry after the profile, not as a field of it.
        assertEquals(2, saved.getJSONObject(0).getInt("type"));
        assertEquals(end, saved.getJSONObject(1).getString("holidayProfileEndDate"));
    }

    @Test
    public void anEditedProfileIsSavedInTheHome() throws Exception {
        HeatingProfilesActivity screen = profilesScreen(WEEKDAY_0630);
        screen.findViewById(R.id.edit_btn).performClick();
        // Row 1 is the only profile, under the weekdays heading at 0. Its start button opens the
        // time panel, where 6, 0 gives 06:00.
        row(screen, 1).findViewById(R.id.setstart_btn).performClick();
        setTime(screen, 6, 0);
        row(screen, 1).findViewById(R.id.settemp_btn).performClick();
        setTemp(screen, 23);

        assertEquals("06:00", Home.getProfileList().get(0).getStart());
        JSONObject saved = savedProfiles().getJSONObject(0);
        assertEquals("06:00", saved.getString("start"));
        // Only the edited fields change; the end stays 08:00.
        assertEquals("08:00", saved.getString("end"));
        assertEquals(23, saved.getInt("temp"));
    }

    @Test
    public void aDeletedProfileLeavesTheHome() throws Exception {
        HeatingProfilesActivity screen = profilesScreen(WEEKDAY_0630, WEEKDAY_1700);
        screen.findViewById(R.id.edit_btn).performClick();
        // Deleting row 1 removes the 06:30 profile, leaving the 17:00 one under the same heading.
        row(screen, 1).findViewById(R.id.delete_btn).performClick();

        assertEquals(List.of(app.getString(R.string.weekdays), "17:00-22:00 20ºC"), shown(screen));
        assertEquals(1, Home.getProfileList().size());
        JSONArray saved = savedProfiles();
        assertEquals(1, saved.length());
        assertEquals("17:00", saved.getJSONObject(0).getString("start"));
    }

    @Test
    public void doneSendsEachDaysScheduleToTheHub() throws Exception {
        HeatingProfilesActivity screen = profilesScreen(WEEKDAY_0630, WEEKDAY_1700, WEEKEND_0800, HOLIDAY_1000);
        // Done finishes the screen at once; the schedules are sent afterwards.
        screen.findViewById(R.id.done_btn).performClick();
        assertTrue(screen.isFinishing());

        // A day every 2 s on a java.util.Timer: Monday to Sunday, then the holiday (day 12).
        waitFor("Sunday's schedule", () -> standIn.heatingProfiles.containsKey("R0DhN7"));
        waitFor("the holiday schedule", () -> standIn.heatingProfiles.containsKey("R0DhN12"));
        // Each day's value joins its profiles in list order as P<temp>,S<start>,E<end>. A weekday
        // gets both weekday profiles, the weekend day gets one, and the holiday key N12 gets the
        // type-2 profile.
        assertEquals("P21,S06:30,E08:00,P20,S17:00,E22:00", standIn.heatingProfiles.get("R0DhN1"));
        assertEquals("P21,S06:30,E08:00,P20,S17:00,E22:00", standIn.heatingProfiles.get("R0DhN5"));
        assertEquals("P19,S08:00,E23:00", standIn.heatingProfiles.get("R0DhN6"));
        assertEquals("P15,S10:00,E12:00", standIn.heatingProfiles.get("R0DhN12"));
    }

    @Test
    public void overlappingProfilesAreWarnedOf() throws Exception {
        // The second profile runs 07:30-09:00, so it overlaps the first profile's 06:30-08:00.
        String overlapping = WEEKDAY_0630.replace("06:30", "07:30").replace("08:00", "09:00");
        profilesScreen(WEEKDAY_0630, overlapping);

        waitFor("the warning", () -> {
            advance(3000); // messages already showing go first
            return ShadowToast.showedToast(app.getString(R.string.error_heating_profile));
        });
    }
}
