package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * A request's answer as read: result, server time, error and the response object.
 */
class UploadResponse
{
    public String status = "";
    public long time;
    public String error = "";
    public String errorDetail = "";
    public GJson response;
}
