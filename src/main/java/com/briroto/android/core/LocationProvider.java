package com.briroto.android.core;

/**
 * A source of fixes, handed to its listener between start() and stop().
 */
public interface LocationProvider extends GCommon
{
    public void start();

    public void stop();

    public boolean isStarted();

    public void setListener(LocationListener listener);

    public void setInterceptor(LocationInterceptor interceptor);
}
