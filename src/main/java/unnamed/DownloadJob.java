/*
 * Runs one download of source into storage and tells the listener how it went; the abort flag is
 * checked only once, before the transfer starts.
 */
package unnamed;

import com.core.download.DownloadListener;

/**
 * Fetches an endpoint's index and commits it as the partition's index in the store.
 */
final class DownloadJob implements Runnable {
    private final DownloadContext context;
    private final String source;
    private final EndpointStorage storage;
    private final DownloadListener listener;
    private final AbortFlag abortFlag;

    DownloadJob(DownloadContext context, String source, EndpointStorage storage,
            DownloadListener listener, AbortFlag abortFlag) {
        this.context = context;
        this.source = source;
        this.storage = storage;
        this.listener = listener;
        this.abortFlag = abortFlag;
    }

    @Override
    public void run() {
        try {
            if (abortFlag.isSet()) {
                // Throwing here sends an abort through the same catch, so the listener still gets
                // downloadFailed.
                throw new InterruptedException("operation canceled");
            }
            String contents = new StringTransfer(context.client.prepare(source)).readString();
            // If the read throws, nothing is written or committed for this source.
            context.store.write(storage, contents);
            context.store.commit(storage);
            listener.downloadFinished(source);
        } catch (Exception e) {
            DownloadSession.logError("failed to download " + source, e);
            listener.downloadFailed(source, e);
        }
    }
}
