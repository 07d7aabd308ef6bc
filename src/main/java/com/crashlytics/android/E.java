/*
 * Runnable that calls a on its captured object with the value v.access$300 returns for that object
 * and f.a.
 */
package com.crashlytics.android;

final class E implements Runnable
{

    E(v outer)
    {
        a = outer;
    }

    public final void run()
    {
        a.a(v.access$300(a, f.a));
    }

    private v a;
}
