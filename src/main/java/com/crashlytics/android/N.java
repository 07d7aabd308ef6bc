/*
 * Callable that captures a date, thread and throwable at construction and, when called, hands them
 * with its outer object to v.access$100, then returns null.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class N
    implements Callable
{

    N(v outer, Date date, Thread thread, Throwable throwable)
    {
        d = outer;
        a = date;
        b = thread;
        c = throwable;
    }

    public final Object call()
        throws Exception
    {
        v.access$100(d, a, b, c);
        return null;
    }

    private v d;
    private Thread b;
    private Throwable c;
    private Date a;
}
