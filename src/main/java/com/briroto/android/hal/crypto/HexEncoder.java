package com.briroto.android.hal.crypto;

/**
 * Lower-case hex text of bytes.
 */
public final class HexEncoder
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexEncoder()
    {
    }

    /**
     * @param length the number of hex digits wanted, 0 for all of them (two a byte)
     */
    public static String toHex(byte[] data, int length)
    {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            hex.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return ((length > 0) && (length < hex.length())) ? hex.substring(0, length) : hex.toString();
    }
}
