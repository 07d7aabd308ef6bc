/*
 * Drives the debug screen reached from the settings tab: debugScreen signs in, launches, waits for
 * the hub, taps the debug button on tab 4 and follows the started activity. Tests then type a
 * command into cmd_txt, tap send, and poll the responses_lyt rows until each reads as the command
 * followed by ": OK" or ": ERR". They also check each row's colour and what standIn recorded. Rows
 * appear in the order the commands were sent, the first at index 0.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.DebugActivity;
import com.midanix.lightwaverf.activity.SettingsActivity;

import org.junit.Test;

/**
 * The debug screen, opened from the settings tab. The tab's activity runs beside the main screen
 * (see SettingsTest); opening another screen pauses both, as the tab host does.
 */
public class DebugTest extends AppHarness {

    /**
     * The order matters: waitForHub must run before the tab is selected, since follow pauses the
     * main screen and the debug screen then starts its own listener.
     */
    private DebugActivity debugScreen() throws Exception {
        signedIn();
        launch();
        waitForHub();
        SettingsActivity settings = tab(4);
        settings.findViewById(R.id.debug_btn).performClick();
        DebugActivity debug = follow();
        // The screen starts a new listener; a user types for longer than its first poll takes.
        waitForHub();
        return debug;
    }

    /**
     * Replaces whatever is in the command field, then taps send, so each call sends exactly the
     * given text.
     */
    private void send(DebugActivity debug, String command) {
        ((EditText) debug.findViewById(R.id.cmd_txt)).setText(command);
        debug.findViewById(R.id.send_btn).performClick();
    }

    private LinearLayout rows(DebugActivity debug) {
        return debug.findViewById(R.id.responses_lyt);
    }

    /**
     * Reads the i-th row's response text; the tests expect it as "<command>: OK" or "<command>:
     * ERR".
     */
    private String rowText(DebugActivity debug, int i) {
        return ((TextView) rows(debug).getChildAt(i).findViewById(R.id.response_txt)).getText().toString();
    }

    /**
     * The row's background is a ColorDrawable, compared with R.color.Green for an accepted command
     * and R.color.Red for a refused one.
     */
    private int rowColour(DebugActivity debug, int i) {
        return ((ColorDrawable) rows(debug).getChildAt(i).getBackground()).getColor();
    }

    @Test
    public void aRawCommandShowsTheHubsAnswerOnItsRow() throws Exception {
        DebugActivity debug = debugScreen();
        send(debug, "R1D1F1");
        send(debug, "R1D1FdP40");

        // Both commands are sent before waiting, so the rows must keep send order; level 40 is
        // refused because the hub's levels end at 32.
        waitFor("the answers", () -> rowText(debug, 0).equals("R1D1F1: OK") && rowText(debug, 1).equals("R1D1FdP40: ERR"));
        assertEquals(app.getResources().getColor(R.color.Green), rowColour(debug, 0));
        assertEquals(app.getResources().getColor(R.color.Red), rowColour(debug, 1));
        // standIn.devices keeps each device's last accepted function under its key.
        assertEquals("F1", standIn.devices.get("R1D1"));
        // udpRequests holds each request as received, including the text before the comma.
        assertTrue(standIn.udpRequests.contains("101,!R1D1F1"));
    }

    @Test
    public void clearEmptiesTheListAndNumbersFromTheStartAgain() throws Exception {
        DebugActivity debug = debugScreen();
        send(debug, "R1D1F1");
        waitFor("the answer", () -> rowText(debug, 0).endsWith(": OK"));
        // Clear must empty both the row list and the command field.
        debug.findViewById(R.id.clear_btn).performClick();

        assertEquals(0, rows(debug).getChildCount());
        assertEquals("", ((EditText) debug.findViewById(R.id.cmd_txt)).getText().toString());
        // After clearing, the next answer lands in row 0 again and is the only row.
        send(debug, "R1D1F0");
        waitFor("the answer", () -> rowText(debug, 0).equals("R1D1F0: OK"));
        assertEquals(1, rows(debug).getChildCount());
        assertTrue(standIn.udpRequests.contains("101,!R1D1F0"));
    }
}
