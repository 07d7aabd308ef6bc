/*
 * Exercises the Lounge zone's screen: openLounge (or openZone directly) stores the ZoneActivity in
 * screen, which row, click, slide and background all read. row finds a device row by its device
 * name among zoneItems' children; click taps one of its buttons; slide imitates a drag through the
 * seek bar's listener. Results are checked by waiting on standIn's maps (devices, locks, moods,
 * colours), keyed by device such as "R1D1", whose values are the last command function, such as
 * "F1" or "FdP16".
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.ActionErrorActivity;
import com.midanix.lightwaverf.activity.LEDActivity;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.customViews.BaseDeviceView;
import com.midanix.lightwaverf.udp.UdpSend;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A zone's screen: its switches, dimmer, blind, moods and LEDs, and the hub's answers to them. */
public class DeviceControlsTest extends AppHarness {

    /**
     * Must be set by each test before any helper runs, since every helper looks rows up through
     * it.
     */
    private ZoneActivity screen;

    private ZoneActivity openLounge() throws IOException {
        screen = openZone(EMAIL, resource("house.json"), "Lounge");
        return screen;
    }

    /**
     * Only BaseDeviceView children are matched, so other views in the list are skipped; mood rows
     * such as "Relax" and "All Off" are found this way too. The first match wins, and an unknown
     * name fails the test.
     */
    private BaseDeviceView row(String deviceName) {
        ViewGroup items = screen.findViewById(R.id.zoneItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            View child = items.getChildAt(i);
            if (child instanceof BaseDeviceView && ((BaseDeviceView) child).getDevice().getName().equals(deviceName)) {
                return (BaseDeviceView) child;
            }
        }
        throw new AssertionError("no row " + deviceName);
    }

    /**
     * Idling runs the main-looper work the tap posted; the hub's side still has to be waited for
     * separately.
     */
    private void click(String deviceName, int buttonId) {
        row(deviceName).findViewById(buttonId).performClick();
        idle();
    }

    /** Drags the row's slider to the position and lets go. */
    private void slide(String deviceName, int position) {
        SeekBar slider = row(deviceName).findViewById(R.id.dimmer_sld);
        // Calls the listener the app registered around setProgress, so the app sees a start and a
        // release as from a real drag, not just a progress change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(position);
        listener.onStopTrackingTouch(slider);
        idle();
    }

    /**
     * An absent key gives null, which never equals the value, so waiting continues until the hub
     * has it.
     */
    private void waitForState(Map<String, String> state, String key, String value) {
        waitFor(key + " to be " + value + " at the hub", () -> value.equals(state.get(key)));
    }

    /** On, then off, each waited for at the hub. */
    private void onThenOff(String deviceName, String key, String onState) {
        click(deviceName, R.id.on_btn);
        waitForState(standIn.devices, key, onState);
        click(deviceName, R.id.off_btn);
        waitForState(standIn.devices, key, "F0");
    }

    /**
     * Pink while the device is marked as in error, White otherwise.
     */
    private int background(String deviceName) {
        return ((ColorDrawable) row(deviceName).getBackground()).getColor();
    }

    @Test
    public void onAndOffSwitchTheSocket() throws Exception {
        openLounge();

        onThenOff("TV", "R1D2", "F1");
    }

    @Test
    public void theSliderDimsTheLampToTheLevel() throws Exception {
        openLounge();

        // Slider positions are one below the level: position 15 sends FdP16 and leaves
        // assumedState at 16.
        slide("Lamp", 15);

        waitForState(standIn.devices, "R1D1", "FdP16");
        assertEquals(16, row("Lamp").getDevice().getAssumedState());
    }

