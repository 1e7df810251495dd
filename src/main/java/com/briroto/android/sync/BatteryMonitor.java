package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.BatteryListener;
import com.briroto.android.hal.BatteryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

/**
 * Allows or blocks syncing from battery level and power, with hysteresis between _minLevel and
 * _maxLevel. forceEnable overrides a block until the battery recovers.
 */
class BatteryMonitor implements BatteryControl, BatteryListener
{
    public BatteryMonitor()
    {
        // With min 0 and max 100 syncing is always allowed.
        _minLevel = 0;
        _maxLevel = 100;
        _lastValue = -1;
        _listener = new ListenerSink("BatteryManager");
        _bAllowsSyncing = true;
        _bForced = false;
    }

    @Override
    public boolean setThresholds(int min, int max)
    {
        boolean bSuccess = false;
        // Both bounds must lie in 0..100 with min <= max, e.g. (20, 10) is rejected. On rejection
        // nothing changes and false is returned.
        if ((min >= 0) && (min <= 100) && (max >= 0) && (max <= 100))
        {
            if (min <= max)
            {
                _minLevel = min;
                _maxLevel = max;

                // Force battery status again to force checking against new thresholds
                if (null != _batteryProvider)
                {
                    // Re-evaluates immediately against the new thresholds, but only while a
                    // provider exists.
                    updateStatus(_batteryProvider.getLevel(),
                            _batteryProvider.isPlugged(), _batteryProvider.isPresent());
                }

                bSuccess = true;
            }
        }
        return bSuccess;
    }

    @Override
    public boolean isBatteryOk()
    {
        return _bAllowsSyncing;
    }

    @Override
    public boolean allowsSync()
    {
        // isBatteryOk ignores forcing. allowsSync also honours it.
        return (_bAllowsSyncing || _bForced);
    }

    @Override
    public void forceEnable()
    {
        // Only need to force enable if we are not in the enabled state.
        if (!_bAllowsSyncing)
        {
            // Forcing is only recorded while blocked. It is cleared when updateStatus sees the
            // battery enabled again.
            _bForced = true;
        }

        // If the sync manager has been created, kick things off if we still haven't
        if ((null != _context) && _context.hasSyncManager())
        {
            // doPost is called only once a sync manager exists.
            _context.getSessionInfo().doPost();
        }

        // Send a state change event once started
        if (null != _context)
        {
            notifyStatus();
        }
    }

    @Override
    public void updateStatus(int level, boolean plugged, boolean present)
    {
        // Only process when started and have a valid battery percentage
        if ((null != _context) && (level >= 0))
        {
            // Check if sync is allowed at this level
            boolean bIsLow  = ((level <= _minLevel));
            boolean bIsHigh = ((level >= _maxLevel));

            boolean bAllowsSyncing = _bAllowsSyncing;
            // Between min and max the previous state holds. With min 20 and max 80, unplugged: 15%
            // blocks, rising to 50% stays blocked, and 80% allows again. Power, no battery or min
            // 0 always allow.
            if (bIsHigh || plugged || (!present) || (0 == _minLevel))
            {
                // If plugged in, no battery present or battery level is high enough, ensure flag is enabled.
                // Or if min is 0, allow any power level.
                bAllowsSyncing = true;
            }
            // This runs after the allow rule, so it wins when both match. With min = max = 50,
            // unplugged at 50% gives blocked.
            if (bIsLow && (!plugged) && present && (_minLevel > 0))
            {
                // If low and no external power, ensure flag is disabled
                bAllowsSyncing = false;
            }

            // If state has changed then handle updating appropriate state and firing events
            if (bAllowsSyncing != _bAllowsSyncing)
            {
                // Update flag
                _bAllowsSyncing = bAllowsSyncing;

                // Validate actual current battery state, if enabled that is
                if (_bAllowsSyncing)
                {
                    // When changing from disabled to enabled state, reset force flag and
                    // kick sync back on
                    _bForced = false;
                    _context.getSessionInfo().doPost();
                }

                // Let everyone know that the sync state changed
                _context.updateSyncState();

                ErrorReporter.log(3, "[BatteryManager.updateStatus] Changed");


                // Notify listeners of the change
                onEvent(_context, 6, 1, null);

                notifyStatus();
            }

            // Else, see if just need to refresh status info
            else
            {
                // When checking to see if triggers have been hit, use non-changing _lastValue
                if ((_lastValue == -1) || (Math.abs(level - _lastValue) >= 5))
                {
                    _lastValue = level;
                    notifyStatus();
                }
            }
        }
    }

