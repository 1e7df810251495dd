package se.pridatra.android.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.request.Account;

/** What the tests against the stand-in server share: its start and stop, a registered app, and waiting on the main looper. */
public final class ScreenTestSupport {
    public interface Condition {
        boolean holds();
    }

    private ScreenTestSupport() {
    }

    /** Starts the stand-in server on a free port of this machine and points configServerHost at it. */
    public static NavigationServer startServer() throws IOException {
        NavigationServer server = new NavigationServer("stubs/se/pridatra/server/server-data.txt", 0);
        System.setProperty("configServerHost", "127.0.0.1:" + server.getPort());
        return server;
    }

    public static void stopServer(NavigationServer server) {
        server.stop();
        System.clearProperty("configServerHost");
    }

    /**
     * Brings the app's core up, registers a new account (a new server each test: the account of the
     * last one is unknown to it) and marks the setup done, as setup saves it.
     */
    public static Application initializeRegistered() throws InterruptedException {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.initialize();
        final Account account = AppContext.getInstance().account;
        account.clear();
        account.register();
        await(new Condition() {
            public boolean holds() {
                return account.isRegistered();
            }
        });
        AppSettings.getInstance().setupComplete = true;
        AppSettings.getInstance().save();
        return app;
    }

    /** Runs the main looper, and so the replies and the tasks' ends, until the condition holds. */
    /** Plans a route from the test position to City Hall and waits until it is there. */
    public static NavigationState routeToCityHall() throws InterruptedException {
        final NavigationState navigation = AppContext.getInstance().navigationState;
        navigation.createRouteRequest(new GeoPoint(59.3302f, 18.0583f),
                new Destination((byte) 0, "City Hall", null, new GeoPoint(59.3274f, 18.0545f)), 0, false, null, false, false, 1, false);
        await(new Condition() {
            public boolean holds() {
                return navigation.hasRoute() && !navigation.isLoading();
            }
        });
        return navigation;
    }

    public static void await(Condition condition) throws InterruptedException {
        await(condition, Duration.ZERO);
    }

    /** The same, the clock moving on by step each round. */
    public static void await(Condition condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.holds());
    }

    public static Intent nextStarted() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }
}
