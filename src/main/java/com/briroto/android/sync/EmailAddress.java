/*
 * ContactAddress subclass that fixes the type to 2, the e-mail kind.
 */
package com.briroto.android.sync;

/**
 * An e-mail address.
 */
public class EmailAddress extends ContactAddress
{
    public EmailAddress(String label, String value)
    {
        super(2, label, value);
    }
}
