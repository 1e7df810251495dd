package com.briroto.android.hal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service an app declares in its manifest for the library (ManifestChecker checks for it). It
 * offers no binding; started, it keeps the app's process alive until stopped.
 */
public class BrirotoService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
