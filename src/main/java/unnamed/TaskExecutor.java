package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on at most a given number of named background threads; waiting tasks stand in
 * queue. Idle threads end after a while.
 */
final class TaskExecutor {
    private final ThreadPoolExecutor pool;

    TaskExecutor(int threads, final String name) {
        pool = new ThreadPoolExecutor(threads, threads, 10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        Thread thread = new Thread(task, name);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        pool.allowCoreThreadTimeOut(true);
    }

    void execute(Runnable task) {
        pool.execute(task);
    }
}
