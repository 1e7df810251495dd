/*
 * Splits a tile request between the cache and the server, giving the listener one stream of
 * results from both. start sorts the keys, hands the missing ones to a server request that reports
 * back here, and posts the cached tiles to the main thread, so they arrive after start returns.
 * Server results pass through onRequestFinished, which stores tiles and the attribution before
 * relaying them. The cancelled flag is shared by cancel and the posted task, and cancel uses the
 * listener start sets, so start must come first.
 */
package se.pridatra.sound.route;

import java.util.Vector;

import android.os.Handler;
import android.os.Looper;

import se.pridatra.map.TileKey;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapCache;
import se.pridatra.route.TileData;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * A tile request that takes the tiles the tile cache holds from it and asks the server only for
 * the others; the tiles the server sends are stored in the cache. Its listener hears the same
 * results as from a server request (type 32), this request as their source.
 */
public final class CachedTileRequest extends BillingHelper implements RequestListener {
    private final MapCache cache;
    private final int level;
    private RequestListener listener;
    private BillingHelper server;
    private String attribution;
    /**
     * volatile because cancel may run on a thread other than the main one, where the posted task
     * reads it.
     */
    private volatile boolean cancelled;

    public CachedTileRequest(MapCache cache, int level) {
        this.cache = cache;
        this.level = level;
    }

    public void start(GeoPoint center, final float scale, int width, int height, Object codec, Vector keys,
            boolean followCar, float speed, String url, RequestListener listener) {
        this.listener = listener;
        final Vector<TileData> cached = new Vector<TileData>();
        Vector rest = keys == null ? null : new Vector();
        for (int i = 0; keys != null && i < keys.size(); i++) {
            TileKey key = (TileKey) keys.get(i);
            // A tile the cache claims to hold but that loads as null goes to the server like a
            // missing one.
            TileData tile = cache.hasTile(level, key.getX(), key.getY(), scale)
                    ? cache.loadTile(level, key.getX(), key.getY(), scale) : null;
            if (tile != null) {
                cached.add(tile);
            } else {
                rest.add(key);
            }
        }
        // Null keys always go to the server. An empty rest means every key was cached: for
        // example, 5 keys with 5 cached tiles make no server request.
        if (rest == null || !rest.isEmpty()) {
            server = BillingHelper.createRequest(center, scale, width, height, codec, rest, followCar, speed, url, this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < cached.size() && !cancelled; i++) {
                    CachedTileRequest.this.listener.onRequestFinished(CachedTileRequest.this, OP_TILES,
                            new TileResponse(cached.get(i), scale));
                }
                // Without a server request, a final null result closes the sequence; with one,
                // closing is left to the server request's results.
                if (server == null && !cancelled) {
                    CachedTileRequest.this.listener.onRequestFinished(CachedTileRequest.this, OP_TILES, null);
                }
            }
        });
    }

    /** The attribution of the map the server named, or null. */
    public String getAttribution() {
        return attribution;
    }

    @Override
    public void onRequestFinished(BillingHelper rq, int type, Object result) {
        if (result instanceof Object[]) {
            // An Object[] result carries the map's attribution as its third element.
            attribution = (String) ((Object[]) result)[2];
        } else if (result instanceof TileResponse) {
            // Tiles from the server are cached at this request's level before the listener sees
            // them.
            cache.storeTile(level, ((TileResponse) result).tile());
        }
        listener.onRequestFinished(this, type, result);
    }

    @Override
    public void onRequestStatus(BillingHelper rq, int type, byte status, Object data) {
        listener.onRequestStatus(this, type, status, data);
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (server != null) {
            server.cancel();
        } else {
            // With no server request, nothing else would report the cancel, so it is reported here
            // directly.
            listener.onRequestStatus(this, OP_TILES, STATUS_CANCELLED, null);
        }
    }
}
