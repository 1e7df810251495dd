package com.briroto.android.kit.send;

/**
 * What a share draft is for: a new share, a reply to an incoming one, or a change to one of the
 * user's shares.
 */
public enum SendType
{
    New, Incoming, Modify
}
