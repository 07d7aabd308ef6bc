/*
 * Tests for pushing the home to the service's /homes. Pushes run on their own, so the tests poll
 * standIn's recorded requests and homes while letting looper time pass. The first test sets the
 * pushRequired preference before launch and watches a failed push being retried at the next check.
 * The second test sends the same home twice in a row and expects one stored home.
 */
package com.midanix.lightwaverf;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.midanix.lightwaverf.httpclient.LightwaveHttpClient;
import com.midanix.lightwaverf.model.Home;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The home kept in step with the web service's /homes. */
public class HomeSyncTest extends AppHarness {

    /** Lets main-looper time pass, for the poller's checks every 15 s, until done holds. */
    private void checksUntil(String what, BooleanSupplier done) {
        // Each poll moves the main looper on 1 s, so a 15-second check falls due within about 15
        // polls.
        waitFor(what, () -> {
            advance(1000);
            return done.getAsBoolean();
        });
    }

    @Test
    public void aPeriodicPushThatFailsIsSentAgainAtTheNextCheck() throws Exception {
        signedIn();
        // commit writes synchronously, so the flag is in place before launch reads it.
        app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putBoolean("pushRequired", true).commit();
        launch();

        LightwaveHttpClient.runRemotePush();
        // The service has no home-1 yet: it answers 404.
        checksUntil("the first push", () -> standIn.httpRequests.stream().anyMatch(r -> r.startsWith("PUT /homes/home-1")));
        // With an entry for home-1 in place, the next PUT finds the home at the service.
        standIn.homes.put("home-1", "{}");

        // The stored home has the account's email only once a later check has pushed again.
        checksUntil("the home to reach the service", () -> standIn.homes.get("home-1").contains(EMAIL));
        waitFor("the home to count as pushed", () -> !Home.dirty());
    }

    @Test
    public void twoOneOffPushesInARowMakeOneHomeAtTheService() throws Exception {
        signedIn();
        launch();

        LightwaveHttpClient.pushRemoteHomeOnce(Home.getJsonString());
        LightwaveHttpClient.pushRemoteHomeOnce(Home.getJsonString());
        waitFor("the push", () -> !standIn.homes.isEmpty());
        // A real sleep gives a push on another thread time to finish, and idle runs whatever it
        // posted, before the count.
        Thread.sleep(500);
        idle();

        assertEquals(1, standIn.homes.size());
    }
}
