/*
 * Tests for the help tab's WebView. helpPage signs in, opens tab 3 and returns the WebView, which
 * loads the support URL with JavaScript on. Its client loads links on the support site in the view
 * itself, and sends links to other sites to the browser as an ACTION_VIEW intent. A JavaScript
 * bridge registered as YouTubeLauncher starts the player activity with a video id, and the tests
 * call it reflectively as a page would.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.midanix.lightwaverf.activity.HelpActivity;
import com.midanix.lightwaverf.activity.YouTubeActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class HelpTest extends AppHarness {

    /** Signs in, starts the app and opens the help tab. */
    private WebView helpPage() throws Exception {
        signedIn();
        launch();
        HelpActivity help = tab(3);
        // Inside the tab the screen's own header is hidden.
        assertEquals(View.GONE, help.findViewById(R.id.header).getVisibility());
        return (WebView) help.findViewById(R.id.help_wbv);
    }

    /**
     * Calls a method of a JavaScript bridge object as the WebView does for a page: any public method
     * when the app targets SDK 16 or lower, only those marked with the webkit annotation from 17 on.
     */
    private void pageCalls(Object bridge, String name, String arg) throws Exception {
        // getMethod finds only a public method taking one String, and throws NoSuchMethodException
        // otherwise.
        Method m = bridge.getClass().getMethod(name, String.class);
        // JELLY_BEAN_MR1 is API 17, the first level that requires the annotation.
        if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            assertTrue(name + " is not exposed to the page", m.isAnnotationPresent(JavascriptInterface.class));
        }
        // Without setAccessible, invoking a public method of a non-public bridge class from this
        // package would throw IllegalAccessException.
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    @Test
    public void theHelpTabLoadsItsUrlAndKeepsLinksInTheView() throws Exception {
        WebView page = helpPage();
        ShadowWebView shadow = shadowOf(page);

        assertEquals("http://www.support.example/Android-support", shadow.getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        String link = "http://www.support.example/Android-support/timers";
        // Returning true means the client handled the link itself, here by loading it in the same
        // view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadow.getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowserNotTheHelpView() throws Exception {
        WebView page = helpPage();
        ShadowWebView shadow = shadowOf(page);
        String outside = "http://www.elsewhere.example/page";

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, outside));

        // The view stays on the help page; only the intent carries the outside link.
        assertEquals("http://www.support.example/Android-support", shadow.getLastLoadedUrl());
        // getNextStartedActivity takes the intent off the queue.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());
    }

    @Test
    public void thePagesLaunchVideoOpensTheYouTubePlayerWithThatVideo() throws Exception {
        WebView page = helpPage();
        Object launcher = shadowOf(page).getJavascriptInterface("YouTubeLauncher");
        assertNotNull("no YouTubeLauncher bridge", launcher);

        pageCalls(launcher, "launchVideo", "abc123XYZ");

        YouTubeActivity player = follow();
        // The player shows the id it was given in youtube_view.
        assertEquals("abc123XYZ", ((TextView) player.findViewById(R.id.youtube_view)).getText().toString());
    }
}
