package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.sync.AppendTask;
import com.briroto.android.sync.SyncConfig;

/**
 * STAND-IN for the device's account sign-in service, which is not rebuilt: the account it hands
 * out has no credentials, so the SDK signs up anonymously instead.
 */
public final class AppenderFactory
{
    private AppenderFactory()
    {
    }

    public static AppendTask create(Context context, SyncConfig config, String account)
    {
        return new AppendTask()
        {
            @Override
            public void setListener(com.briroto.android.sync.PostListener listener)
            {
            }

            @Override
            public boolean send(String apiKey)
            {
                return false;
            }

            @Override
            public void cancel()
            {
            }
        };
    }
}
