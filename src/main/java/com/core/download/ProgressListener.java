package com.core.download;

/**
 * Receives the progress of a partition download.
 */
public interface ProgressListener {
    void onProgress(long bytesDone, long bytesTotal);
}
