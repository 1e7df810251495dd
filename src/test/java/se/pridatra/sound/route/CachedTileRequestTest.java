/*
 * Checks that CachedTileRequest serves tiles already in MapCache from the cache, asks the server
 * only for the rest, and then stores what the server sent. The test puts one tile for level id 1
 * into the cache and requests it together with a neighbouring tile. Every finished result and
 * status byte is recorded in arrival order, until a null result marks the end of the stream.
 */
package se.pridatra.sound.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.map.TileKey;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapCache;
import se.pridatra.route.TileData;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

@RunWith(RobolectricTestRunner.class)
public class CachedTileRequestTest {
    private NavigationServer server;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        Logger.init(RuntimeEnvironment.getApplication());
        server = startServer();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    @Test
    public void aTileInTheCacheIsNotAskedForAgain() throws Exception {
        ZoomLevel level = new ZoomLevel();
        level.id = 1;
        // A single zoom level with id 1 is configured, the same id that is given to the cache and
        // to the request.
        AppContext.getInstance().settings.zoomLevels = new ZoomLevel[] {level};
        MapCache cache = MapCache.getInstance();
        // The cached tile at 5,6 has three raw bytes, which is how the first result is recognised
        // below as coming from the cache.
        cache.storeTile(1, new TileData(5, 6, 256, 256, 4096f, true, new byte[] {1, 2, 3}));
        Vector<TileKey> keys = new Vector<TileKey>();
        keys.add(new TileKey(5, 6));
        keys.add(new TileKey(7, 6));

        new CachedTileRequest(cache, 1).start(new GeoPoint(59.33f, 18.06f), 4096f, 480, 800, null, keys, false, 0f,
                null, new RequestListener() {
                    @Override
                    public void onRequestFinished(BillingHelper request, int code, Object result) {
                        results.add(result);
                    }

                    @Override
                    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
                        results.add(status);
                    }
                });
        // Polls until the last recorded result is null, the marker that ends the tile stream.
        await(new Condition() {
            public boolean holds() {
                return !results.isEmpty() && results.get(results.size() - 1) == null;
            }
        });

        // The cached tile, the server's levels, only the other tile from the server, the end.
        assertEquals(4, results.size());
        assertEquals(5, ((TileResponse) results.get(0)).tile().tileX);
        assertEquals(3, ((TileResponse) results.get(0)).tile().raw.length);
        // The cached tile arrives before the server's metadata array, which is second; the server
        // then sends only tile 7,6.
        assertTrue(results.get(1) instanceof Object[]);
        assertEquals(7, ((TileResponse) results.get(2)).tile().tileX);
        assertNull(results.get(3));
        // The tile fetched from the server has been written to the cache under the same level,
        // coordinates and scale.
        assertTrue(cache.hasTile(1, 7, 6, 4096f));
    }
}
