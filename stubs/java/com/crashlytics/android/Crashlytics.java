/*
 * Stand-in for the Crashlytics crash-reporting SDK (no registry serves it). It holds only the types
 * and members that the SDK pieces in src/main/java (E, N, P, m, p) call, so that they compile; it
 * reports nothing anywhere.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.DialogInterface;

import com.crashlytics.android.internal.aQ;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class Crashlytics {
    boolean j() {
        return false;
    }

    static int access$000(Crashlytics crashlytics, float density, int dips) {
        return (int) (density * dips);
    }

    static Boolean access$200(Crashlytics crashlytics, Activity activity, aQ settings) {
        return Boolean.TRUE;
    }
}

class v {
    final AtomicBoolean m = new AtomicBoolean();

    void a(Object report) {
    }

    static Object access$300(v outer, Object source) {
        return null;
    }

    static void access$100(v outer, Date date, Thread thread, Throwable throwable) {
    }

    static void access$500(v outer, Date date, Thread thread, Throwable throwable) {
    }
}

class f {
    static Object a;
}

class u {
}

class X {
    String a() {
        return "";
    }

    String b() {
        return "";
    }

    String c() {
        return "";
    }

    String d() {
        return "";
    }

    String e() {
        return "";
    }
}

class q implements DialogInterface.OnClickListener {
    q(p prompt) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

class r implements DialogInterface.OnClickListener {
    r(p prompt) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

class s implements DialogInterface.OnClickListener {
    s(p prompt) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
