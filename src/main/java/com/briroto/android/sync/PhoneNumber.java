/*
 * A contact address created with kind 1 and the given label and value.
 */
package com.briroto.android.sync;

/**
 * A phone number.
 */
public class PhoneNumber extends ContactAddress
{
    public PhoneNumber(String label, String value)
    {
        super(1, label, value);
    }
}
