package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GObservable;
import com.briroto.android.core.Location;
import com.briroto.android.core.PointListener;
import com.briroto.android.core.Scheduler;
import com.briroto.android.core.Subscriber;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

/**
 * Holds pending points and scores each by its distance to the provider, plus bias. Lower is
 * better. A point is handed to the listener once its quality has held long enough and either its
 * deadline passes or its score degrades.
 */
class PointTracker implements GObservable<Location, PointListener, Subscriber>
{
    //============================================================================================
    //  Configuration
    //============================================================================================

    //  Delay of the scheduled flush task.
    public static final long timeoutMillis = 5000L;

    //  The internal listener and scheduler.
    private Scheduler scheduler;
    private Location provider;
    private PointListener listener;

    //  Scheduled timeout task.
    private Runnable timeoutTask;

    //  Pending points.
    private HalVector pendingPoints;

    public PointTracker(Scheduler scheduler)
    {
        //  Save scheduler and allocate storage.
        this.scheduler = scheduler;
        pendingPoints = new HalVector();
    }

    //============================================================================================
    //  GObservable Interface
    //============================================================================================

    @Override
    public void addDoneListener(PointListener listener)
    {
        // Only one listener is kept; a later call replaces it.
        this.listener = listener;
    }

    @Override
    public void addChangeListener(Location provider)
    {
        //  Store the location provider.
        this.provider = provider;

        //  Rescore the pending points with the new provider.
        if (null != provider) {
            // Rescoring can immediately flush points that are now ready.
            updateAccuracy(provider);
        }
    }

    @Override
    public void addSubscriber(Subscriber sub)
    {
        //  Store as a pending point.
        pendingPoints.addElement(sub);

        //  Update accuracy.
        if (null != provider) {
            updateAccuracy(provider);
        }

        //  If the number of pending points has gone positive,
        //  schedule a flush event.
        int count = pendingPoints.size();
        // Always true after the add. scheduleFlush() does nothing if a flush is already scheduled.
        if (count > 0) {
            scheduleFlush();
        }
    }

    @Override
    public void setItems(GArray points)
    {
        //  Add each item as we walk the array.
        int count = points.length();
        for (int ii = 0; ii < count; ++ii) {
            // Stored as Subscriber but later cast to TrackedPoint, so elements must be
            // TrackedPoint instances.
            Subscriber point = (Subscriber) points.at(ii);
            pendingPoints.addElement(point);
        }

        //  Trigger a score update.
        if (null != provider) {
            updateAccuracy(provider);
        }

        //  If the number of pending points has gone positive,
        //  schedule a flush event.
        int pending = pendingPoints.size();
        if (pending > 0) {
            scheduleFlush();
        }
    }

    @Override
    public void removeSubscriber(Subscriber point)
    {
        //  Remove from internal list.
        pendingPoints.removeElement(point);

        //  If the list is now empty, cancel the timer.
        int count = pendingPoints.size();
        if (0 == count) {
            // The timer is cancelled only once the list becomes empty.
            cancelFlush();
        }
    }

    @Override
    public GArray getItems()
    {
        //  Cancel scheduled task.
        cancelFlush();

        //  Swap storage, the caller keeps the old array.
        HalVector pending = pendingPoints;
        // The caller owns the returned vector; new points go into a fresh one.
        pendingPoints = new HalVector();

        //  Return array back to caller.
        return pending;
    }

    //============================================================================================
    //  Tracker Interface
    //============================================================================================

    private boolean updateAccuracy(Location provider)
    {
        //  Obtain the current time.  Reuse it for anything
        //  that's done in this function.
        final long now = Platform.getTime();

        //  Iterate over current pending points and update their scores.
        int count = pendingPoints.size();
        for (int ii = 0; ii < count; ++ii) {
            //  Rescore with the current provider.
            TrackedPoint point = (TrackedPoint) pendingPoints.elementAt(ii);
            // The score is replaced on every pass, while bestScore only falls.
            point.score = (float) provider.distanceTo(point);
            if (provider.hasBias()) {
                point.score += provider.getBias();
            }

            //  If score has improved, update the best score and the deadline.
            if (point.score < point.bestScore) {
                point.bestScore = point.score;

                //  If the deadline is far into the future, or the point
                //  is not ready yet, then recompute it.
                long margin = (point.deadline - now);
                // The deadline is recomputed only if it is more than 20 s away or the point is not
                // ready yet.
                if ((margin > 20000L) || !point.ready) {
                    //  Deadline based on the best score.
                    long adjust = (long) (point.bestScore / 1.25);
                    point.deadline = now + (adjust * 1000L) +

                        //  Plus a fixed buffer.
                        20000L;
                }
            }
        }

        //  Flush anything which may be ready.
        return checkReady(now);
    }

    public boolean checkReady(long now)
    {
        //  Walk the current pending set, and collect the points to flush.
        boolean any = false;
        HalVector pending = null;

        //  Iterate over all pending points on the queue, and then check
        //  which ones are ready to flush out.
        int waiting = pendingPoints.size();
        for (int ii = 0; ii < waiting; ++ii) {
            //  Skip any points that are already ready.
            TrackedPoint point = (TrackedPoint) pendingPoints.elementAt(ii);
            if (!point.ready) {
                //  Check each quality bucket in order.
                for (int jj = 0; jj < 8; ++jj) {
                    //  Required time at this bucket's quality.
                    long delta = (long) (300000.0F - jj * 42857.145F);
                    if (point.score <= (1000.0F - jj * 135.71428F)) {
                        //  Mark the time at which this level of quality was first hit.
                        if (0L == point.readyTimes[jj]) {
                            point.readyTimes[jj] = now;
                        }

                        //  The quality has held for long enough.
                        if ((now - point.readyTimes[jj]) >= delta) {
                            point.ready = true;
                            // Stops at the first bucket whose hold time has elapsed; later buckets
                            // are not updated.
                            break;
                        }
                    } else {
                        //  Still not ready, zero the time.
                        point.readyTimes[jj] = 0L;
                    }
                }
            }

            //  If the point is now ready, evaluate whether we should send it off
            //  for final flush.
            if (point.ready) {
                //  Flush if the deadline has expired, or the score has become
                //  much worse than the best one.
                if ((point.deadline <= now) ||
                    (point.score >= (point.bestScore + 500.0F))) {
                    //  Lazy-create the pending point list.
                    point.flushed = true;
                    any = true;
                    if (null == pending) {
                        pending = new HalVector();
                    }

                    //  Add the freshly flushed point to the list.
                    pending.addElement(point);
                }
            }
        }

        //  If we have pending points, then we need to flush them.
        if (null != pending) {
            //  Notify the listener and remove each point.
            int count = pending.size();
            for (int ii = 0; ii < count; ++ii) {
                Subscriber carried = (Subscriber) pending.elementAt(ii);
                if (null != listener) {
                    listener.onPointReady(carried);
                }
                // Removal happens after the scan, so indices do not shift mid-loop. Emptying the
                // list also cancels the timer.
                removeSubscriber(carried);
            }
        }

        //  Return as to whether any points were flushed.
        return any;
    }

    private void scheduleFlush()
    {
        if (timeoutTask == null) {
            // Only one flush task is pending at a time.
            timeoutTask = new FlushTask(this);
            scheduler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    private void cancelFlush()
    {
        if (timeoutTask != null) {
            scheduler.cancel(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Re-arms the existing task for another 5 s. It does nothing when no flush is scheduled.
     */
    public void rescheduleFlush()
    {
        if (timeoutTask != null) {
            scheduler.postDelayed(timeoutTask, timeoutMillis);
        }
    }
}
