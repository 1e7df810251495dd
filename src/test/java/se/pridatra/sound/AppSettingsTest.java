/*
 * Checks that AppSettings values written with save come back from a fresh load, that the traffic
 * layer depends on both whether traffic is offered and which type is chosen, and that
 * RecordStorage refuses to write a record that is not there unless asked to create it. setUp takes
 * the settings object from AppContext.initialize, so every test works on the application's shared
 * settings object rather than a private copy.
 */
package se.pridatra.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.core.ui.RecordStorage;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        settings = AppContext.initialize(RuntimeEnvironment.getApplication()).settings;
    }

    @Test
    public void settingsSurviveASaveAndANewLoad() {
        settings.setImperialUnits(true);
        settings.setTrafficType(0);
        settings.mapZoom = 7;
        // 5L << 32 is 21474836480, which is beyond the int range, so this round trip shows that
        // cacheBytes keeps its full long value.
        settings.cacheBytes = 5L << 32;
        settings.followCar = false;
        settings.upgradeTitle = "New: version 2";
        settings.lastDestination = new Destination((byte)1, "Home", null, new GeoPoint(59.33f, 18.06f));
        settings.save();

        AppSettings loaded = AppSettings.load();
        // The loaded object must be a new instance, so the asserts below read stored values rather
        // than the object that was just saved.
        assertNotSame(settings, loaded);
        assertTrue(loaded.isImperial());
        assertEquals(0, loaded.getTrafficType());
        assertEquals(7, loaded.mapZoom);
        assertEquals(5L << 32, loaded.cacheBytes);
        assertFalse(loaded.followCar);
        assertEquals("New: version 2", loaded.upgradeTitle);
        assertEquals(settings.lastDestination, loaded.lastDestination);

        // A second save with lastDestination set to null checks that clearing the destination is
        // stored too, and is not left over from the earlier save.
        settings.lastDestination = null;
        settings.setImperialUnits(false);
        settings.setTrafficType(65535);
        settings.followCar = true;
        settings.save();
        assertNull(AppSettings.load().lastDestination);
    }

    @Test
    public void trafficIsShownOnlyWhenOfferedAndChosen() {
        settings.trafficAvailable = false;
        // With traffic not offered, the layer is 0 and traffic counts as disabled.
        assertEquals(0, settings.trafficLayer());
        assertFalse(settings.isTrafficEnabled());
        settings.trafficAvailable = true;
        assertEquals(65535, settings.trafficLayer());
        settings.setTrafficType(0);
        assertFalse(settings.isTrafficEnabled());
        settings.setTrafficType(65535);
        settings.trafficAvailable = false;
    }

    @Test(expected = IOException.class)
    public void aRecordThatIsNotThereIsOnlyWrittenWhenCreated() throws IOException {
        RecordStorage.delete(258);
        // The last argument is false, and record 258 was just deleted, so the test expects this
        // write to throw IOException.
        RecordStorage.write(258, new byte[] { 1 }, false);
    }
}
