package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;

/** The home map, reached with a registered account against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShowMapActivityTest {
    private NavigationServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        initializeRegistered();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    @Test
    public void geoIntentCentresTheMap() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:59.3293,18.0686?z=12"));
        ShowMapActivity activity = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();

        // Within a pixel of the scale the map had before the intent's zoom.
        GeoPoint center = activity.mapController.getCenter();
        assertEquals(59.3293f, center.lat, 0.01f);
        assertEquals(18.0686f, center.lon, 0.01f);
    }

    /** A google.navigation: intent asks for a route there; its overview's navigate button starts guidance. */
    @Test
    public void navigationIntentOpensTheRouteOverview() throws Exception {
        server.setPaid(AppContext.getInstance().account.accountId, true);
        AppContext.getInstance().positionManager.setFix(new PositionFix(59.33f, 18.06f, 0), 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=59.40,18.10"));
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();
        await(new Condition() {
            public boolean holds() {
                return AppContext.getInstance().navigationState.getRoute() != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        Intent overviewIntent = shadowOf(map).getNextStartedActivity();
        assertTrue(overviewIntent.getBooleanExtra("showAlternativeRouteOverview", false));
        ShowMapActivity overview = Robolectric.buildActivity(ShowMapActivity.class, overviewIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppContext.getInstance().navigationState.getRoute().description,
                ((TextView) overview.findViewById(R.id.routeVia)).getText().toString());

        overview.findViewById(R.id.routeButton).performClick();
        assertEquals(GuidanceActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(overview.isFinishing());
    }
}
