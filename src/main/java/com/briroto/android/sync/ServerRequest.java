package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonListener;
import com.briroto.android.json.JsonTreeBuilder;

/**
 * Base of the requests: reads the answer {"result", "meta": {"time", "error", "error_detail"},
 * "response"} into responseTarget and applies it through handleResponse on the scheduler's thread.
 */
abstract class ServerRequest implements PendingRequest
{
    protected UploadResponse responseTarget = new UploadResponse();
    private volatile boolean applied;

    @Override
    public abstract String buildUrl(String base, String token);

    /**
     * @return  the JSON body, or null for a GET
     */
    public String buildLocationsJson()
    {
        return null;
    }

    /**
     * Applies responseTarget.
     *
     * @return  true if the answer took
     */
    public boolean handleResponse()
    {
        return "ok".equals(responseTarget.status);
    }

    @Override
    public void cancel()
    {
    }

    @Override
    public String getBody()
    {
        return buildLocationsJson();
    }

    @Override
    public boolean isComplete()
    {
        return false;
    }

    @Override
    public boolean isSuccess()
    {
        return applied;
    }

    @Override
    public String getResult()
    {
        return responseTarget.status;
    }

    @Override
    public String getCode()
    {
        return responseTarget.error;
    }

    @Override
    public String getMessage()
    {
        return responseTarget.errorDetail;
    }

    @Override
    public long getTime()
    {
        return responseTarget.time;
    }

    /**
     * @return  the path with the access token when there is one, and the server's root and the
     *          API path in front when base is given
     */
    protected static String address(String base, String path, String token)
    {
        StringBuilder url = new StringBuilder(128);
        if (null != base)
        {
            url.append(ServerConfig.getBaseUrl()).append(base);
        }
        url.append(path);
        if (null != token)
        {
            url.append((path.indexOf('?') < 0) ? '?' : '&').append("oauth_token=").append(token);
        }
        return url.toString();
    }

    /**
     * @return  the text as a JSON string literal
     */
    protected static String quote(String text)
    {
        return (null == text) ? "null" : "\"" + StringUtils.escapeJson(text) + "\"";
    }

    @Override
    public JsonListener createResponseHandler(final JsonBuilder builder)
    {
        final UploadResponse target = responseTarget;
        return new JsonTreeBuilder(builder, 1)
        {
            @Override
            public boolean endObject(int depth)
            {
                boolean more = super.endObject(depth);
                if (1 == depth)
                {
                    GJson answer = root();
                    GJson meta = answer.getObject("meta");
                    target.status = StringUtils.safeString(answer.getString("result"));
                    target.response = answer.getObject("response");
                    if (null != meta)
                    {
                        target.time = meta.getLong("time");
                        target.error = StringUtils.safeString(meta.getString("error"));
                        target.errorDetail = StringUtils.safeString(meta.getString("error_detail"));
                    }
                    Platform.createScheduler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            applied = handleResponse();
                        }
                    });
                }
                return more;
            }
        };
    }
}
