/*
 * Builds and shows a dialog on the captured activity. The dialog body is a padded, scrollable text
 * view, and the title, message and button labels all come from the X object. A neutral button is
 * always added, the negative button only when settings field d is true, and the positive button
 * only when f is true. Each listener is built around this runnable, whose fields b and a are
 * package-visible so other code in the package holding it can read them. Because it creates views
 * and shows a dialog, run belongs on the activity's UI thread.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.internal.aQ;

final class p
    implements Runnable
{

    p(Crashlytics crashlytics, Activity activity, u state, X promptText, aQ settings)
    {
        b = crashlytics;
        c = activity;
        a = state;
        d = promptText;
        e = settings;
    }

    public final void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        q neutralListener = new q(this);
        // Converts device-independent sizes to pixels through access$000, using the screen density
        // so the padding looks the same on every screen.
        float density = c.getResources().getDisplayMetrics().density;
        int padding = Crashlytics.access$000(b, density, 5);
        TextView textView = new TextView(c);
        // All four Linkify kinds: web, email, phone and map.
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setText(d.b());
        textView.setTextAppearance(c, android.R.style.TextAppearance_Medium);
        textView.setPadding(padding, padding, padding, padding);
        // The text view is not focusable, which keeps focus on the dialog buttons while links
        // inside the text stay tappable.
        textView.setFocusable(false);
        ScrollView scrollView = new ScrollView(c);
        // Left, top, right and bottom padding are 14, 2, 10 and 12 units, each scaled by density
        // in the same way as the text padding.
        scrollView.setPadding(Crashlytics.access$000(b, density, 14), Crashlytics.access$000(b, density, 2), Crashlytics.access$000(b, density, 10), Crashlytics.access$000(b, density, 12));
        scrollView.addView(textView);
        // Not cancelable, so the back key or an outside tap cannot dismiss it and the user has to
        // press one of the buttons.
        builder.setView(scrollView).setTitle(d.a()).setCancelable(false).setNeutralButton(d.c(), neutralListener);
        if(e.d)
        {
            r negativeListener = new r(this);
            builder.setNegativeButton(d.e(), negativeListener);
        }
        if(e.f)
        {
            s positiveListener = new s(this);
            builder.setPositiveButton(d.d(), positiveListener);
        }
        builder.show();
    }

    private Activity c;
    final Crashlytics b;
    final u a;
    private aQ e;
    private X d;
}
