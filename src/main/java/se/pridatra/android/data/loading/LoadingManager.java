package se.pridatra.android.data.loading;

import android.os.Handler;

import se.pridatra.android.client.hybrid.HybridMapHelper;

/**
 * Loads the alternative map's data (the prirotor.map library) in the background and tells the
 * screen's handler with message 6 when it is done. The alternative map is available once a map
 * partition is downloaded (HybridMapHelper).
 */
public final class LoadingManager {
    /** The message a screen's handler gets when loading has ended. */
    public static final int LOADED = 6;

    private static final LoadingManager instance = new LoadingManager();

    private Handler handler;
    private int timeout;
    private volatile boolean loading;
    private volatile boolean loaded;

    public static LoadingManager getInstance() {
        return instance;
    }

    public boolean isAlternativeMapAvailable() {
        return !HybridMapHelper.getLoadedMaps().isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** How long (ms) a start may wait for the data; with nothing to load it ends at once. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The handler told when the current load ends. */
    public void setHandler(Handler handler) {
        this.handler = handler;
        if (!loading && handler != null) {
            handler.sendEmptyMessage(LOADED);
        }
    }

    public void start(Handler handler) {
        this.handler = handler;
        load(0);
    }

    /** Loads again after delay ms, as after the map choice changed. */
    public void scheduleReload(int delay) {
        loaded = false;
        load(delay);
    }

    private void load(int delay) {
        loading = true;
        new Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = isAlternativeMapAvailable();
                if (handler != null) {
                    handler.sendEmptyMessage(LOADED);
                }
            }
        }, delay);
    }
}
