package com.briroto.android.sync;

/**
 * Notes an accepted location upload in the hub's diagnostics.
 */
final class UploadResultHandler
{
    private UploadResultHandler()
    {
    }

    static void apply(SyncContext context, UploadResponse response)
    {
        if (null != response.response)
        {
            context.getDiagnostics().logEvent("upload", response.response);
        }
    }
}
