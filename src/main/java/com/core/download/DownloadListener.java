package com.core.download;

/**
 * Told when the download of an endpoint ends.
 */
public interface DownloadListener {
    void downloadFinished(String source);

    void downloadFailed(String source, Exception error);
}
