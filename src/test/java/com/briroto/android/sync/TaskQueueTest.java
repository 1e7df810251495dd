/*
 * Checks TaskQueue with one worker thread. CountingTask lets the test thread observe each task. An
 * enqueued task runs off the main looper's thread. A delayed task runs only once the main looper's
 * clock reaches its delay. A task that is aborted before its delay, or is still waiting at
 * shutdown, is discarded and never run. Each test gets a fresh queue, started in start and shut
 * down in stop.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest
{
    /** Counts its runs and discards, and notes the thread it ran on. */
    static class CountingTask implements Task
    {
        /**
         * A latch of one: await blocks the test until run counts it down, and a count still at 1
         * proves run never happened.
         */
        final CountDownLatch ran = new CountDownLatch(1);
        /**
         * The volatile fields are written on the worker thread and read on the test thread.
         */
        volatile Thread thread;
        volatile boolean aborted;
        volatile boolean discarded;

        @Override public void attach(WorkQueue queue, Scheduler scheduler) { }
        @Override public void run() { thread = Thread.currentThread(); ran.countDown(); }
        @Override public void abort() { aborted = true; }
        @Override public boolean isAborted() { return aborted; }
        @Override public void discard() { discarded = true; }
    }

    private TaskQueue queue;

    @Before
    public void start()
    {
        // The test expects startThreads to return true the first time and false on a second call
        // while the thread already runs.
        queue = new TaskQueue(Platform.createScheduler());
        assertTrue(queue.startThreads(1));
        assertFalse(queue.startThreads(1));
    }

    @After
    public void stop()
    {
        // Shutting down after every test leaves no worker thread running into the next test.
        queue.shutdown(true);
    }

    @Test
    public void enqueuedTaskRunsOnAWorkerThread() throws Exception
    {
        CountingTask task = new CountingTask();
        queue.enqueue(task);
        assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), task.thread);
    }

    @Test
    public void delayedTaskWaitsForItsDelay() throws Exception
    {
        CountingTask task = new CountingTask();
        queue.enqueueDelayed(task, 1000L);
        // The delay is expected to follow the main looper's clock, which moves only when idleFor
        // moves it. At 999 ms the task must still not run within 200 ms of real waiting, and the
        // last 1 ms reaches the 1000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(task.ran.await(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(task.ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledTasksAreDiscardedOrAbortedNotRun() throws Exception
    {
        CountingTask delayed = new CountingTask();
        queue.enqueueDelayed(delayed, 1000L);
        // Aborting before the delay ends means that, once the clock reaches 1000 ms, discard is
        // expected instead of run.
        delayed.abort();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(delayed.discarded);

        CountingTask waiting = new CountingTask();
        queue.enqueueDelayed(waiting, 60000L);
        // This task is still 60 s from its time when the queue shuts down, so shutdown(true) is
        // expected to discard it.
        queue.shutdown(true);
        assertTrue(waiting.discarded);
        // Both counts still at 1 show that neither task's run was called.
        assertEquals(1, delayed.ran.getCount());
        assertEquals(1, waiting.ran.getCount());
    }
}
