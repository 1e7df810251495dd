package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps each partition's index in the file storage. A partition is committed once its index
 * stands under its own name, after all its files were downloaded.
 */
public final class PartitionStore {
    final FileStorage storage;

    public PartitionStore(FileStorage storage) {
        this.storage = storage;
    }

    public boolean isCommitted(EndpointStorage partition) {
        return storage.exists(partition.name);
    }

    public void write(EndpointStorage partition, String contents) throws IOException {
        OutputStream out = storage.openForWrite(partition.name);
        try {
            out.write(contents.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void commit(EndpointStorage partition) throws IOException {
        storage.finishWrite(partition.name);
    }
}
