package com.midanix.lightwaverf.activity;

/**
 * Local marker annotation for methods exposed to WebView JavaScript.
 */
public @interface JavascriptInterface {

}
