/*
 * Adapts an address-book entry to the Session interface. The name fields are fixed at construction
 * and addresses are appended one by one through addAddress. The getters with no contact data (URL,
 * type, status, owner, details, token, context) return null.
 */
package com.briroto.android.sync;

import com.briroto.android.api.SessionDetails;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;

/**
 * A contact of the device's address book with its phone numbers, e-mail and postal addresses.
 * It is read-only: starting or ending it changes nothing.
 */
public class Contact implements Session
{
    /**
     * Stored as a long but filled from an int constructor argument, so ids stay within int range.
     */
    private final long id;
    private final String name;
    private final String alternativeName;
    private final String sortKey;
    private final String imageUrl;
    /**
     * Grows only through addAddress, and getAddresses returns this same vector, so earlier callers
     * see later additions.
     */
    private final HalVector addresses = new HalVector();

    /**
     * @param alternativeName the name as the address book also shows it ("Last, First")
     */
    public Contact(int id, String name, String alternativeName, String sortKey, String imageUrl)
    {
        this.id = id;
        this.name = name;
        this.alternativeName = alternativeName;
        this.sortKey = sortKey;
        this.imageUrl = imageUrl;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getSortKey()
    {
        return sortKey;
    }

    @Override
    public String getDescription()
    {
        // A caller asking for a description gets the alternative name, because a contact has no
        // separate description text.
        return alternativeName;
    }

    @Override
    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public String getUrl()
    {
        // Callers must expect null from this getter and from the ones below that carry no contact
        // data.
        return null;
    }

    @Override
    public String getType()
    {
        return null;
    }

    @Override
    public String getStatus()
    {
        return null;
    }

    @Override
    public String getOwnerId()
    {
        return null;
    }

    @Override
    public GArray getAddresses()
    {
        return addresses;
    }

    @Override
    public SessionDetails getDetails()
    {
        return null;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void addAddress(ContactAddress address)
    {
        addresses.addElement(address);
    }

    @Override
    public void end()
    {
    }

    @Override
    public String getToken()
    {
        return null;
    }

    @Override
    public SyncContext getContext()
    {
        return null;
    }
}
