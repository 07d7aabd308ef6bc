package com.midanix.lightwaverf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.TimersActivity;
import com.midanix.lightwaverf.customViews.TimerView;
import com.midanix.lightwaverf.model.LTimer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Steps the timers tests share: the home of timers.json on app and hub, the tab's screen, house.json. */
public abstract class TimersHarness extends AppHarness {

    /** The hub's copies of the two timers in timers.json: T1 turns the TV on, T2 runs Movie. */
    protected static final String T1 = "!R1D2F1,T19:30,S01/01/25,Dmtwtfss,Mjfmamjjasond";
    protected static final String T2 = "!FqP\"Movie\",T99:03,S01/01/25,Dxxxxxss,Mjfmamjjasond";

    /** Signs in to the home, which the hub holds T1 and T2 of, and starts the app. */
    protected void start(String houseJson) throws Exception {
        signedIn(EMAIL, houseJson);
        // Sent before launch(), so the hub already holds T1 and T2 when the app first reaches it.
        standIn.command("!FiP\"T1\"=" + T1);
        standIn.command("!FiP\"T2\"=" + T2);
        launch();
        waitForHub();
    }

    protected TimersActivity timersTab() throws Exception {
        start(resource("timers.json"));
        // Index 2 is the timers tab; the cast in tab() takes it as a TimersActivity.
        return tab(2);
    }

    protected void header(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    protected static void click(View in, int id) {
        in.findViewById(id).performClick();
    }

    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The rows the timers list shows. */
    protected static List<TimerView> rows(TimersActivity timers) {
        ViewGroup list = timers.findViewById(R.id.timers_lyt);
        List<TimerView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows kept in the layout but hidden are left out, so the list matches what the user
            // sees. Every visible child must be a TimerView, or the cast throws.
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add((TimerView) list.getChildAt(i));
            }
        }
        return rows;
    }

    protected static List<String> names(List<LTimer> timers) {
        List<String> names = new ArrayList<>();
        for (LTimer t : timers) {
            names.add(t.name);
        }
        return names;
    }

    /** The timers house.json holds now. */
    protected JSONArray savedTimers() throws Exception {
        // Throws JSONException if house.json has no config or no config.timers.
        return new JSONObject(savedHouse()).getJSONObject("config").getJSONArray("timers");
    }

    protected List<String> savedTimerNames() throws Exception {
        JSONArray timers = savedTimers();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < timers.length(); i++) {
            // Names come back in saved order, which is how the move-up tests check order.
            names.add(timers.getJSONObject(i).getString("name"));
        }
        return names;
    }
}
