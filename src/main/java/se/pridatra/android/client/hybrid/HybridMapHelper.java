package se.pridatra.android.client.hybrid;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import com.core.download.Endpoint;
import com.core.download.PartitionId;
import com.core.download.ProgressListener;
import com.core.download.net.ConnectionFactory;

import se.pridatra.android.client.sound.StorageInfo;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.route.MapData;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import unnamed.DownloadContext;
import unnamed.DownloadManager;
import unnamed.DownloadPlanner;
import unnamed.FileStorage;

/**
 * The alternative maps: the list the server offers, and the download of chosen maps' partitions
 * with unnamed.DownloadManager, one after the other on a background thread, into a folder per map
 * below StorageInfo's maps folder. A map is on the device once its partition is committed, that
 * is once its index file stands in its folder. Listener calls may come from any thread.
 */
public final class HybridMapHelper implements RequestListener {
    /** The partition's index on the server and, once committed, in the map's folder. */
    static final String INDEX = "index.txt";

    private static volatile boolean downloading;

    private HybridMapListener listener;
    private MapData[] mapList;
    private boolean mapListLoaded;
    private BillingHelper mapListRequest;

    public HybridMapHelper() {
        loadMapList();
    }

    public void setListener(HybridMapListener listener) {
        this.listener = listener;
    }

    public boolean isMapListLoaded() {
        return mapListLoaded;
    }

    public void setMapListLoaded(boolean loaded) {
        mapListLoaded = loaded;
    }

    public MapData[] getMapList() {
        return mapList;
    }

    public BillingHelper getMapListRequest() {
        return mapListRequest;
    }

    public void loadMapList() {
        mapListLoaded = false;
        mapList = null;
        mapListRequest = BillingHelper.createMapListRequest(this);
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        Object[] rows = (Object[]) result;
        mapList = new MapData[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Object[] row = (Object[]) rows[i];
            MapData map = new MapData();
            map.name = (String) row[0];
            map.size = (Long) row[1];
            map.url = (String) row[2];
            map.loaded = isLoaded(map.name);
            mapList[i] = map;
        }
        mapListLoaded = true;
        if (listener != null) {
            listener.onMapListLoaded(mapList);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        mapListLoaded = true;
        if (listener != null) {
            listener.onHybridRequestError(request, code, status, data);
        }
    }

    /** The maps folder, or null when there is no storage for maps. */
    static File getMapDirectory() {
        return Logger.platform == null ? null : ((StorageInfo) Logger.platform).getMapDirectory();
    }

    public static boolean isLoaded(String mapName) {
        File dir = getMapDirectory();
        return dir != null && new File(new File(dir, mapName), INDEX).isFile();
    }

    /** The names of the maps on the device. */
    public static Vector<String> getLoadedMaps() {
        Vector<String> names = new Vector<String>();
        File dir = getMapDirectory();
        String[] all = dir == null ? null : dir.list();
        for (int i = 0; all != null && i < all.length; i++) {
            if (isLoaded(all[i])) {
                names.add(all[i]);
            }
        }
        return names;
    }

    public static boolean isDownloading() {
        return downloading;
    }

    /** Stops the running download; the map stays off the device until downloaded again. */
    public static void cancelDownload() {
        DownloadManager.cancelCurrent();
    }

    /** Downloads the maps (MapData) not on the device yet, one after the other. */
    public void downloadMaps(final Vector maps) {
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(maps);
                } finally {
                    downloading = false;
                }
            }
        }, "map download").start();
    }

    private void download(Vector maps) {
        File dir = getMapDirectory();
        if (dir == null) {
            error(13, null, null);
            return;
        }
        if (listener != null) {
            listener.onDownloadStarted();
        }
        for (int i = 0; i < maps.size(); i++) {
            final MapData map = (MapData) maps.get(i);
            if (map.isLoaded() || isLoaded(map.name)) {
                continue;
            }
            if (map.getSize() >= ((StorageInfo) Logger.platform).getFreeBytes()) {
                error(12, null, map.name);
                return;
            }
            try {
                DownloadContext context = new DownloadContext(new ConnectionFactory(map.url),
                        new FileStorage(new File(dir, map.name)), 2);
                Endpoint index = new Endpoint() {
                    @Override
                    public String getSource() {
                        return INDEX;
                    }
                };
                boolean done = DownloadManager.start(context, new PartitionId(map.name, "hybrid"),
                        new DownloadPlanner(context, index), new ProgressListener() {
                            @Override
                            public void onProgress(long bytesDone, long bytesTotal) {
                                if (listener != null) {
                                    listener.onDownloadProgress(map, bytesDone, bytesTotal);
                                }
                            }
                        }).download();
                if (!done || !isLoaded(map.name)) {
                    // Cancelled: the maps after it are not fetched either.
                    break;
                }
                map.loaded = true;
            } catch (IOException e) {
                error(11, e, map.name);
                return;
            } catch (RuntimeException e) {
                error(15, e, e.getMessage());
                return;
            }
        }
        LoadingManager.getInstance().scheduleReload(0);
        if (listener != null) {
            listener.onDownloadCompleted();
        }
    }

    private void error(int code, Exception e, String text) {
        if (listener != null) {
            listener.onMapError(code, e, text);
        }
    }
}