    @Override
    public void onMemoryLow()
    {
        if (_context != null)
        {
            GJson memoryInfo = new JsonValue(2);
            memoryInfo.put("state", "low");
            memoryInfo.put("platform", (_context.isActive() ? "active" : "inactive"));
            _context.getDiagnostics().logEvent("memory", memoryInfo);
        }
    }

    @Override
    public void start(SyncContext context)
    {
        // Save off reference to context
        _context = context;

        // Get ready to start listening to the battery
        _batteryProvider = HalFactory.createBatteryProvider(_context.getContextHolder().getContext());

        // Register for events
        _batteryProvider.setListener((BatteryListener) this);

        // Start listening for battery events
        _batteryProvider.start();

        // Init battery state with values
        if (_minLevel != 0)
        {
            updateStatus(_batteryProvider.getLevel(),
                    _batteryProvider.isPlugged(), _batteryProvider.isPresent());
        }
    }

    @Override
    public void stop()
    {
        // Stop listening for battery events
        _batteryProvider.stop();
        // The listener is detached before the provider is dropped, so no callback follows the
        // context being cleared.
        _batteryProvider.setListener(null);
        _batteryProvider = null;

        // Clear references to context
        _context = null;
    }

    @Override
    public void refreshStatus()
    {
        if (null != _batteryProvider)
        {
            updateStatus(_batteryProvider.getLevel(),
                    _batteryProvider.isPlugged(), _batteryProvider.isPresent());
        }
    }

    @Override
    public BatteryProvider getBatteryProvider()
    {
        return _batteryProvider;
    }

    @Override
    public BatteryListener getListener()
    {
        return (BatteryListener) this;
    }

    /**
     * Needs a started provider and context (callers check the context). The state is "ok", "force" when blocked but forced, or
     * "low".
     */
    private void notifyStatus()
    {
        GJson batteryInfo = new JsonValue(2);
        String status = (_bAllowsSyncing ? "ok" : ((_bForced) ? "force" : "low"));
        batteryInfo.put("state", status);
        batteryInfo.put("level", _batteryProvider.getLevel());
        batteryInfo.put("plugged", _batteryProvider.isPlugged());
        batteryInfo.put("platform", (_context.isActive() ? "active" : "inactive"));
        _context.getDiagnostics().logEvent("battery", batteryInfo);
    }

    // Listener management //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(TicketListener listener)
    {
        return _listener.addListener(listener);
    }

    @Override
    public boolean removeListener(TicketListener listener)
    {
        return _listener.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return _listener.removeAllListeners();
    }

    @Override
    public GArray getListeners()
    {
        return _listener.getListeners();
    }

    // TicketListener Interface /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEvent(TicketSource source, int sourceEvent, int extra, Object obj)
    {
        // Dispatch goes through the sink, which defers events raised off the main thread or during
        // another dispatch.
        _listener.dispatchEvent((EventSink) this, source, sourceEvent, extra, obj);
    }

    // Extras ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasExtra(long id)
    {
        return _listener.hasExtra(id);
    }

    @Override
    public void putExtra(long id, Object obj)
    {
        _listener.putExtra(id, obj);
    }

    @Override
    public Object getExtra(long id)
    {
        return _listener.getExtra(id);
    }

    @Override
    public void removeExtra(long id)
    {
        _listener.removeExtra(id);
    }

    @Override
    public Enumeration extraKeys()
    {
        return _listener.extraKeys();
    }

    @Override
    public void copyExtras(EventSink dst)
    {
        _listener.copyExtras(dst);
    }

    //! Listener (used as sink for this module) for battery events
    private ListenerSink _listener;

    //! Interface to monitor battery status
    private BatteryProvider _batteryProvider;

    //! Sync context
    private SyncContext _context;

    //! Low battery level, stop sync below this point
    private int _minLevel;

    //! High battery level, resume sync above this point
    private int _maxLevel;

    //! Last saved battery level in order to determine 5% triggers
    private int _lastValue;

    //! Current battery status
    private boolean _bAllowsSyncing;

    //! Has sync been forced
    private boolean _bForced;
}
