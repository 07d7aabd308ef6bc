/* Stand-in for a Crashlytics SDK type (see com.crashlytics.android.Crashlytics in stubs/java). */
package com.crashlytics.android.internal;

import android.app.Activity;

public class v {
    private static final v INSTANCE = new v();

    public static v a() {
        return INSTANCE;
    }

    public Activity e() {
        return null;
    }
}
