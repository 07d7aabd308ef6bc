package com.midanix.lightwaverf.activity;

import android.app.Activity;

/**
 * Base class of the home tab's screen. Each subclass counts itself in Home in its own onResume and
 * onPause, so nothing is added here.
 */
public abstract class AbstractActivity extends Activity {
}
