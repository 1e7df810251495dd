package com.briroto.android.sync;

/**
 * One way of reaching a contact: type 1 a phone number, 2 an e-mail address, 3 a postal address.
 */
public abstract class ContactAddress
{
    private final int type;
    private final String label;
    private final String address;

    protected ContactAddress(int type, String label, String address)
    {
        this.type = type;
        this.label = label;
        this.address = address;
    }

    public int getType()
    {
        return type;
    }

    /**
     * @return the kind of address ("home", "mobile"...), or null
     */
    public String getLabel()
    {
        return label;
    }

    public String getAddress()
    {
        return address;
    }
}
