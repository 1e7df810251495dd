package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives the SMS_RECEIVED broadcast for an SmsReceiver and hands each message (the parts of a
 * long one joined) to its listener.
 */
class SmsIntentReceiver extends BroadcastReceiver
{
    private final SmsReceiver m_receiver;

    SmsIntentReceiver(SmsReceiver receiver)
    {
        m_receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        SmsListener listener = m_receiver.m_listener;
        if ((null == parts) || (0 == parts.length) || (null == listener))
        {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts)
        {
            body.append(part.getMessageBody());
        }
        listener.onSmsReceived(parts[0].getTimestampMillis(), parts[0].getOriginatingAddress(), body.toString());
    }
}
