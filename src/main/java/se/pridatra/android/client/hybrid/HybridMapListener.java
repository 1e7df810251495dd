package se.pridatra.android.client.hybrid;

import se.pridatra.route.MapData;
import se.pridatra.sound.request.BillingHelper;

/**
 * Told how the alternative maps' list and downloads go. Error codes of onMapError: 10 the list
 * failed, 11 a download failed, 12 too little space, 13 no storage, 15 the server refused.
 */
public interface HybridMapListener {
    void onHybridRequestError(BillingHelper request, int code, byte type, Object data);

    void onMapListLoaded(MapData[] maps);

    void onDownloadStarted();

    void onDownloadCompleted();

    void onDownloadProgress(MapData map, long downloadedBytes, long totalSize);

    void onMapError(int code, Exception e, String text);
}
