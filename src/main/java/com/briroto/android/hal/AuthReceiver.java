package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver an app declares in its manifest for the action com.briroto.android.hal.auth.REQUEST
 * when its ticket source needs authorization (ManifestChecker checks for it). The library sends no
 * such request itself, so there is nothing to answer here.
 */
public class AuthReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
