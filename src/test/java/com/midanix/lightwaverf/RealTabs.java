/*
 * Shadows that let Robolectric run the framework's own tab code. TabActivityManager keeps one
 * ActivityController per tab id, the tab in front, the set of tabs started and whether the host is
 * resumed. startActivity creates each tab once with the host as its parent. Only the tab in front
 * moves with the host's resume and pause; stop reaches every started tab, and destroy every tab
 * created. The host's resume must come before a tab can be started and resumed.
 */
package com.midanix.lightwaverf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep tabs in a list and start no tab
 * activity, and the framework's LocalActivityManager cannot launch one under Robolectric. Named in
 * robolectric.properties, these shadows let the framework's TabActivity and TabHost run, and host
 * the tab activities as a device does: each is created when its tab is first shown, the tab in
 * front is resumed and paused with the tab host, and the others wait paused.
 */
public class RealTabs {
    /** The activity class an explicit intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> Class<T> activityClass(Intent intent) {
        // Only explicit intents work: a null component throws NullPointerException, and a class
        // that cannot be found fails the test.
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        /**
         * Each tab is given this activity as its parent, so getParent works inside a tab.
         */
        private Activity parent;
        /**
         * Creation order is kept, so tabs are destroyed in the order they were first shown.
         */
        private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
        /**
         * Tabs given start and postCreate since the last stop; this keeps those calls to once per
         * cycle.
         */
        private final Set<ActivityController<? extends Activity>> started = new HashSet<>();
        private ActivityController<? extends Activity> current;
        /**
         * Mirrors whether the host is resumed, set by dispatchResume and cleared by dispatchPause.
         */
        private boolean resumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> tab = tabs.get(id);
            // Showing the same tab again does not pause it, and nothing is paused while the host
            // is paused.
            if (current != null && current != tab && resumed) {
                current.pause();
            }
            if (tab == null) {
                // A new tab is only created; start and resume wait for resumeCurrent.
                tab = Robolectric.buildActivity(activityClass(intent), intent).create();
                setParent(tab.get(), parent);
                tabs.put(id, tab);
            }
            current = tab;
            if (resumed) {
                resumeCurrent();
            }
            // The tab's window goes back to the framework, which shows it in the tab host.
            return tab.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> tab = tabs.get(id);
            return tab == null ? null : tab.get();
        }

        /**
         * Nothing to do here: tabs are created in startActivity.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // No tab state is saved, so no tab can be restored from a bundle.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null) {
                resumeCurrent();
            }
            // The flag is set after the front tab resumes, so a later startActivity resumes its
            // tab at once.
            resumed = true;
        }

        private void resumeCurrent() {
            // Set.add is true only the first time a tab appears since the last stop, so start and
            // postCreate run once before its first resume.
            if (started.add(current)) {
                current.start().postCreate(null);
            }
            current.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The resumed check keeps a tab from being paused twice.
            if (current != null && resumed) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            // Only started tabs are stopped; tabs that were created but never started are left
            // alone.
            for (ActivityController<? extends Activity> tab : started) {
                tab.stop();
            }
            // Clearing the set makes the next resume start the tab again.
            started.clear();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Every created tab is destroyed, started or not.
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.destroy();
            }
            tabs.clear();
            current = null;
        }

        private static void setParent(Activity child, Activity parent) {
            try {
                // mParent is a private field of Activity, set by reflection; failure fails the
                // test.
                Field field = Activity.class.getDeclaredField("mParent");
                field.setAccessible(true);
                field.set(child, parent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
