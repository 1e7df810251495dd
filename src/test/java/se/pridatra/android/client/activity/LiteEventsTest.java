/*
 * Checks that, when the briroto.serverUrl system property points at a sync server started on this
 * machine, opening the destination screen leads to the authentication error text appearing in the
 * Robolectric log. The test starts the navigation server and the sync server, sets the property,
 * initializes the application with an account id, a session token and setup marked complete, and
 * then opens the screen with a destination. It waits until the exact error message has been
 * logged. The finally block destroys the screen if it was built, stops both servers and clears the
 * property.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertTrue;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import android.content.Intent;

import com.briroto.server.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.route.Address;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;

/**
 * With briroto.serverUrl set the app's start makes the location-sharing hub's lite face, and the
 * destination screen, its listener, hears the hub's events as their bits.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteEventsTest {
    /**
     * Walks every entry ShadowLog has captured and returns true only when one message equals the
     * given text exactly; a longer message that merely contains the text does not match.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSignUpWithoutKeyReachesTheDestinationScreenAsAnAuthenticationError() throws Exception {
        NavigationServer navigation = startServer();
        // Port 0 leaves the choice of port to the server, and getPort then gives the one it is
        // listening on, which goes into the URL.
        SyncServer sync = new SyncServer(0);
        // Set before initialize() below so that the application start already sees the sync server
        // address.
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + sync.getPort() + "/");
        // Stays null until setup() returns, so the finally block only tears down a screen that was
        // actually built.
        ActivityController<DestinationInfoActivity> screen = null;
        try {
            ((Application) RuntimeEnvironment.getApplication()).initialize();
            AppContext.getInstance().account.accountId = "u1";
            AppContext.getInstance().account.sessionToken = "s1";
            AppSettings.getInstance().setupComplete = true;
            Intent show = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
            DestinationInfoActivity.putDestinationExtra(show, new Destination((byte) 1, "Office", new Address(), new GeoPoint(59.33f, 18.06f)));
            screen = Robolectric.buildActivity(DestinationInfoActivity.class, show).setup();
            // No briroto.apiKey: the stand-in refuses the anonymous sign-up.
            final String error = "Authentication error: Please check that you are using a valid API key";
            // The same logged() check first drives the wait and then the assertion, so the test
            // fails here if the message never shows up.
            await(new Condition() {
                public boolean holds() {
                    return logged(error);
                }
            });
            assertTrue(logged(error));
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            sync.stop();
            stopServer(navigation);
            // Cleared last so that later tests in the same JVM do not inherit this server URL.
            System.clearProperty("briroto.serverUrl");
        }
    }
}
