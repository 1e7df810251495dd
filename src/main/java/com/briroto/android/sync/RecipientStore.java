package com.briroto.android.sync;

/**
 * Most-recently-used list of invites, newest at index 0, stored under "recipients_v2". getRoutes()
 * returns this list.
 */
class RecipientStore implements RouteStore
{
    private com.briroto.android.hal.HalVector recipients;
    private SyncContext owner;
    private StateStore persister;

    public RecipientStore()
    {
        persister = new StateStore();
    }

    /* RouteStore implementation. */
    @Override
    public void start(com.briroto.android.api.TicketSource owner)
    {
        this.owner = (SyncContext)owner;
        // Persistence is tied to the owner, so the persister starts here and not in the
        // constructor.
        persister.start(this.owner, null, "recipients_v2");
    }

    @Override
    public void stop()
    {
        // Always save before shutting down
        if (null != recipients)
        {
           save();
        }
        // Always shutdown persister
        persister.stop();
        owner = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if (!active)
        {
            // Always save if not active
            if (null != recipients)
            {
                save();
            }
        }
    }

    @Override
    public com.briroto.android.core.GArray getRoutes()
    {
        if (null == recipients)
        {
            loadRecipients();
        }
        return recipients;
    }

    @Override
    public com.briroto.android.core.GArray findRoutes(String what)
    {
        if (null == recipients)
        {
            loadRecipients();
        }

        com.briroto.android.hal.HalVector ret;
        // An empty or null filter returns the live list itself, not a copy. Changes made by the
        // caller change the store.
        if (com.briroto.android.hal.StringUtils.isEmpty(what))
        {
            ret = recipients;
        }
        else
        {
            // Matching is a case-insensitive substring test using the default locale. For example,
            // "ann" matches the name "Joanne".
            String lower = what.toLowerCase();
            ret = new com.briroto.android.hal.HalVector();
            int count = recipients.length();
            for (int ii = 0; ii < count; ++ii)
            {
                com.briroto.android.api.Invite invite = (com.briroto.android.api.Invite)recipients.elementAt(ii);
                String test = invite.getName();
                boolean match = false;
                // The address is only tested when the name is empty or does not match, so each
                // invite is added to the result at most once.
                if (!com.briroto.android.hal.StringUtils.isEmpty(test) && (-1 != test.toLowerCase().indexOf(lower)))
                {
                    match = true;
                }
                else
                {
                    test = invite.getAddress();
                    if (!com.briroto.android.hal.StringUtils.isEmpty(test) && (-1 != test.toLowerCase().indexOf(lower)))
                    {
                        match = true;
                    }
                }
                if (match)
                {
                    ret.addElement(invite);
                }
            }
        }

        return ret;
    }

    @Override
    public void addRoute(com.briroto.android.api.Invite invite)
    {
        // Check if we have a valid invite
        if (null != invite)
        {
            // Check if recipients array initialized
            if (null == recipients)
            {
                loadRecipients();
            }

            // See if the recipient is already known
            if (!promoteRecipient(invite))
            {
                // It's new so place it at the top of the list
                recipients.insertElementAt(invite, 0);
            }
        }
    }

    @Override
    public boolean containsRoute(com.briroto.android.api.Invite invite)
    {
        boolean ret = false;

        // Check if we have a valid invite
        if (null != invite)
        {
            // Check if recipients array initialized
            if (null == recipients)
            {
                loadRecipients();
            }

            // Loop through and look for match
            int length = recipients.length();
            for (int ii = 0; ii < length; ++ii)
            {
                // Check for match
                if (((com.briroto.android.api.Invite)recipients.elementAt(ii)).isEqual(invite))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void removeAt(int index)
    {
        // Check if recipients array initialized
        if (null == recipients)
        {
            loadRecipients();
        }
        // Check if index is valid and remove
        if (index < recipients.length())
        {
            // An index at or past the end is ignored.
            recipients.removeElementAt(index);
        }
    }

    /**
     * Expects the list to be loaded already, and addRoute() loads it first. On a match the
     * invite is moved to the top without changing the list length.
     */
    public boolean promoteRecipient(com.briroto.android.api.Invite invite)
    {
        boolean ret = false;

        // Check if we have a valid invite
        if (null != invite)
        {
            // Loop through and look for match
            int length = recipients.length();
            for (int ii = 0; ii < length; ++ii)
            {
                // Check for match
                com.briroto.android.api.Invite temp = (com.briroto.android.api.Invite)recipients.elementAt(ii);
                if (temp.isEqual(invite))
                {
                    // Match found
                    ret = true;

                    // Promote match to top of list
                    if (0 != ii)
                    {
                        recipients.removeElementAt(ii);
                        recipients.insertElementAt(temp, 0);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    private void loadRecipients()
    {
        // Allocate vector
        recipients = new com.briroto.android.hal.HalVector();

        // Check if data was present
        com.briroto.android.core.GJson rec_list = persister.load();
        // The list is allocated before loading, so a missing store still yields an empty non-null
        // list and is not read again.
        if (rec_list != null)
        {
            // Clear recipients and add each stored recipient to it
            recipients.removeAllElements();

            com.briroto.android.core.GJson entries = rec_list.getObject("recs");
            if (null != entries)
            {
                int count = entries.size();
                for (int ii = 0; ii < count; ++ii)
                {
                    com.briroto.android.core.GJson entry = entries.getObjectAt(ii);

                    InviteData recipient = new InviteData();
                    recipient.fromJson(entry);

                    recipients.addElement(recipient);
                }
            }
        }
    }

    private void save()
    {
        // Map value
        com.briroto.android.core.GJson rec_list = new JsonValue(2);

        // Store at most 128 recipients
        int count = recipients.length();
        // Because the newest invites come first, the cap drops the oldest. For example, 200
        // invites are saved as the first 128.
        if (count > 128)
        {
            count = 128;
        }

        // Array value
        com.briroto.android.core.GJson entries = new JsonValue(1);
        for (int ii=0;ii<count;ii++)
        {
            // Every stored element must be an InviteData to be written.
            InviteData rec = (InviteData)recipients.elementAt(ii);

            JsonValue entry = new JsonValue( 2 );
            rec.toJson(entry, 0);
            entries.addObject(entry);
        }
        rec_list.putObject("recs", entries);
        persister.save(rec_list);
    }
}
