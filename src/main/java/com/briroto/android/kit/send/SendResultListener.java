/*
 * Callback receiving a sent item's status code and its array of errors.
 */
package com.briroto.android.kit.send;

import com.briroto.android.core.GArray;

/**
 * Send sequence result listener
 */
public interface SendResultListener
{
    public void onSendResult(SendItem item, int status, GArray errors);
}
