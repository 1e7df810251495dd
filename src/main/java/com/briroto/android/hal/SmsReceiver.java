package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.briroto.android.sync.ErrorReporter;

/**
 * Delivers incoming SMS to an SmsListener in two ways: a runtime broadcast receiver for new
 * messages, and an inbox scan for messages since a timestamp.
 */
class SmsReceiver implements ISmsReceiver
{
    /**
     * Constructor.
     *
     * @param  context  Context to use for initialization.
     */
    public SmsReceiver(Context context)
    {
        m_context = context;
    }

    /* ISmsReceiver */
    @Override
    public void start(long startTimestamp, SmsListener smsListener)
    {
        //  Store listener.
        m_listener = smsListener;

        //  Listen for SMS.
        if (m_receiver == null)
        {
            // Registration failures are reported, not thrown, so start() still scans the inbox
            // even when live delivery could not be set up.
            try
            {
                m_receiver = new SmsIntentReceiver(this);
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                try
                {
                    // Highest priority puts this receiver as early as possible among ordered SMS
                    // broadcast receivers. If setting it fails, registration continues at the
                    // default priority.
                    filter.setPriority(Integer.MAX_VALUE);
                }
                catch (Throwable ex1)
                {
                    ErrorReporter.handleException(ex1, false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    // The broadcast comes from the telephony service, another app to Android.
                    m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_EXPORTED);
                }
                else
                {
                    m_context.registerReceiver(m_receiver, filter);
                }
            }
            catch (Throwable ex)
            {
                ErrorReporter.handleException(ex, false);
            }
        }

        //  Scan the inbox for messages we may have missed.
        scanSmsInbox(startTimestamp);
    }

    /* ISmsReceiver */
    @Override
    public void stop()
    {
        //  Stop listening for SMS.
        if (m_receiver != null)
        {
            try
            {
                m_context.unregisterReceiver(m_receiver);
            }
            catch (Throwable ex)
            {
                ErrorReporter.handleException(ex, false);
            }
            // Cleared even if unregistering threw, so a later start() registers a new receiver.
            m_receiver = null;
        }

        //  Clear listener.
        m_listener = null;
    }

    /**
     * Attempts to scan recent SMS messages since the indicated timestamp
     * and pass them to the listener if there is one.
     *
     * @param  startTimestamp  Timestamp to use as a starting point.
     */
    private void scanSmsInbox(long startTimestamp)
    {
        Cursor cursor = null;
        String from = null;
        String body = null;
        long date = 0;
        long lastDate = 0;
        try
        {
            ErrorReporter.log(1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + startTimestamp);
            ContentResolver resolver = m_context.getContentResolver();
            Uri inbox = Uri.withAppendedPath(Uri.parse("content://sms"), "inbox");
            String[] fields = new String[] { "address", "date", "body" };
            // Strictly greater, so a message stamped exactly at startTimestamp is not reported
            // again.
            String where = "date > " + startTimestamp;
            String orderBy = "date ASC";
            cursor = resolver.query(inbox, fields, where, null, orderBy);
            if ((cursor != null) && cursor.moveToFirst())
            {
                do
                {
                    from = cursor.getString(0);
                    date = cursor.getLong(1);
                    body = cursor.getString(2);
                    // Rows arrive in ascending date order, so this usually follows the last row;
                    // the comparison keeps the maximum either way.
                    if (date > lastDate)
                    {
                        lastDate = date;
                    }
                    if (null != m_listener)
                    {
                        m_listener.onSmsReceived(date, from, body);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Throwable ex1)
        {
            ErrorReporter.handleException(ex1, false);
        }
        finally
        {
            try
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
            catch (Throwable ex)
            {
                // eat exception
            }
        }

        //  We missed some messages.
        if ((null != m_listener) && (0 != lastDate))
        {
            // Only sent when at least one row was read. lastDate stays 0 on an empty result or a
            // query that failed before the first row.
            m_listener.onInboxScanned(this, lastDate);
        }
    }

    /** Android context for this receiver. */
    private Context m_context;

    /** Listener notified of SMS messages. */
    SmsListener m_listener;

    /** SMS receiver. */
    private SmsIntentReceiver m_receiver;
}
