/*
 * Builds a SyncContext as a dynamic proxy that answers only five methods: isStarted with the given
 * flag, a holder of the Robolectric application, the given user store, a Scheduler on the main
 * looper, and the wall-clock time. Any other method throws UnsupportedOperationException, so a
 * test fails at once if the code under test needs more. The holder and scheduler are made once per
 * create call and shared by every call on that proxy.
 */
package com.briroto.android.sync;

import android.os.Looper;

import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.ContextHolder;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * A SyncContext for tests: started, on the app's storage and main thread, with the given user store.
 */
final class FakeHub
{
    private FakeHub()
    {
    }

    static SyncContext create(boolean started, UserService users)
    {
        ContextHolder holder = RuntimeEnvironment::getApplication;
        Scheduler scheduler = new Scheduler(Looper.getMainLooper());
        return (SyncContext) Proxy.newProxyInstance(SyncContext.class.getClassLoader(),
            new Class[] { SyncContext.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "isStarted": return started;
                    case "getContextHolder": return holder;
                    case "getUserStore": return users;
                    case "getHandler": return scheduler;
                    case "getTime": return System.currentTimeMillis();
                    // hashCode, equals and toString on a proxy also reach this handler, so they
                    // throw too.
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }
}
