package unnamed;

/**
 * What a partition download has to do: the files to fetch with their full sizes, the bytes that
 * an earlier, broken download left of each, and the partition's index to commit at the end.
 */
public final class DownloadPlan {
    final FileList files;
    final FileList scheduled;
    final EndpointStorage partition;
    private final String contents;

    DownloadPlan(FileList files, FileList scheduled, EndpointStorage partition, String contents) {
        this.files = files;
        this.scheduled = scheduled;
        this.partition = partition;
        this.contents = contents;
    }

    long getDownloadSize() {
        long size = 0L;
        for (int i = 0; i < files.count(); ++i) {
            size += files.sizeOf(files.nameAt(i));
        }
        return size;
    }

    String getContents() {
        return contents;
    }
}
