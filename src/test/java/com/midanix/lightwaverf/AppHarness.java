package com.midanix.lightwaverf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.LightWaveRFActivity;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.AsyncUDPListener;
import com.midanix.lightwaverf.udp.UdpSend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the stand-in hub and web service (started once per test
 * JVM on the ports the pom's settings name), as a device would: activities that the app starts are
 * brought to the front with {@link #follow()}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    public static final String EMAIL = "user@test.example";
    public static final String PASSWORD = "secret";

    protected static StandIn standIn;

    protected Context app;
    protected LightWaveRFActivity main;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        if (standIn == null) {
            standIn = StandIn.start(Integer.getInteger("wifilink.port"),
                    new URL(System.getProperty("remote.url")).getPort(), false);
        }
        standIn.reset(false);
        resetStatics();
        // The host step a device does for an app that targets SDK 12 or lower.
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopListener() throws InterruptedException {
        // A hub sync (Home.storeEventsAndTimers, e.g. after signing in) sends one event or timer
        // every 2 s from its own timer threads; left running, it would send the next test's home
        // to the next test's hub.
        long end = System.currentTimeMillis() + 60000;
        while (Home.syncing && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (main != null) {
            main.stopListener();
        }
    }

    /** Activity, switch and toast state that the app keeps in statics from an earlier test in this JVM. */
    private static void resetStatics() throws IllegalAccessException {
        for (Field f : Home.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && (Activity.class.isAssignableFrom(f.getType()) || View.class.isAssignableFrom(f.getType()))) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        setStatic(Home.class, "activityCount", 0);
        setStatic(Home.class, "accounts", null);
        setStatic(Home.class, "context", null);
        // A toast still counted as showing when the last test ended would hold every later message back.
        setStatic(Home.class, "toastCount", 0);
        ((List<?>) getStatic(Home.class, "toastQueue")).clear();
        UdpSend.setRemote(false);
        UdpSend.notRegistered(false);
        setStatic(UdpSend.class, "switchAvailable", false);
        setStatic(UdpSend.class, "massUpdate", false);
        ((Map<?, ?>) getStatic(UdpSend.class, "queue")).clear();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws IllegalAccessException {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static Object getStatic(Class<?> cls, String name) throws IllegalAccessException {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Text of a file in src/test/resources. */
    protected static String resource(String name) throws IOException {
        try (InputStream in = AppHarness.class.getClassLoader().getResourceAsStream(name)) {
            assertNotNull(name, in);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The home as the app last saved it in its files dir. */
    protected String savedHouse() {
        try (InputStream in = app.openFileInput("house.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The state a signed-in user left behind: the home in house.json and the "home" preferences. */
    protected void signedIn(String email, String houseJson) throws IOException {
        try (OutputStream os = app.openFileOutput("house.json", 0)) {
            os.write(houseJson.getBytes(StandardCharsets.UTF_8));
        }
        SharedPreferences.Editor prefs = app.getSharedPreferences("home", Context.MODE_PRIVATE).edit();
        prefs.putString("email", email).putString("password", PASSWORD).putString("hubSerial", "00:11:22:33:44:55")
                .putBoolean("registered", true).putBoolean("loggedIn", true).commit();
    }

    protected void signedIn() throws IOException {
        signedIn(EMAIL, resource("house.json"));
    }

    /** Starts the launcher activity, as the device does when the user opens the app. */
    protected LightWaveRFActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = (LightWaveRFActivity) open(intent);
        return main;
    }

    /** Creates, starts and resumes the activity the intent names, and keeps its controller. */
    protected <T extends Activity> T open(Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(RealTabs.<T>activityClass(intent), intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Selects a tab of the launcher, as the user does with the tab widget, and gives its activity. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T tab(int index) {
        main.getTabHost().setCurrentTab(index);
        idle();
        return (T) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Taps the zone's row in the Home tab's list and gives the zone's screen. */
    protected ZoneActivity openZone(ZonesActivity zones, String zoneName) {
        ViewGroup list = zones.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name_view);
            if (name.getText().toString().equals(zoneName)) {
                list.getChildAt(i).performClick();
            }
        }
        return follow();
    }

    /** Signs in to the home, starts the app and opens the zone from the Home tab. */
    protected ZoneActivity openZone(String email, String houseJson, String zoneName) throws IOException {
        signedIn(email, houseJson);
        launch();
        waitForHub();
        return openZone((ZonesActivity) tab(0), zoneName);
    }

    /** Brings the next activity the app started to the front, pausing the one that started it. */
    protected <T extends Activity> T follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        pauseFront();
        return open(intent);
    }

    /**
     * Pauses the activity in front, as a device does when another comes over it. One that finished
     * as it started the next is paused and closed; the one below it is already paused.
     */
    protected void pauseFront() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.get(i);
            if (!c.get().isFinishing()) {
                c.pause();
                return;
            }
            if (c.get().isResumed()) {
                opened.remove(i);
                c.pause().stop().destroy();
                return;
            }
        }
    }

    /** Closes the activity in front (finished or backed out of) and resumes the one below it. */
    protected void back() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.remove(i);
            c.pause().stop().destroy();
            if (i > 0) {
                opened.get(i - 1).resume();
            }
            idle();
            return;
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets main-looper time pass (the app's Handler timers run on it). */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 60 s of real time (the machine may be busy). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the hub has answered a poll and the app sends its commands over UDP, and until
     * the main screen's current listener has heard the hub: a listener takes its first message
     * for a sign that the hub is there and passes none of it on.
     */
    protected void waitForHub() {
        long end = System.currentTimeMillis() + 60000;
        while (!UdpSend.isSwitchAvailable() || !listenerHeardHub()) {
            if (System.currentTimeMillis() > end) {
                fail("the hub never answered a poll");
            }
            // The listener's poll timer runs on the main looper, 100 ms after it starts.
            advance(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private boolean listenerHeardHub() {
        try {
            AsyncUDPListener listener = listener();
            Field heard = AsyncUDPListener.class.getDeclaredField("switchAvailable");
            heard.setAccessible(true);
            return listener != null && heard.getBoolean(listener);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen's current UDP listener. */
    protected AsyncUDPListener listener() throws ReflectiveOperationException {
        Field current = LightWaveRFActivity.class.getDeclaredField("listener");
        current.setAccessible(true);
        return (AsyncUDPListener) current.get(main);
    }

    /** Waits until the hub stand-in has received a request that starts with the given text. */
    protected String waitForUdp(String prefix) {
        String[] found = new String[1];
        waitFor("the hub to get " + prefix, () -> {
            for (String r : standIn.udpRequests) {
                String text = r.substring(r.indexOf(',') + 1);
                if (text.startsWith(prefix)) {
                    found[0] = text;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
