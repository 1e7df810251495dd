/*
 * Holds the shared collaborators of a download as public fields: the connection factory, the file
 * storage, a partition store built over that storage, and the connection limit. It also offers two
 * static argument checks that throw on null or on a false condition.
 */
package unnamed;

import com.core.download.net.ConnectionFactory;

final public class DownloadContext {
    public ConnectionFactory client;
    public FileStorage storage;
    public PartitionStore store;
    public int maxConnections;

    private DownloadContext() {
    }

    public DownloadContext(ConnectionFactory client,
                    FileStorage storage,
                    int maxConnections) {
        this.client = client;
        this.storage = storage;
        this.maxConnections = maxConnections;
        this.store = new PartitionStore(storage);
    }

    public static void checkNotNull(Object arg, String argName) {
        if (arg == null) {
            throw new NullArgumentException(argName);
        }
    }

    public static void checkArgument(boolean cond, String msg) {
        if (!cond) {
            throw new IllegalArgumentException(msg);
        }
    }
}
