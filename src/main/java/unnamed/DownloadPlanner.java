package unnamed;

import com.core.download.Endpoint;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Plans a partition download from the partition's index on the server: one line per file, its
 * name and its size in bytes. Files already in the storage are left out; the part of a file an
 * earlier download left is fetched from where it broke off.
 */
public final class DownloadPlanner {
    private final DownloadContext context;
    private final Endpoint index;

    public DownloadPlanner(DownloadContext context, Endpoint index) {
        this.context = context;
        this.index = index;
    }

    DownloadPlan createPlan() throws IOException {
        String contents;
        try {
            contents = new StringTransfer(context.client.prepare(index.getSource())).readString();
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
        FileList files = new FileList();
        FileList scheduled = new FileList();
        String[] lines = contents.split("\n");
        for (int i = 0; i < lines.length; ++i) {
            String[] fields = lines[i].trim().split("\\s+");
            if (fields.length < 2 || context.storage.exists(fields[0])) {
                continue;
            }
            long size = Long.parseLong(fields[1]);
            long present = context.storage.length(fields[0]);
            files.add(fields[0], size);
            scheduled.add(fields[0], present < size ? present : 0L);
        }
        return new DownloadPlan(files, scheduled, new EndpointStorage(context.store, index), contents);
    }
}
