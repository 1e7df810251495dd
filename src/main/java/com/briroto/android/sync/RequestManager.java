package com.briroto.android.sync;

/**
 * Takes requests (places, users) for the engine to post.
 */
interface RequestManager
{
    public void submit(SyncRequest request, String url);
}
