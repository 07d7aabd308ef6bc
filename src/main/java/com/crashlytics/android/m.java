/*
 * Callback that looks up the current activity. It returns Crashlytics.access$200 for that activity
 * and x.c only when the activity exists, is not finishing and a.j() is true. In every other case
 * it returns Boolean true.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m
    implements aU
{

    m(Crashlytics crashlytics)
    {
        a = crashlytics;
    }

    public final Object a(aX x)
    {
        Activity activity = com.crashlytics.android.internal.v.a().e();
        if(activity != null && !activity.isFinishing())
        {
            if(a.j())
                return Crashlytics.access$200(a, activity, x.c);
            else
                return Boolean.valueOf(true);
        } else
        {
            return Boolean.valueOf(true);
        }
    }

    private Crashlytics a;
}
