package com.briroto.android.sync;

/**
 * A source of log-in credentials that reports them to its listener (PostListener.login).
 */
public interface AppendTask
{
    public void setListener(PostListener listener);

    /**
     * @return  false when this source has no credentials; the caller then signs up anonymously
     */
    public boolean send(String apiKey);

    public void cancel();
}