    @Test
    public void levelsSetEarlierShowOnTheSlidersAndLettingGoKeepsThem() throws Exception {
        screen = openZone(EMAIL, resource("house.json")
                .replace("\"Lamp\",\"type\":\"light-dimmer\",\"assumedState\":0", "\"Lamp\",\"type\":\"light-dimmer\",\"assumedState\":16")
                .replace("\"Strip\",\"type\":\"colour-leds\",\"assumedState\":0", "\"Strip\",\"type\":\"colour-leds\",\"assumedState\":8"), "Lounge");

        // The same offset on loading: assumedState 16 shows as progress 15, and 8 as 7.
        assertEquals(15, ((SeekBar) row("Lamp").findViewById(R.id.dimmer_sld)).getProgress());
        assertEquals(7, ((SeekBar) row("Strip").findViewById(R.id.dimmer_sld)).getProgress());
        // Letting go at the unchanged position must still send the stored level to the hub.
        slide("Lamp", 15);
        slide("Strip", 7);
        waitForState(standIn.devices, "R1D1", "FdP16");
        waitForState(standIn.devices, "R1D4", "FdP8");
    }

    @Test
    public void onAfterOffGoesBackToFullLevel() throws Exception {
        openLounge();

        // With lastOnState 32, on sends FdP32; doing it twice shows that off does not lose the
        // level the next on returns to.
        onThenOff("Lamp", "R1D1", "FdP32");
        onThenOff("Lamp", "R1D1", "FdP32");
    }

    @Test
    public void aLockedLampAloneIsDimmedAndItsLockOffButtonUnlocksIt() throws Exception {
        // Inserting "locked":true right after the name locks only the Lamp, so Fan keeps full
        // alpha.
        screen = openZone(EMAIL, resource("house.json").replace("\"Lamp\",", "\"Lamp\",\"locked\":true,"), "Lounge");
        ImageView lamp = row("Lamp").findViewById(R.id.icon_btn);
        ImageView fan = row("Fan").findViewById(R.id.icon_btn);
        assertEquals(80, lamp.getDrawable().getAlpha());
        assertEquals(255, fan.getDrawable().getAlpha());

        View lockOff = row("Lamp").findViewById(R.id.lockOff_btn);
        assertEquals(View.VISIBLE, lockOff.getVisibility());
        lockOff.performClick();
        // Unlocking is recorded in standIn.locks as "Fu", after which the lamp shows its on button
        // and full alpha again.
        waitForState(standIn.locks, "R1D1", "Fu");
        assertEquals(View.VISIBLE, row("Lamp").findViewById(R.id.on_btn).getVisibility());
        assertEquals(255, lamp.getDrawable().getAlpha());
    }

    @Test
    public void openCloseAndStopDriveTheBlind() throws Exception {
        openLounge();

        // Open, close and stop send "F(", "F)" and "F^" respectively.
        click("Blind", R.id.open_btn);
        waitForState(standIn.devices, "R1D3", "F(");
        click("Blind", R.id.close_btn);
        waitForState(standIn.devices, "R1D3", "F)");
        click("Blind", R.id.stop_btn);
        waitForState(standIn.devices, "R1D3", "F^");
    }

    @Test
    public void aStoredMoodSetsTheDevicesBackAsTheyWere() throws Exception {
        openLounge();
        click("Lamp", R.id.on_btn);
        waitForState(standIn.devices, "R1D1", "FdP32");

        // The heading's left button is tapped before and after Relax's pair button; the pair
        // stores the lamp's level as mood "R1FmP1", which setmood later replays.
        screen.findViewById(R.id.headingLeftButton).performClick();
        click("Relax", R.id.pair_btn);
        screen.findViewById(R.id.headingLeftButton).performClick();
        waitFor("the mood to be stored", () -> standIn.moods.containsKey("R1FmP1"));
        click("Lamp", R.id.off_btn);
        waitForState(standIn.devices, "R1D1", "F0");

        click("Relax", R.id.setmood_btn);
        waitForState(standIn.devices, "R1D1", "FdP32");
    }

