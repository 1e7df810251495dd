package com.briroto.android.kit.send;

/**
 * Something the share composer sends, reported back to a SendResultListener.
 */
public interface SendItem
{
}
