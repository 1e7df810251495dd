package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Encoded image bytes that can be decoded into a picture.
 */
public interface ImageEncoding extends GCommon
{
    void setEncoded(byte[] bytes, int offset, boolean copy);

    void clearEncoded();

    byte[] getEncoded();

    int getLength();

    /**
     * @return whether the bytes decode into an image
     */
    boolean decodeEncoded(boolean clearAfter);
}
