/*
 * One dynamic proxy implements SyncContext and four other interfaces and records every call, as
 * the method name followed by its arguments. Getters return a shared TaskQueue, Diagnostics, a
 * context holder and fixed strings. Identity answers hashCode and equals, and every other method
 * returns false, 0 or null. The queue starts one worker thread in the constructor, so each test
 * must shut it down. invoke and calls are synchronized because that thread can call in while the
 * test reads.
 */
package com.briroto.android.sync;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.briroto.android.hal.ContextHolder;
import com.briroto.android.hal.Platform;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the hub and the sync engine as one recording proxy. Calls are kept by name with
 * their arguments; getters answer the shared services, everything else false, 0 or null.
 */
class RecordingHub implements InvocationHandler
{
    final List<Object[]> calls = new ArrayList<Object[]>();
    final TaskQueue queue = new TaskQueue(Platform.createScheduler());
    final Diagnostics diagnostics = new Diagnostics();
    final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { SyncContext.class, SessionInfo.class, BatchState.class, ListStateListener.class, PostListener.class }, this);

    RecordingHub()
    {
        queue.startThreads(1);
    }

    SyncContext hub()
    {
        return (SyncContext) proxy;
    }

    /** The arguments of the calls made to the named method, in order. */
    synchronized List<Object[]> calls(String name)
    {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] call : calls)
        {
            if (call[0].equals(name))
            {
                found.add(call);
            }
        }
        return found;
    }

    @Override
    public synchronized Object invoke(Object self, Method method, Object[] args)
    {
        String name = method.getName();
        // Slot 0 holds the method name and the arguments follow; args is null for a method with no
        // parameters, which leaves a one-slot record.
        Object[] call = new Object[1 + ((null == args) ? 0 : args.length)];
        call[0] = name;
        if (null != args)
        {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        calls.add(call);
        switch (name)
        {
        // Both return the proxy itself, so calls through the session info and the event sink are
        // recorded here as well.
        case "getSessionInfo": case "getEventSink": return proxy;
        case "getJobQueue": return queue;
        case "getTimeSync": return new SyncDelayTimer();
        case "getDiagnostics": return diagnostics;
        // A new holder of the Robolectric application is made on every call.
        case "getContextHolder": return (ContextHolder) () -> RuntimeEnvironment.getApplication();
        case "getHost": return "v1/";
        case "getAccessToken": case "getApiKey": return "key";
        case "isStarted": case "hasSyncManager": return true;
        // Identity-based hashCode and equals let the proxy serve as a map key or be compared.
        case "hashCode": return System.identityHashCode(self);
        case "equals": return self == args[0];
        default: break;
        }
        Class<?> type = method.getReturnType();
        // Any other primitive return type, double for example, gets null, and the proxy turns that
        // into a NullPointerException.
        return (type == boolean.class) ? Boolean.FALSE : (type == int.class) ? (Object) 0 : (type == long.class) ? (Object) 0L : null;
    }
}
