package com.briroto.android.hal;

/**
 * Hears of SMS messages: each one, and the date of the newest after an inbox scan.
 */
interface SmsListener
{
    public void onSmsReceived(long date, String from, String body);

    public void onInboxScanned(ISmsReceiver receiver, long lastDate);
}
