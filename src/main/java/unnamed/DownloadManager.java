/*
 * Runs one partition download at a time, and start registers that download as the single current
 * manager under a static lock. download writes the plan's contents to the partition store and
 * queues one task per planned file on a pool sized by maxConnections. It then waits on a
 * DownloadSession for all of them and commits the partition. cancelCurrent and the end of download
 * both clear the current manager and set its abort flag, which transfers check as they go. A plan
 * whose download size is zero skips the network and only commits.
 */
package unnamed;

import com.core.download.DownloadListener;
import com.core.download.Endpoint;
import com.core.download.PartitionId;
import com.core.download.ProgressListener;
import com.core.download.net.ConnectionDetails;
import com.core.download.net.HttpException;

import java.io.IOException;

final public class DownloadManager {

    /**
     * start, cancelCurrent and release all synchronize on this lock, so at most one manager is
     * registered at a time.
     */
    private static final Object LOCK =
            new Object();
    private final PartitionId partitionId;
    private static DownloadManager current = null;
    private final DownloadPlanner planner;
    private final ProgressListener progress;
    private final TaskExecutor executor;
    private final long size;
    private final DownloadPlan plan;
    private final AbortFlag abortFlag;
    private final DownloadContext context;

    private DownloadManager(DownloadContext context,
                    PartitionId partitionId,
                    DownloadPlanner planner,
                    ProgressListener progress) throws IOException {
        this.context = context;

        this.progress = progress;

        this.planner = planner;

        this.executor = new TaskExecutor(context.maxConnections,
                "File Download");

        this.partitionId = partitionId;

        // The plan is built inside the constructor, so an IOException from the planner leaves
        // start before current is assigned.
        this.plan = planner.createPlan();

        this.size = plan.getDownloadSize();

        this.abortFlag = new AbortFlag();

    }

    public static DownloadManager start(DownloadContext context,
                            PartitionId partitionId,
                            DownloadPlanner planner,
                            ProgressListener progress) throws IOException {
        synchronized (LOCK) {
            // A second start while a download is registered fails and names the partition in
            // progress.
            if (current != null) {
                String existingCountryCode =
                        current.partitionId.getCountryCode();
                String existingPartnerId =
                        current.partitionId.getPartnerId();

                throw new IllegalStateException("partition "
                        + existingCountryCode + ", " + existingPartnerId
                        + " is currently being downloaded");
            }
            current = new DownloadManager(context, partitionId, planner, progress);
            return current;
        }
    }

    /**
     * Cancels the currently running download process.
     *
     * @return the plan of the cancelled download, or null if no download is
     *         in progress
     */
    public static DownloadPlan cancelCurrent() {
        DownloadPlan manifest;

        DownloadSession.logInfo("cancelling current download");

        synchronized (LOCK) {
            if (current == null) {
                DownloadSession.logInfo("no download in progress");
                manifest = null;
            } else {
                manifest = current.plan;
                // release does not wait for the old tasks, so a new start can succeed while they
                // are still winding down.
                current.release();
            }
        }

        return manifest;
    }

    /**
     * Builds a job for one endpoint that writes into the partition store through an
     * EndpointStorage. The job is not scheduled here, and it uses the caller's abort flag.
     */
    public static Runnable createTask(DownloadContext context,
                                Endpoint endpoint,
                                DownloadListener callback,
                                AbortFlag abortFlag) {
        EndpointStorage storage = new EndpointStorage(context.store, endpoint);
        return new DownloadJob(context,
                endpoint.getSource(),
                storage,
                callback,
                abortFlag);
    }

    private static void scheduleDownloads(DownloadContext context,
                                TaskExecutor executor,
                                DownloadPlan plan,
                                DownloadSession session,
                                AbortFlag abortFlag) {
        FileList fileNames =
                plan.files;

        FileList existing =
                plan.scheduled;

        plan.partition.reset();

        for (int i = 0; i < fileNames.count(); ++i) {
            String fileName = fileNames.nameAt(i);
            // The size the scheduled list reports for this file becomes the request offset, so a
            // partly fetched file can resume; the task treats a 206 reply as a resume.
            long resumeAt = existing.sizeOf(fileName);

            DownloadSession.logInfo("scheduling download of " + fileName);
            ConnectionDetails details =
                    context.client.prepare(fileName);
            details.offset = resumeAt;
            DownloadTask task = new DownloadTask(context.storage,
                    details,
                    fileName,
                    session,
                    abortFlag);
            executor.execute(task);
        }
    }

    private void release() {
        synchronized (LOCK) {
            if (current != null) {
                // Queued tasks still run: they see the flag and mark themselves cancelled.
                abortFlag.set();
                current = null;
            }
        }
    }

    public final boolean download() throws IOException {
        try {
            // With zero size, the write and commit are skipped when the partition is already
            // committed, so a repeated call writes nothing.
            if (size == 0L) {
                /* Nothing to download. Commit the partition unless it is
                 * already committed.
                 */
                PartitionStore store = context.store;
                DownloadPlan plan = this.plan;

                if (!store.isCommitted(plan.partition)) {
                    store.write(plan.partition, plan.getContents());
                    store.commit(plan.partition);
                }

                return true;
            }

            DownloadSession.logInfo("downloading parition " + partitionId);

            /* Partition data not present in local store. Download. */
            context.store.write(plan.partition, plan.getContents());

            DownloadSession session =
                    new DownloadSession(context.storage, progress, partitionId, plan);

            progress.onProgress(0L, size);

            scheduleDownloads(context, executor, plan, session, abortFlag);
            // A false result means some task failed. HTTP errors take precedence over I/O errors,
            // and only the first one is rethrown.
            if (!session.awaitCompletion()) {
                synchronized (session.lock) {
                    if (!session.httpErrors.isEmpty()) {
                        throw (HttpException) session.httpErrors.firstElement();
                    } else if (!session.ioErrors.isEmpty()) {
                        throw (IOException) session.ioErrors.firstElement();
                    }
                }
            } // end if (!session.awaitCompletion())

            DownloadSession.logInfo("finished downloading parition " + partitionId);

            context.store.commit(plan.partition);

            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            release();
            throw e;
        } finally {
            // Every exit clears the current manager and sets the abort flag, so tasks still
            // running stop at their next chunk.
            release();
        }
    }
}
