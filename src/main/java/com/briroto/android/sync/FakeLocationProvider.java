/*
 * Produces fake location fixes on a one-second schedule. start posts a FakeLocationTick through
 * the scheduler. emitPosition, when run, hands the listener a fix on a fixed path and then posts
 * the tick again. The path is timed from construction rather than from start, so stopping and
 * starting again resumes the path where it was.
 */
package com.briroto.android.sync;

import com.briroto.android.core.LocationInterceptor;
import com.briroto.android.core.LocationListener;
import com.briroto.android.core.LocationProvider;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.hal.Platform;

public class FakeLocationProvider implements LocationProvider
{
    private Scheduler _scheduler;
    private LocationListener _listener;
    private boolean _started;
    private Runnable _tickTask;
    private long         _startTime;

    public FakeLocationProvider(Scheduler scheduler)
    {
        _scheduler = scheduler;
        _listener = null;
        _started = false;
        _tickTask = null;
        _startTime = Platform.getTime();
    }

    @Override
    public void start()
    {
        if (!_started)
        {
            _started = true;

            _tickTask = new FakeLocationTick(this);
            _scheduler.postDelayed(_tickTask, 1000L);
        }
    }

    @Override
    public void stop()
    {
        if (_started)
        {
            _started = false;

            if (_tickTask != null)
            {
                _scheduler.cancel(_tickTask);
                _tickTask = null;
            }
        }
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public void setListener(LocationListener listener)
    {
        _listener = listener;
    }

    @Override
    public void setInterceptor(LocationInterceptor interceptor)
    {
    }

    public void emitPosition()
    {
        // A tick that runs after stop finds _started false. It drops the task and does not post
        // again, which ends the cycle.
        if (!_started)
        {
            _tickTask = null;
            return;
        }

        if (_listener != null)
        {

            double lat;
            double lng;

            long now = Platform.getTime();

            double timeSinceFirstMove = (double)(now - _startTime);

            // Latitude swings by up to 0.001 degrees on a 42-second sine period, while longitude
            // grows linearly by pi/21000000 per millisecond. At 10500 ms, sin(pi/2) is 1, so lat
            // is the base plus 0.001 and lng is the base plus about 0.00157.
            lat  = 47.620635 + Math.sin(timeSinceFirstMove * 3.14159265 / 21000.0) / 1000.0;
            lng = -122.349254 + (timeSinceFirstMove * 3.14159265 / 21000.0) / 1000.0;

            LocationFix fix = new LocationFix(now, lat, lng, 10.0f, 0.0f, 0.0f, 3.0f, 3.0f);
            _listener.locationChanged(fix);
        }

        if (_tickTask == null)
        {
            _tickTask = new FakeLocationTick(this);
        }

        _scheduler.postDelayed(_tickTask, 1000L);
    }
}
