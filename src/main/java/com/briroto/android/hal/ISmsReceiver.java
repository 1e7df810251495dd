package com.briroto.android.hal;

/**
 * Hands incoming SMS to a listener: those in the inbox since a time, then each new one.
 */
interface ISmsReceiver
{
    /**
     * @param startTimestamp the time (ms since the epoch) after which inbox messages are reported
     */
    public void start(long startTimestamp, SmsListener smsListener);

    public void stop();
}
