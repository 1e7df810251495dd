package unnamed;

import com.core.download.Endpoint;

/**
 * The place of one partition in a PartitionStore: its index, stored under the endpoint's name.
 */
public final class EndpointStorage {
    private final PartitionStore store;
    final String name;

    EndpointStorage(PartitionStore store, Endpoint endpoint) {
        this.store = store;
        this.name = endpoint.getSource();
    }

    /** Withdraws the commit, so the partition isn't taken as whole while its files change. */
    void reset() {
        store.storage.delete(name);
    }
}
