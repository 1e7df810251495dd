package com.briroto.android.hal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * One HTTP request over HttpURLConnection: set it up, send() it (blocking), then read the code and
 * body. close() from another thread aborts a send in progress.
 */
public class HttpConnection
{
    private String url;
    private boolean useCache = true;
    private boolean post;
    private String requestBody;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private volatile HttpURLConnection connection;
    private int responseCode;
    private byte[] body;

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setCache(boolean useCache)
    {
        this.useCache = useCache;
    }

    public void setRequestHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setPost(boolean post)
    {
        this.post = post;
    }

    public void setRequestBody(String body)
    {
        requestBody = body;
    }

    /**
     * Sends the request and reads the whole response. An error status still reads its body.
     */
    public void send() throws IOException
    {
        responseCode = 0;
        body = null;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try
        {
            c.setUseCaches(useCache);
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post)
            {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                if (null != requestBody)
                {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            // Accept-Encoding set by the caller turns off transparent decompression.
            String encoding = c.getContentEncoding();
            if ((null != in) && "gzip".equalsIgnoreCase(encoding))
            {
                in = new GZIPInputStream(in);
            }
            else if ((null != in) && "deflate".equalsIgnoreCase(encoding))
            {
                in = new InflaterInputStream(in);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (null != in)
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            body = bytes.toByteArray();
            responseCode = code;
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * @return the HTTP status, or 0 when no response was read
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    public int getBodyLength()
    {
        return (null == body) ? 0 : body.length;
    }

    public byte[] getBody()
    {
        return body;
    }

    /**
     * @return the body as UTF-8 text, or null when there is none
     */
    public String getResponseBody()
    {
        return (null == body) ? null : new String(body, StandardCharsets.UTF_8);
    }

    public void close()
    {
        HttpURLConnection c = connection;
        if (null != c)
        {
            c.disconnect();
        }
    }
}
