package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.midanix.lightwaverf.activity.TimerActivity;
import com.midanix.lightwaverf.activity.TimersActivity;
import com.midanix.lightwaverf.customViews.TimerView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeSet;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** One timer's screen: its time, dates, days and months panels, pause and activate, and Done. */
public class TimerEditTest extends TimersHarness {

    /**
     * Set by the first open call and reused by later ones in the same test; the dawn test sets it
     * itself after restarting the app.
     */
    private TimersActivity timers;

    /** Opens the timers tab and, from the row that shows the name, the timer's screen. */
    private TimerActivity open(String rowName) throws Exception {
        if (timers == null) {
            timers = timersTab();
        }
        for (TimerView row : rows(timers)) {
            // Rows are matched on their shown name; action_btn on the row opens that timer, and
            // follow gives the started screen.
            if (text(row, R.id.name_txt).equals(rowName)) {
                click(row, R.id.action_btn);
                return follow();
            }
        }
        throw new AssertionError("no row " + rowName);
    }

    /** Change, then one of the buttons it brings out; gives the panel that button opens. */
    private static View panel(TimerActivity editor, int button, int panel) {
        // action_btn on the header is Change; the panel button is then looked for inside
        // timer_buttons_view.
        click(editor.getWindow().getDecorView(), R.id.action_btn);
        click(editor.findViewById(R.id.timer_buttons_view), button);
        View view = editor.findViewById(panel);
        // Fails at once if the button did not open the expected panel.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    /**
     * Selects a wheel item by its index, not by the value it shows.
     */
    private static void wheel(View panel, int id, int item) {
        ((WheelView) panel.findViewById(id)).setCurrentItem(item);
    }

    private static View days(TimerActivity editor) {
        return panel(editor, R.id.set_days_btn, R.id.timer_days_view);
    }

    private static View months(TimerActivity editor) {
        return panel(editor, R.id.set_months_btn, R.id.timer_months_view);
    }

    /** Picks a date on the date panel: day and month items from 0, year items from this year. */
    private static void date(TimerActivity editor, int button, int day, int month, int yearsAhead) {
        // Items count from 0: day 9, month 5 and year 1 pick 10 June of next year, the same date
        // nextYear(10, 6) gives.
        View panel = panel(editor, button, R.id.timer_date_view);
        wheel(panel, R.id.date, day);
        wheel(panel, R.id.months, month);
        wheel(panel, R.id.years, yearsAhead);
        click(panel, R.id.done_btn);
    }

    private static String shown(TimerActivity editor, int id) {
        return text(editor.getWindow().getDecorView(), id);
    }

    /** Done on the header; gives the confirmation's message and presses its OK. */
    private String done(TimerActivity editor) {
        click(editor.getWindow().getDecorView(), R.id.done_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before OK is pressed, since pressing it closes the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    private JSONObject saved(String name) throws Exception {
        // savedTimers is read again on each call, so the lookup sees the file as it is now; a
        // missing name fails the test.
        for (int i = 0; i < savedTimers().length(); i++) {
            if (savedTimers().getJSONObject(i).getString("name").equals(name)) {
                return savedTimers().getJSONObject(i);
            }
        }
        throw new AssertionError("house.json has no " + name);
    }

    private static LocalDate nextYear(int day, int month) {
        // The year comes from the clock, matching year item 1 on the date wheel.
        return LocalDate.of(Year.now().getValue() + 1, month, day);
    }

    private static String ddmmyy(LocalDate d) {
        // Two-digit year, as used on screen, in the hub string and in the saved start_date.
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yy"));
    }

    @Test
    public void changesMadeOnThePanelsGoToTheHubAndHouseJsonOnDone() throws Exception {
        TimerActivity editor = open("TV");

        View time = panel(editor, R.id.start_time_btn, R.id.timer_time_view);
        // 7 and 15 are wheel items, read back on screen as 07:15.
        wheel(time, R.id.hours, 7);
        wheel(time, R.id.mins, 15);
        click(time, R.id.done_btn);
        date(editor, R.id.start_date_btn, 9, 5, 1);
        click(days(editor), R.id.weekdays_btn);
        // After weekdays the days panel is found again by id to press its Done.
        click(editor.findViewById(R.id.timer_days_view), R.id.done_btn);
        click(months(editor), R.id.spring_btn);
        click(editor.findViewById(R.id.timer_months_view), R.id.done_btn);

        // The 10 June of next year that date(..., 9, 5, 1) picked.
        String start = ddmmyy(nextYear(10, 6));
        assertEquals("07:15", shown(editor, R.id.time_txt));
        assertEquals("Från " + start, shown(editor, R.id.dates_txt));
        assertEquals("Mon, Tue, Wed, Thu, Fri", shown(editor, R.id.days_txt));
        assertEquals("Mar, Apr, May", shown(editor, R.id.months_txt));

        assertEquals("The timer will repeat on Mon, Tue, Wed, Thu and Fri in Mar, Apr and May\nTime: 07:15\nDates: från " + start,
                done(editor));

        // The hub string carries the same time, start date, days and months.
        String sent = "!R1D2F1,T07:15,S" + start + ",Dmtwtfxx,Mxxmamxxxxxxx";
        waitFor("the hub to hold the new T1", () -> sent.equals(standIn.timers.get("T1")));
        JSONObject t1 = saved("T1");
        assertEquals("07:15 " + start + " mtwtfxx xxmamxxxxxxx", t1.getString("time") + " " + t1.getString("start_date")
                + " " + t1.getString("days") + " " + t1.getString("months"));
        // OK on the header's confirmation also closes the screen.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dawnAndDuskOffsetsReadBackOnScreenAndOnThePanel() throws Exception {
        // T2 starts 90 minutes after dusk: "99:03".
        TimerActivity editor = open("Movie");
        // The shown text ends in a space, which the assertion keeps.
        assertEquals("90 minutes after dusk ", shown(editor, R.id.time_txt));

        View time = panel(editor, R.id.start_time_btn, R.id.timer_time_view);
        assertTrue(((RadioButton) time.findViewById(R.id.after_btn)).isChecked());
        assertEquals(app.getString(R.string.after_dusk), text(time, R.id.after_btn));
        // Hours item 3 stands for the 90 minutes; the minutes wheel is hidden for dawn and dusk
        // times.
        assertEquals(3, ((WheelView) time.findViewById(R.id.hours)).getCurrentItem());
        assertEquals(View.GONE, time.findViewById(R.id.mins).getVisibility());

        click(time, R.id.dawn_btn);
        click(time, R.id.before_btn);
        // Item 1 gives 30 minutes, which with dawn and before is saved as 96:01.
        wheel(time, R.id.hours, 1);
        click(time, R.id.done_btn);

        assertEquals("30 minutes before dawn ", shown(editor, R.id.time_txt));
        done(editor);
        waitFor("the hub to hold the new T2", () -> standIn.timers.get("T2").contains(",T96:01,"));
        assertEquals("96:01", saved("T2").getString("time"));
    }

    @Test
    public void beforeOnAnAfterDawnTimerMakesItBeforeDawn() throws Exception {
        // Restarting with T2's time changed from 99:03 to 97:03 makes Movie an after-dawn timer;
        // timers is set here so open uses the new tab.
        start(resource("timers.json").replace("\"time\":\"99:03\"", "\"time\":\"97:03\""));
        timers = tab(2);
        TimerActivity editor = open("Movie");
        assertEquals("90 minutes after dawn ", shown(editor, R.id.time_txt));

        View time = panel(editor, R.id.start_time_btn, R.id.timer_time_view);
        // Only the direction changes; the 90 minutes and dawn are kept.
        click(time, R.id.before_btn);
        click(time, R.id.done_btn);

        assertEquals("90 minutes before dawn ", shown(editor, R.id.time_txt));
    }

    @Test
    public void theDaysPanelTakesSingleDaysAndTheWeekend() throws Exception {
        TimerActivity editor = open("TV");

        // The weekend, then Monday on and Sunday off: the day buttons run Monday to Sunday.
        View days = days(editor);
        click(days, R.id.weekend_btn);
        click(days, R.id.check1_btn);
        click(days, R.id.check7_btn);
        click(days, R.id.done_btn);
        assertEquals("Mon, Sat", shown(editor, R.id.days_txt));

        days = days(editor);
        // Turning Monday and Saturday off as well leaves no day, which shows no_repeating_days.
        click(days, R.id.check1_btn);
        click(days, R.id.check6_btn);
        click(days, R.id.done_btn);
        assertEquals(app.getString(R.string.no_repeating_days), shown(editor, R.id.days_txt));
    }

    @Test
    public void theMonthsPanelTakesSingleMonthsAllAndTheSeasons() throws Exception {
        TimerActivity editor = open("TV");

        // July ends the first run of month buttons and August starts the second.
        View months = months(editor);
        click(months, R.id.jul_btn);
        click(months, R.id.aug_btn);
        click(months, R.id.done_btn);
        // The two clicks leave every month but July and August.
        assertEquals("Jan, Feb, Mar, Apr, May, Jun, Sep, Oct, Nov, Dec", shown(editor, R.id.months_txt));

        int[] seasons = {R.id.summer_btn, R.id.autumn_btn, R.id.winter_btn, R.id.all_months_btn};
        String[] shown = {"Jun, Jul, Aug", "Sep, Oct, Nov", "Jan, Feb, Dec", app.getString(R.string.every_month)};
        // Each season button replaces the chosen months rather than adding to them: winter gives
        // Jan, Feb, Dec even right after autumn.
        for (int i = 0; i < seasons.length; i++) {
            months = months(editor);
            click(months, seasons[i]);
            click(months, R.id.done_btn);
            assertEquals(shown[i], shown(editor, R.id.months_txt));
        }
    }

    @Test
    public void anEndDateLimitsTheDaysAndMonthsShownAndForeverLiftsIt() throws Exception {
        TimerActivity editor = open("TV");
        LocalDate start = nextYear(10, 6);

        date(editor, R.id.start_date_btn, 9, 5, 1);
        // End item 11 is 12 June, two days after the start.
        date(editor, R.id.end_date_btn, 11, 5, 1);

        TreeSet<DayOfWeek> inRange = new TreeSet<>();
        // The weekdays of those three dates, kept by the TreeSet in DayOfWeek order from Monday,
        // are what days_txt should list.
        for (LocalDate d = start; !d.isAfter(start.plusDays(2)); d = d.plusDays(1)) {
            inRange.add(d.getDayOfWeek());
        }
        StringJoiner days = new StringJoiner(", ");
        inRange.forEach(d -> days.add(d.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)));
        assertEquals("Från " + ddmmyy(start) + " till " + ddmmyy(start.plusDays(2)), shown(editor, R.id.dates_txt));
        assertEquals(days.toString(), shown(editor, R.id.days_txt));
        // A three-day range in June limits the months to Jun.
        assertEquals("Jun", shown(editor, R.id.months_txt));

        // An end day earlier than the start day still counts the end's month: 10 June to 9 July.
        date(editor, R.id.end_date_btn, 8, 6, 1);
        assertEquals("Jun, Jul", shown(editor, R.id.months_txt));

        View date = panel(editor, R.id.end_date_btn, R.id.timer_date_view);
        // Forever clears the end date, so dates, days and months go back to open-ended.
        click(date, R.id.forever_btn);

        assertEquals("Från " + ddmmyy(start), shown(editor, R.id.dates_txt));
        assertEquals(app.getString(R.string.every_day), shown(editor, R.id.days_txt));
        assertEquals(app.getString(R.string.every_month), shown(editor, R.id.months_txt));
    }

    @Test
    public void pauseAndDoneDeleteTheTimerFromTheHubAndActivateAndDoneSendItAgain() throws Exception {
        TimerActivity editor = open("TV");
        Button pause = editor.findViewById(R.id.pause_btn);
        assertEquals(app.getString(R.string.pause), pause.getText());

        // Pause switches the button's text to activate; the change reaches the hub only on Done.
        pause.performClick();
        assertEquals(app.getString(R.string.activate), pause.getText());
        done(editor);

        // A paused timer is deleted from the hub but stays in house.json with active false.
        waitFor("the hub to delete T1", () -> !standIn.timers.containsKey("T1"));
        assertFalse(saved("T1").getBoolean("active"));
        back();
        View row = rows(timers).get(0).findViewById(R.id.main_lyt);
        // Back on the list, the paused row's background is the colour #e2bfcb.
        assertEquals(Color.parseColor("#e2bfcb"), ((ColorDrawable) row.getBackground()).getColor());

        editor = open("TV");
        pause = editor.findViewById(R.id.pause_btn);
        assertEquals(app.getString(R.string.activate), pause.getText());
        pause.performClick();
        assertEquals(app.getString(R.string.pause), pause.getText());
        // T1's 01/01/25 start is replaced by tomorrow's date, computed on both sides of done so a
        // run that crosses midnight still matches one of them.
        String before = T1.replace("S01/01/25", "S" + ddmmyy(LocalDate.now().plusDays(1)));
        done(editor);
        String after = T1.replace("S01/01/25", "S" + ddmmyy(LocalDate.now().plusDays(1)));

        // The start date has passed, so the hub gets tomorrow's; the app keeps the date chosen.
        waitFor("the hub to hold T1 again", () -> standIn.timers.containsKey("T1"));
        assertTrue(standIn.timers.get("T1"), List.of(before, after).contains(standIn.timers.get("T1")));
        assertTrue(saved("T1").getBoolean("active"));
        // house.json keeps the chosen 01/01/25.
        assertEquals("01/01/25", saved("T1").getString("start_date"));
    }
}
