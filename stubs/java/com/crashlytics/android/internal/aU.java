/* Stand-in for a Crashlytics SDK type (see com.crashlytics.android.Crashlytics in stubs/java). */
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX x);
}
