package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.ActionErrorActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.LightWaveUDPServices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ActionErrorTest extends AppHarness {

    private ZonesActivity zones;

    /**
     * Signs in to a home whose Arrive Home and Leave Home events have actions, which the hub has
     * never been given (so running them fails), and opens the home tab.
     */
    private void homeTab() throws Exception {
        signedIn(EMAIL, resource("house.json")
                .replace("\"id\":0,\"actions\":[]", "\"id\":0,\"actions\":[{\"R2D1\":1}]")
                .replace("\"id\":1,\"actions\":[]", "\"id\":1,\"actions\":[{\"R2D1\":0}]"));
        launch();
        waitForHub();
        zones = tab(0);
        waitForHub();
    }

    private static long polls() {
        return standIn.udpRequests.stream().filter(r -> r.endsWith(",@?v")).count();
    }

    /** Taps Arrive Home and waits until the hub's refusal has opened the error list. */
    private void arriveHomeFails() {
        fails(R.id.zoneHomeProfileButton);
    }

    /** Taps Arrive Home or Leave Home and waits until the hub's refusal has opened the error list. */
    private void fails(int button) {
        zones.findViewById(button).performClick();
        waitFor("the error list to open", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aFailedRunIsListedWithItsReasonAndOkClosesTheList() throws Exception {
        homeTab();
        arriveHomeFails();
        ActionErrorActivity list = follow();

        assertEquals("Arrive Home", ((TextView) list.findViewById(R.id.title_txt)).getText().toString());
        LinearLayout rows = list.findViewById(R.id.errors_lyt);
        assertEquals(1, rows.getChildCount());
        assertEquals("Arrive Home", text(rows.getChildAt(0), R.id.msg1_txt));
        assertTrue(text(rows.getChildAt(0), R.id.msg2_txt).matches("\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
        assertEquals(list.getString(R.string.udp_error9), text(rows.getChildAt(0), R.id.msg4_txt));

        list.findViewById(R.id.ok_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aFifthFailureIsListedFirstAndTheOldestIsDropped() throws Exception {
        homeTab();
        for (int i = 0; i < Home.MAX_ERRORS; i++) {
            arriveHomeFails();
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        fails(R.id.zoneAwayProfileButton);
        ActionErrorActivity list = follow();

        assertEquals("Leave Home", ((TextView) list.findViewById(R.id.title_txt)).getText().toString());
        LinearLayout rows = list.findViewById(R.id.errors_lyt);
        assertEquals(Home.MAX_ERRORS, rows.getChildCount());
        assertEquals("Leave Home", text(rows.getChildAt(0), R.id.msg1_txt));
        assertEquals("Arrive Home", text(rows.getChildAt(Home.MAX_ERRORS - 1), R.id.msg1_txt));
    }

    @Test
    public void aFurtherFailureWhileTheListShowsUpdatesIt() throws Exception {
        homeTab();
        arriveHomeFails();

        // The hub is slow: busy with the next poll when Leave Home is tapped, it answers both only
        // once the error list is in front, to the listener that this screen change restarted.
        ActionErrorActivity list;
        Object oldListener = ReflectionHelpers.getStaticField(LightWaveUDPServices.class, "udpListener");
        synchronized (standIn) {
            long polls = polls();
            advance(30000);
            waitFor("the next poll", () -> polls() > polls);
            zones.findViewById(R.id.zoneAwayProfileButton).performClick();
            list = follow();
            waitFor("the new listener", () -> {
                Object l = ReflectionHelpers.getStaticField(LightWaveUDPServices.class, "udpListener");
                return l != oldListener && ReflectionHelpers.getField(l, "listener") != null;
            });
        }

        LinearLayout rows = list.findViewById(R.id.errors_lyt);
        waitFor("the list to show Leave Home", () -> rows.getChildCount() > 0 && text(rows.getChildAt(0), R.id.msg1_txt).equals("Leave Home"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
