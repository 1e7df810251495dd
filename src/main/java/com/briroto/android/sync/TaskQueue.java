/*
 * Runs tasks on a pool of worker threads fed from a first-in-first-out request list. A lock guards
 * the list, and a semaphore counts what it holds: enqueue adds a task and releases one permit, and
 * dequeue waits for a permit and then moves the head into the processing list. Delayed tasks wait
 * as QueuedTask wrappers in the pending list until the scheduler fires them and onTaskDone
 * enqueues them. In platform mode 1 the queue starts inactive and setActive holds or releases the
 * delayed tasks.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.HalLock;
import com.briroto.android.hal.HalSemaphore;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

class TaskQueue implements WorkQueue
{
    public TaskQueue( Scheduler scheduler )
    {
        mStopped = false;
        mRequestPermits = HalFactory.newSemaphore();
        mThreads = new HalVector();
        mLock = HalFactory.newLock();
        mRequestVector = new HalVector();
        mProcessingVector = new HalVector();
        mScheduler = scheduler;
        // The queue is inactive at start only in platform mode 1. setActive acts only in that
        // mode, so in any other mode the queue stays active.
        mActive = (1 != Platform.getPlatformMode());
        mPendingTasks = new HalVector();
    }

    /**
     * Starts the queue processing threads (or asserts that they were already started).
     * @param count The number of threads to start -- will not do anything if threads are already running.
     * @return true if requested threads were started, false if some were already running
     */
    @Override
    public boolean startThreads( int count )
    {
        boolean threadsStarted = false;

        // A new pool starts only when none exists. A count of 0 starts no threads but still
        // returns true.
        if (mThreads.isEmpty())
        {
            mStopped = false;
            for(int i = 0; i < count; ++i)
            {
                Thread worker = HalFactory.newThread( new TaskWorker( (WorkQueue)this, mScheduler ) );
                worker.start();
                mThreads.addElement( worker );
            }
            threadsStarted = true;
        }

        return threadsStarted;
    }

    @Override
    public void shutdown( boolean safely )
    {
        //  lock down and break out
        mStopped = true;

        try
        {
            //  block and abort all queued and running tasks
            mLock.block();
            try
            {
                Enumeration items = mRequestVector.elements();
                Task task;
                while(items.hasMoreElements())
                {
                    task = (Task)items.nextElement();
                    task.abort();
                }
                mRequestVector.removeAllElements();

                items = mProcessingVector.elements();
                Task item;
                while(items.hasMoreElements())
                {
                    item = (Task)items.nextElement();
                    item.abort();
                }
                mProcessingVector.removeAllElements();

                // Pending delayed tasks are discarded rather than aborted, and the pending list is
                // emptied.
                items = mPendingTasks.elements();
                PendingTask queued;
                while(items.hasMoreElements())
                {
                    queued = (PendingTask)items.nextElement();
                    queued.getTask().discard();
                }
                mPendingTasks.removeAllElements();

            }
            finally
            {
                mLock.unblock();
            }
        }
        catch( Exception ex )
        {
            ErrorReporter.report( ex, true );
        }

        //  now break out of any blocks
        int lth = mThreads.size();
        if (0 != lth)
        {
            // Releases one permit per thread so each worker blocked in dequeue wakes. For example,
            // four threads get four permits.
            mRequestPermits.release( lth );

            //  if safely requested; pause for all the threads to stop
            if (safely)
            {
                //  wait for threads to stop
                Enumeration threads = mThreads.elements();
                while(threads.hasMoreElements())
                {
                    try
                    {
                        Thread worker = (Thread)threads.nextElement();
                        // A failed join is reported, and the loop goes on to the next thread.
                        worker.join();
                    }
                    catch( Exception ex )
                    {
                        ErrorReporter.report( ex, true );
                    }
                }
            }

            // Emptying the list makes isRunning false and lets startThreads build a fresh pool,
            // which also clears mStopped.
            mThreads.removeAllElements();
        }
    }

    /**
     * Activating sends every pending task that is not aborted straight to enqueue, whatever is
     * left of its delay. Aborted ones are discarded. Deactivating cancels the scheduled wrappers
     * but keeps them in the pending list so a later activation can enqueue them.
     */
    @Override
    public void setActive( boolean active )
    {
        //  verify we should actually do anything at all as well as
        //  whether both statuses actually do differ before proceeding
        if ((1 == Platform.getPlatformMode()) && (active != mActive))
        {
            mActive = active;

            PendingTask task;
            Enumeration tasks;

            if (mActive)
            {
                //  add any outstanding tasks to queue
                tasks = mPendingTasks.elements();
                while(tasks.hasMoreElements())
                {
                    task = (PendingTask)tasks.nextElement();
                    Task task2 = task.getTask();
                    if (task2.isAborted())
                    {
                        //  aborted while waiting
                        task2.discard();
                    }
                    else
                    {
                        enqueue( task2 );
                    }
                }
                mPendingTasks.removeAllElements();
            }
            else
            {
                //  cancel scheduled pending tasks while inactive; they stay in the pending list
                tasks = mPendingTasks.elements();
                while(tasks.hasMoreElements())
                {
                    task = (PendingTask)tasks.nextElement();
                    mScheduler.cancel( task );
                }
            }
        }
    }

    @Override
    public boolean isRunning()
    {
        return (0 < mThreads.size());
    }

    @Override
    public boolean isStopped()
    {
        return mStopped;
    }

    @Override
    public Scheduler getScheduler()
    {
        return mScheduler;
    }


    @Override
    public void enqueue( Task task )
    {
        try
        {
            mLock.block();
            try
            {
                mRequestVector.addElement( task );
            }
            finally
            {
                mLock.unblock();
            }
            // The permit is released only after the task is in the list, so a worker woken by it
            // can find the task.
            mRequestPermits.release( 1 );
        }
        catch( Exception ex )
        {
            ErrorReporter.report( ex, true );
        }
    }

    @Override
    public void post( Task task, boolean deferred )
    {
        // A deferred task is wrapped in a PostedTask and handed to the scheduler's post instead of
        // going straight into the request list.
        if (deferred)
        {
            //  hand the task to the scheduler first
            mScheduler.post( new PostedTask( this, (WorkQueue)this, task ) );
        }
        else
        {
            enqueue( task );
        }
    }

    /**
     * Removes the task only from the processing list. It returns false whether or not the task was
     * found.
     */
    @Override
    public boolean remove( Task target )
    {
        try
        {
            mLock.block();
            try
            {
                mProcessingVector.removeElement( target );
            }
            finally
            {
                mLock.unblock();
            }
        }
        catch( Exception ex )
        {
            ErrorReporter.report( ex, true );
        }

        return false;
    }

    @Override
    public Task dequeue()
    {
        // Blocks until enqueue or shutdown releases a permit.
        mRequestPermits.acquire();

        if (isStopped())
        {
            return null;
        }

        Task nextTask = null;
        try
        {
            mLock.block();
            try
            {

                // The list can be empty after shutdown has cleared it. In that case null is
                // returned.
                if (0 != mRequestVector.size())
                {
                    nextTask = (Task)mRequestVector.elementAt( 0 );
                    mRequestVector.removeElementAt( 0 );
                    mProcessingVector.addElement( nextTask );
                    // The task is given this queue and the scheduler as it moves to the processing
                    // list.
                    nextTask.attach( (WorkQueue)this, mScheduler );
                }

            }
            finally
            {
                mLock.unblock();
            }
        }
        catch( Exception ex )
        {
            ErrorReporter.report( ex, true );
        }

        return (null != nextTask) ? nextTask : null;
    }

    @Override
    public void enqueueDelayed( Task task, long delayMs )
    {
        QueuedTask queued = new QueuedTask( this, (WorkQueue)this, task );
        // The wrapper always joins the pending list. It is scheduled only while active.
        mPendingTasks.addElement( queued );

        if (mActive)
        {
            //  only handle if active; otherwise it'll be handed off to enqueue again
            //  by the setActive code once the queue is active again
            mScheduler.postDelayed( queued, delayMs );
        }
    }

    @Override
    public void onTaskDone( GCommon context )
    {
        // When the queue is inactive the wrapper stays pending, so a later setActive(true)
        // enqueues it. When not running or stopped, nothing happens.
        if (isRunning() && !isStopped() && mActive)
        {
            PendingTask queued = (PendingTask)context;
            //  remove from pending list
            try
            {
                mLock.block();
                try
                {
                    mPendingTasks.removeElement( queued );
                }
                finally
                {
                    mLock.unblock();
                }
            }
            catch( Exception ex )
            {
                ErrorReporter.report( ex, true );
            }

            //  push task into pipe
            Task task2 = queued.getTask();
            if (task2.isAborted())
            {
                //  aborted while waiting
                task2.discard();
            }
            else
            {
                enqueue( task2 );
            }
        }
    }

    private boolean mStopped;
    private boolean mActive;
    private HalVector mThreads;
    /**
     * Holds one permit per queued task, plus the wake-ups released by shutdown.
     */
    private HalSemaphore mRequestPermits;
    private HalLock mLock;
    //  delayed tasks waiting on the scheduler
    private HalVector mPendingTasks;
    private HalVector mRequestVector;
    /**
     * Tasks handed out by dequeue and not yet taken out by remove.
     */
    private HalVector mProcessingVector;
    private Scheduler mScheduler;
}
