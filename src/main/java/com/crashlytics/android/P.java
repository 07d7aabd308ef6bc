/*
 * Runnable that captures a date, thread and throwable and, when run, passes them with its outer
 * object to v.access$500, skipping the call whenever d.m.get() returns true.
 */
package com.crashlytics.android;

import java.util.Date;

final class P
    implements Runnable
{

    P(v outer, Date date, Thread thread, Throwable throwable)
    {
        d = outer;
        a = date;
        b = thread;
        c = throwable;
    }

    public final void run()
    {
        if(!d.m.get())
            v.access$500(d, a, b, c);
    }

    private v d;
    private Thread b;
    private Throwable c;
    private Date a;
}
