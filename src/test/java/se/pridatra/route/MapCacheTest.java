/*
 * Exercises MapCache's on-disk tile store. It covers storing and finding tiles by zoom level,
 * position and scale; loading them back; deleting a broken file; clearing one level; and trimming
 * the oldest tiles once the size limit is passed. Cache maintenance runs apart from the caller, so
 * awaitIdle waits for it before any check. Each test starts with levels 3 and 5 configured and an
 * emptied cache, and tearDown puts back the size limit and clears the levels.
 */
package se.pridatra.route;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.sound.AppSettings;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.ZoomLevel;

@RunWith(RobolectricTestRunner.class)
public class MapCacheTest {
    private AppSettings settings;
    private MapCache cache;

    private static ZoomLevel level(int id) {
        ZoomLevel level = new ZoomLevel();
        level.id = id;
        return level;
    }

    /**
     * Sleeps 50 ms so maintenance that was just started can raise its flag, then polls the flag,
     * then takes and drops MapCache.lock so any current holder has left.
     */
    private static void awaitIdle() throws InterruptedException {
        Thread.sleep(50);
        while (MapCache.maintaining) {
            Thread.sleep(10);
        }
        synchronized (MapCache.lock) {
        }
    }

    /**
     * Each image is 1000 bytes with y written at index x mod 1000, so tiles at different places
     * differ in content.
     */
    private static TileData tile(int x, int y) {
        byte[] image = new byte[1000];
        image[x % 1000] = (byte)y;
        return new TileData(x, y, 3, 256, 1.5f, true, image);
    }

    @Before
    public void setUp() throws Exception {
        settings = AppContext.initialize(RuntimeEnvironment.getApplication()).settings;
        // Each test has its own files directory.
        Logger.init(RuntimeEnvironment.getApplication());
        settings.zoomLevels = new ZoomLevel[] { level(3), level(5) };
        cache = MapCache.getInstance();
        // Null arguments here empty the cache files before each test.
        MapCache.clearFiles(null, null);
        awaitIdle();
    }

    @After
    public void tearDown() throws Exception {
        awaitIdle();
        // Puts back the 100 MiB limit that the trimming test lowers.
        MapCache.maxCacheBytes = 100 * 1024 * 1024;
        settings.zoomLevels = null;
    }

    @Test
    public void storesFindsAndLoadsTiles() {
        cache.setSessionKey("session-1");
        cache.storeTile(3, tile(10, 20));
        cache.storeTile(4, tile(10, 20));
        assertTrue(cache.hasTile(3, 10, 20, 1.5f));
        assertFalse(cache.hasTile(3, 11, 20, 1.5f));
        // The same position at scale 2 is not found, so the scale is part of the lookup.
        assertFalse(cache.hasTile(3, 10, 20, 2f));
        assertFalse("level 4 is not among the cached levels", cache.hasTile(4, 10, 20, 1.5f));
        // Both store calls are counted, even the one for level 4.
        assertEquals(2, settings.cacheTileCount);
        // Two 1000-byte images plus their other data come to more than 2000 bytes.
        assertTrue(MapCache.getCacheSize() > 2000);

        cache.setSessionKey("other");
        TileData loaded = cache.loadTile(3, 10, 20, 1.5f);
        assertEquals(10, loaded.tileX);
        assertEquals(20, loaded.tileY);
        assertEquals(1.5f, loaded.scale, 0f);
        assertArrayEquals(tile(10, 20).raw, loaded.raw);
        // After the tile stored under the first key is loaded, getSessionKey reports that key
        // again.
        assertEquals("session-1", cache.getSessionKey());
    }

    @Test
    public void aBrokenTileIsDeletedWhenLoaded() throws Exception {
        // Four bytes written straight into the tile cache under the name this load looks for;
        // loadTile gives null and the file is gone afterwards.
        Logger.storage.write("tileCache/3_150_1_2", new byte[] { 0, 0, 0, 1 });
        assertNull(cache.loadTile(3, 1, 2, 1.5f));
        assertFalse(cache.hasTile(3, 1, 2, 1.5f));
    }

    @Test
    public void clearingAZoomLevelKeepsTheOthers() throws Exception {
        cache.storeTile(3, tile(1, 1));
        cache.storeTile(5, tile(1, 1));
        MapCache.clearZoom(3);
        awaitIdle();
        assertFalse(cache.hasTile(3, 1, 1, 1.5f));
        assertTrue(cache.hasTile(5, 1, 1, 1.5f));
    }

    @Test
    public void trimmingDeletesTheOldestTilesPastTheLimit() throws Exception {
        long now = System.currentTimeMillis();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tileCache");
        // Four tiles are stored; the first three get modification times about two hours back, one
        // second apart with the oldest first, and the fourth keeps the current time.
        for (int x = 0; x < 4; x++) {
            cache.storeTile(3, tile(x, 0));
            awaitIdle();
            if (x < 3) {
                new File(dir, "3_150_" + x + "_0").setLastModified(now - 7200000 + x * 1000);
            }
        }
        settings.cacheTrimTime = now - 7200000;
        // A 2500-byte limit with threshold 0 lets the fifth store trigger a trim against the
        // checkpoint set two hours back.
        MapCache.maxCacheBytes = 2500;
        MapCache.trimThreshold = 0;
        cache.storeTile(3, tile(4, 0));
        awaitIdle();

        for (int x = 0; x < 3; x++) {
            assertFalse("old tile " + x, cache.hasTile(3, x, 0, 1.5f));
        }
        assertTrue(cache.hasTile(3, 3, 0, 1.5f));
        assertTrue(cache.hasTile(3, 4, 0, 1.5f));
        // The threshold is reset to the limit, and the checkpoint moves to (now - 7200000 + now) /
        // 2 = now - 3600000.
        assertEquals(2500, MapCache.trimThreshold);
        assertTrue("the checkpoint advances to the midpoint", Math.abs(settings.cacheTrimTime - (now - 3600000)) < 60000);
    }
}
