/*
 * Tracks the outcome of each planned file in one partition download. Tasks report success (with or
 * without a checksum), cancellation, an HTTP failure or an I/O failure into collections guarded by
 * lock. awaitCompletion blocks until these outcomes add up to the file count. It then checks each
 * stored MD5 against the file in storage and deletes and fails any file that does not match. Any
 * cancellation is turned into an InterruptedException, and addBytes passes the running byte count
 * to the progress listener.
 */
package unnamed;

import com.core.download.PartitionId;
import com.core.download.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains session information about a download.
 */
final public class DownloadSession {
    private FileStorage source;
    private ProgressListener progress;
    private PartitionId partition;
    DownloadPlan manifest;
    private int expectedCount;
    private long totalBytes;

    /**
     * checksums maps a file name to its expected MD5 bytes for files that came with a Content-MD5
     * header, and completed holds files without one. Each reported outcome adds one to the count
     * that isComplete compares with expectedCount.
     */
    Hashtable checksums;
    Vector completed;
    Vector httpErrors;
    Vector ioErrors;
    private Vector cancelled;
    Object lock;

    private volatile long bytesReceived;
    volatile long bytesVerified;

    public DownloadSession() {
    }

    public DownloadSession(FileStorage source, ProgressListener progress,
            PartitionId partition, DownloadPlan manifest) {
        this.checksums = new Hashtable();
        this.completed = new Vector();
        this.httpErrors = new Vector();
        this.ioErrors = new Vector();
        this.cancelled = new Vector();
        this.lock = new Object();
        this.bytesReceived = 0;
        this.bytesVerified = 0;
        this.source = source;
        this.progress = progress;
        this.partition = partition;
        this.manifest = manifest;
        this.expectedCount = manifest.files.count();
        this.totalBytes = manifest.getDownloadSize();
    }

    public static void logError(String msg, Throwable e) {
        Logger logger = Logger.getLogger("com.idevio.maploader");
        logger.error(msg, e);
    }

    private void updateProgress(long bytesVerified) {
        // Progress of the checksum verification is not reported.
    }

    public static void logInfo(String msg) {
        Logger logger = Logger.getLogger("com.idevio.maploader");
        logger.info(msg);
    }

    /**
     * Sums all five outcome collections. For example, 4 planned files with 2 checksummed, 1
     * cancelled and 1 I/O error gives 4, so the session is complete.
     */
    private boolean isComplete() {
        synchronized (lock) {
            int succ = checksums.size();
            int compl = completed.size();
            int canc = cancelled.size();
            int tr = ioErrors.size();
            int httpe = httpErrors.size();
            int tot = succ + compl + canc + tr + httpe;
            return tot == expectedCount;
        }
    }

    /**
     * This method synchronizes on the session itself, not on lock, so byte counting and outcome
     * reporting use separate monitors.
     */
    public final synchronized void addBytes(long count) {
        bytesReceived += count;
        progress.onProgress(bytesReceived, totalBytes);
    }

    public final void markCancelled(String fileName) {
        synchronized (lock) {
            cancelled.addElement(fileName);
            lock.notifyAll();
        }
    }

    public final void markFailed(String fileName, IOException ex) {
        synchronized (lock) {
            logError("failed to download file " + fileName, ex);
            ioErrors.addElement(ex);
            lock.notifyAll();
        }
    }

    public final boolean awaitCompletion() throws InterruptedException {
        synchronized (lock) {
            // wait releases lock, and each reporting method calls notifyAll after adding its
            // outcome, which wakes this loop to count again.
            while (!isComplete()) {
                lock.wait();
            }

            if (!checksums.isEmpty()) { // MD5 checksum list not empty?
                long alreadyVerified = 0;
                Enumeration chksums = checksums.keys();

                updateProgress(0L);
                while (chksums.hasMoreElements()) { // yes.
                    String fileName =
                            (String) chksums.nextElement();
                    try {
                        byte[] checksum = (byte[]) checksums.get(fileName);
                        InputStream fin = source.openInput(fileName);
                        try {
                            byte[] actual = Md5.digest(fin);
                            if (!Md5.matches(actual, checksum)) {
                                throw new IOException("MD5 mismatch for " + fileName);
                            }
                        } finally {
                            fin.close();
                        }
                    } catch (IOException e) {
                        // If MD5 does not match or file checksum fails, we delete
                        // the file.
                        source.delete(fileName);
                        // markFailed enters lock again, which this thread already holds, and adds
                        // to ioErrors, so the final return becomes false.
                        markFailed(fileName, e);
                    } finally {
                        alreadyVerified += manifest.files.sizeOf(fileName);
                        updateProgress(alreadyVerified);
                    }
                }
            } // end if (!checksums.isEmpty())

            // Cancellation wins over errors: any cancelled file makes the whole wait throw, even
            // if other files failed.
            if (!cancelled.isEmpty()) {
                throw new InterruptedException();
            } // end if (!cancelled.isEmpty())

            return
                    httpErrors.isEmpty() && ioErrors.isEmpty();
        }
    }
}
