/*
 * Passes kind 3, with the label and value, to ContactAddress.
 */
package com.briroto.android.sync;

/**
 * A postal address.
 */
public class PostalAddress extends ContactAddress
{
    public PostalAddress(String label, String value)
    {
        super(3, label, value);
    }
}
