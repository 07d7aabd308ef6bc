/*
 * Lazily computes and caches pixel sizes for 10, 15, 20 and 48 density units, and scales any other
 * value on request, all from the display density of the context passed to init. init must run
 * before any getter, because scale() reads the stored context the first time it is needed. A value
 * of -1 marks a size that has not been computed yet, so each size is worked out once.
 */
package com.midanix.lightwaverf;

import android.content.Context;

public class Constants {
    private static int sp10 = -1;
    private static int sp15 = -1;
    private static int sp20 = -1;
    private static int sp48 = -1;

    private static float scale = -1f;

    private static Context context;

    public static void init(Context context) {
        Constants.context = context;
    }

    public static int sp10() {
        if (sp10 == -1) {
            // The cast truncates. A density of 1.5 gives (int)15.0 = 15, and 1.33 gives (int)13.3
            // = 13.
            sp10 = (int) (10 * scale());
        }
        return sp10;
    }

    public static int sp15() {
        if (sp15 == -1) {
            sp15 = (int) (15 * scale());
        }

        return sp15;
    }

    public static int sp20() {
        if (sp20 == -1) {
            sp20 = (int) (20 * scale());
        }

        return sp20;
    }

    public static int sp48() {
        if (sp48 == -1) {
            sp48 = (int) (48 * scale());
        }

        return sp48;
    }

    public static float scale() {
        // The density is read only once; later calls return the cached value even if the context
        // changes.
        if (scale < 0) {
            scale = context.getResources().getDisplayMetrics().density;
        }

        return scale;
    }

    public static int scaled(final int px) {
        return (int) (scale() * px);
    }
}
