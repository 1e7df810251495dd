package com.briroto.android.hal;

/**
 * Thrown when the app is not set up as the library needs, such as a manifest entry missing.
 */
public class AssertFailure extends RuntimeException
{
    public AssertFailure(String message)
    {
        super(message);
    }
}