    @Test
    public void allOffSwitchesTheZoneOff() throws Exception {
        openLounge();
        click("Lamp", R.id.on_btn);
        click("TV", R.id.on_btn);
        waitForState(standIn.devices, "R1D2", "F1");

        // All Off is a mood row, so it is tapped through its setmood button like any stored mood.
        click("All Off", R.id.setmood_btn);

        waitForState(standIn.devices, "R1D1", "F0");
        waitForState(standIn.devices, "R1D2", "F0");
    }

    @Test
    public void twoQuickTapsInRemoteModeBothReachTheHub() throws Exception {
        openLounge();
        UdpSend.setRemote(true); // the settings' remote check box: commands go through the web service

        click("Lamp", R.id.on_btn);
        click("TV", R.id.on_btn);

        // Both commands, tapped with no wait between them, must arrive through the web service.
        waitForState(standIn.devices, "R1D1", "FdP32");
        waitForState(standIn.devices, "R1D2", "F1");
    }

    @Test
    public void theLedStripTurnsOnDimsAndTurnsOff() throws Exception {
        openLounge();

        click("Strip", R.id.on_btn);
        waitForState(standIn.devices, "R1D4", "FdP32");
        // Position 7 gives level 8, so the hub gets FdP8.
        slide("Strip", 7);
        waitForState(standIn.devices, "R1D4", "FdP8");
        click("Strip", R.id.off_btn);
        waitForState(standIn.devices, "R1D4", "F0");
    }

    @Test
    public void theLedScreenSendsAColourAndTheColourCycle() throws Exception {
        openLounge();
        click("Strip", R.id.more_btn);
        // follow pauses the zone screen and brings the LED screen forward, titled with the device
        // name.
        LEDActivity leds = follow();
        assertEquals("Strip", ((TextView) leds.findViewById(R.id.header_txt)).getText().toString());

        leds.findViewById(R.id.led_btn05).performClick();
        // LED colour and cycle commands are kept in standIn.colours, apart from on, off and level.
        waitForState(standIn.colours, "R1D4", "F*cP4");
        leds.findViewById(R.id.cycle_btn).performClick();
        waitForState(standIn.colours, "R1D4", "F*y");
    }

    @Test
    public void anErrorAnswerMarksTheRowAndShowsTheErrorAndAnOkClearsTheMark() throws Exception {
        // A last level that the hub refuses (its levels end at 32).
        screen = openZone(EMAIL, resource("house.json").replace("\"name\":\"Lamp\",\"type\":\"light-dimmer\",\"assumedState\":0,\"lastOnState\":32",
                "\"name\":\"Lamp\",\"type\":\"light-dimmer\",\"assumedState\":0,\"lastOnState\":33"), "Lounge");
        // Read before the tap so the row's background can be compared after the refusal.
        int pink = screen.getResources().getColor(R.color.Pink);
        // Opening the zone paused the main screen and restarted its listener, which swallows its
        // first message; waiting here keeps the refusal from being that message.
        waitForHub();

        click("Lamp", R.id.on_btn);
        // peek leaves the error screen queued, so it can be read and followed at the end.
        waitFor("the error screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(pink, background("Lamp"));
        assertTrue(row("Lamp").getDevice().isError());

        // An accepted command clears the error mark and the pink background.
        click("Lamp", R.id.off_btn);
        waitFor("the mark to be cleared", () -> !row("Lamp").getDevice().isError());
        assertEquals(screen.getResources().getColor(R.color.White), background("Lamp"));
        assertFalse(row("Lamp").getDevice().isError());

        // The error screen the refused command opened.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The error screen learns what failed from its actionType extra, here "device".
        assertEquals("device", started.getStringExtra("actionType"));
        ActionErrorActivity errors = follow();
        assertEquals("Lamp", ((TextView) errors.findViewById(R.id.title_txt)).getText().toString());
        errors.findViewById(R.id.ok_btn).performClick();
        assertTrue(errors.isFinishing());
    }
}
