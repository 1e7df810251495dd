/*
 * Checks the order of results when a tile request fails while a newer one waits behind it. Both
 * tiles are stored in MapCache beforehand, and the listener collects every response. The test
 * fakes a failed status for the first request and then the timer event that starts the retry. It
 * waits until two null responses have arrived and checks which tile came third.
 */
package se.pridatra.map;

import static org.junit.Assert.assertEquals;
import static se.pridatra.android.client.ScreenTestSupport.await;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapCache;
import se.pridatra.route.TileData;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.TileResponse;
import se.pridatra.sound.route.ZoomLevel;

@RunWith(RobolectricTestRunner.class)
public class TileLoaderTest {
    /**
     * Every response in arrival order; a null entry marks the end of a request.
     */
    private final List<Object> results = new ArrayList<Object>();
    private AppSettings settings;

    @After
    public void tearDown() {
        // settings is shared, so the zoom levels set here are cleared again.
        settings.zoomLevels = null;
    }

    @Test
    public void aRequestQueuedBehindAFailedOneStartsWhenTheRetryIsDue() throws Exception {
        settings = AppContext.initialize(RuntimeEnvironment.getApplication()).settings;
        Logger.init(RuntimeEnvironment.getApplication());
        ZoomLevel level = new ZoomLevel();
        // The single level uses the current mapZoom id so the cached tiles sit at that level.
        level.id = settings.mapZoom;
        settings.zoomLevels = new ZoomLevel[] {level};
        // Both requests' tiles are in the cache, so no request goes to a server.
        MapCache cache = MapCache.getInstance();
        cache.storeTile(level.id, new TileData(1, 0, 256, 256, 100f, true, new byte[] {1}));
        cache.storeTile(level.id, new TileData(2, 0, 256, 256, 100f, true, new byte[] {2}));
        TileLoader loader = new TileLoader(cache, new RequestListener() {
            public void onRequestFinished(BillingHelper rq, int type, Object response) {
                results.add(response);
            }

            public void onRequestStatus(BillingHelper rq, int code, byte status, Object data) {
            }
        });

        // Two requests for different tiles; the second is made while the first is still pending.
        loader.requestTiles(new Vector<TileKey>(List.of(new TileKey(1, 0))), 0, 256, null, 100f, new GeoPoint(59.33f, 18.06f));
        loader.requestTiles(new Vector<TileKey>(List.of(new TileKey(2, 0))), 0, 256, null, 100f, new GeoPoint(59.33f, 18.06f));
        loader.onRequestStatus(null, BillingHelper.OP_TILES, (byte) 0, null); // the first fails: a retry is scheduled
        loader.onEvent((short) 0, null); // as the retry timer does
        // Two nulls mean both requests have ended; until then results[2] may not exist yet.
        await(() -> Collections.frequency(results, null) == 2);

        // The first request's tile and end (posted before it failed), then the newer request's tile.
        assertEquals(2, ((TileResponse) results.get(2)).tile().tileX);
    }
}
