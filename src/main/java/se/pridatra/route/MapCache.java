/*
 * Keeps map tiles as files under tileCache/ in the platform storage, one file per level,
 * resolution and tile coordinates. Their total size and count are tracked in the shared
 * AppSettings object. Storing a tile adds to those counters and, once the size passes
 * trimThreshold, starts a background trim; trimming and bulk clearing run on their own threads and
 * serialize on lock. A trim first resyncs the counters when the file count disagrees, then derives
 * the threshold from free space and the fixed cap, and deletes older tiles toward 95 % of it.
 * getCacheSize and isCached read stats, so getInstance must have succeeded first.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.logging.Logger;

public final class MapCache {
    /**
     * Multiplied by 10 when the instance is built, so the working cap becomes 104,857,600 bytes.
     */
    static long maxCacheBytes = 10 * 1024 * 1024;   // 10 MB
    /**
     * Stays 0 until the first trim computes it, so a tile stored before then triggers a trim
     * unless one is already running.
     */
    static long trimThreshold = 0;
    /**
     * Set with the instance, once AppContext is ready; until then getInstance throws and a later
     * call tries again.
     */
    static AppSettings stats;
    private static MapCache instance;
    static Object lock = new Object();
    /**
     * Set before a trim thread starts and cleared when it ends, so storeTile does not launch a
     * second trim meanwhile.
     */
    static boolean maintaining = false;
    /**
     * Written after each stored tile's data and replaced by loadTile with the key found in the
     * tile it reads.
     */
    private String sessionKey;
    private int version = 0;

    private MapCache() {
        try {
            maxCacheBytes *= 10;

            // Without storage the instance is still created, but no directory is made and no trim
            // runs.
            if (!Logger.storage.isAvailable()) {
                throw new IOException("No storage for cache");
            }
            this.stats = AppContext.getInstance().settings;
            if (!Logger.storage.exists("tileCache/")) {
                Logger.storage.createDirectory("tileCache/");
            }
            trimCache();
        } catch (IOException ex) {
            Logger.debugLog.error("Failed to create map cache", ex);
        }
    }

    /**
     * Synchronized so only one instance is built; stats is assigned before the constructor, which
     * also reads it.
     */
    public static synchronized MapCache getInstance() {
        if (instance == null) {
            stats = AppContext.getInstance().settings;
            instance = new MapCache();
        }
        return instance;
    }

    public final String getSessionKey() {
        return sessionKey;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final void storeTile(int level, TileData tile) {
        ByteWriter out = new ByteWriter();
        try {
            tile.writeTo(out);
            // The session key follows the tile bytes, which is where loadTile expects it.
            out.writeText(sessionKey);
            out.flush();
            out.close();
            byte[] data = out.toByteArray();
            String key = tileKey(level, tile.tileX, tile.tileY, tile.scale);
            Logger.storage.write(key, data);
            synchronized (stats) {
                stats.cacheBytes += data.length;
                stats.cacheTileCount++;
                // The first stored tile sets the baseline time that trimCache later moves halfway
                // toward now.
                if (stats.cacheTrimTime == 0) {
                    stats.cacheTrimTime = System.currentTimeMillis();
                }
            }
            if (stats.cacheBytes > trimThreshold && !maintaining) {
                trimCache();
            }
        } catch (Throwable t) {
            Logger.debugLog.error("Failed to write map tile", t);
        }
    }

    /**
     * Builds a key such as tileCache/12_150_300_411 for level 12, resolution 1.5, x 300 and y 411.
     * Resolution is truncated after two decimals, so 0.333 and 0.339 both give 33.
     */
    private static String tileKey(int level, int x, int y, float resolution) {
        return "tileCache/" + level + "_" + (int)(resolution * 100) + "_" + x + "_" + y;
    }
    
    public final TileData loadTile(int level, int x, int y, float resolution) {
        String key = tileKey(level, x, y, resolution);
        try {
            byte[] data = Logger.storage.read(key);
            ByteArrayReader in = new ByteArrayReader(data, false);
            TileData tile = Logger.Codec.readTile(in);
            // the session key is stored after the tile data
            sessionKey = in.readText();
            return tile;
        } catch (Throwable t) {
            Logger.debugLog.error("MapCache.getMapTile, Failed to create maptile: ", t);
            try {
                Logger.storage.delete(key);
            } catch (Throwable t2) {
                Logger.debugLog.error("MapCache.getMapTile, Failed to removed broken map tile: ", t2);
            }
        }
        return null;
    }

    public final boolean hasTile(int level, int x, int y, float resolution) {
        // Levels missing from the settings' cached list are reported absent without touching
        // storage.
        if (isCached(level)) {
            String key = tileKey(level, x, y, resolution);
            return Logger.storage.exists(key);
        }
        return false;
    }

    public static long getCacheSize() {
        return stats.cacheBytes;
    }

    public static void clearZoom(int zoom) {
        if (Logger.storage.isAvailable()) {
            // For zoom 7 the pattern 7_* matches every key of that level, since keys start with
            // the level.
            clearFiles(null, zoom + "_*");
        }
    }

    public static void clearFiles(final RequestListener listener, final String pattern) {
        // Ensures stats is set before the worker thread uses it.
        getInstance();
        new Thread(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    try {
                        Logger.storage.deleteFiles("tileCache/", pattern == null ? "*" : pattern, pattern != null);
                        // Only a full clear zeroes the counters; after a pattern clear they stay
                        // as they were until a trim recounts them.
                        if (pattern == null) {
                            synchronized (stats) {
                                stats.cacheBytes = 0;
                                stats.cacheTileCount = 0;
                            }
                        }
                        if (listener != null) {
                            listener.onRequestFinished(null, 67, null);
                        }
                    } catch (Exception e) {
                        Logger.debugLog.error("maintainCache failed: ", e);
                    }
                }
            }
        }).start();
    }

    private void trimCache() {
        // Set on the calling thread, so the flag is already up before the worker runs.
        maintaining = true;
        new Thread(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    long t0 = System.currentTimeMillis();
                    try {
                        long totalStoreSize = Logger.storage.getFreeSpace();
                        int tiles = Logger.storage.countFiles("tileCache/");
                        // Size and count are recomputed from storage only when the tracked tile
                        // count differs from the file count.
                        if (stats.cacheTileCount != tiles) {
                            long bytes = Logger.storage.getSize("tileCache/");
                            synchronized (stats) {
                                stats.cacheBytes = bytes;
                                stats.cacheTileCount = tiles;
                            }
                            stats.save();
                        }
                        // For example, 300 MB free and 60 MB cached give maxSize 120 MB and a
                        // threshold of min(120 MB, 100 MB) = 100 MB. With 110 MB cached,
                        // deleteSize is 110 - 95 = 15 MB, and the checkpoint lies halfway from the
                        // last trim time to now.
                        long maxSize = (totalStoreSize + stats.cacheBytes) / 3;
                        trimThreshold = Math.min(maxSize, maxCacheBytes);
                        if (stats.cacheBytes > trimThreshold) {
                            long elapsed = (System.currentTimeMillis() - stats.cacheTrimTime) / 2;
                            long checkpoint = stats.cacheTrimTime + elapsed;
                            long deleteSize = (long)(stats.cacheBytes - trimThreshold * 0.95);
                            // The baseline moves to the checkpoint only when deleteOlderThan
                            // returns true; otherwise the next trim starts again from the old
                            // baseline.
                            if (Logger.storage.deleteOlderThan("tileCache/", checkpoint, deleteSize)) {
                                stats.cacheTrimTime = checkpoint;
                            }
                        }
                    } catch (Exception e) {
                        Logger.debugLog.error("maintainCache failed: ", e);
                    }
                    // Reached after a failure too, since the catch does not leave the block.
                    maintaining = false;
                }
            }
        }).start();
    }

    public static boolean isCached(int level) {
        return stats.indexOfCachedLevel(level) != -1;
    }
}
