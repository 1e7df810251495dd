/*
 * Combines the recipient addresses of one or more sessions into a single list, while id, name,
 * url, token and the other identity details come from the first session given. mergeSource() fills
 * the inherited recipients list, skipping addresses already present, and records each source. The
 * inherited context is taken from the first source that has one. addAddress() and end() do
 * nothing, so the list changes only through mergeSource().
 */
package com.briroto.android.sync;

class MergedRecipients extends BaseSession
{
    private com.briroto.android.hal.HalVector sources = new com.briroto.android.hal.HalVector();
    private Session primary;

    public MergedRecipients(Session input)
    {
        primary = input;
        mergeSource(input);
    }

    public MergedRecipients(Session first, Session second)
    {
        primary = first;
        mergeSource(first);
        mergeSource(second);
    }

    public void mergeSource(Session input)
    {
        // A context set by an earlier source is never overwritten by a later one.
        if ((null == context) && (null != input.getContext()))
        {
            context = input.getContext();
        }

        recipients.ensureCapacity(recipients.length() + input.getAddresses().length());

        // The duplicate check and recipientsChanged() run only when the list already has entries.
        // The first fill copies every address as given, including repeats within that source, and
        // makes no change call.
        if (recipients.length() > 0)
        {
            boolean hasNewRecipients = false;

            // Only add addresses that are not already present
            int count = input.getAddresses().length();
            for (int ii = 0; ii < count; ++ii)
            {
                ContactAddress address = (ContactAddress)input.getAddresses().at(ii);

                boolean shouldAdd = true;

                int jj;
                int len = recipients.length();
                for (jj = 0; jj < len; ++jj)
                {
                    ContactAddress existing = (ContactAddress)recipients.at(jj);
                    // Two addresses match only when both the type and the address string are
                    // equal, so the same address string under two different types is kept twice.
                    if ((address.getType() == existing.getType()) && address.getAddress().equals(existing.getAddress()))
                    {
                        shouldAdd = false;
                        break;
                    }
                }

                if (shouldAdd)
                {
                    recipients.addElement(address);
                    hasNewRecipients = true;
                }
            }

            if (hasNewRecipients)
            {
                recipientsChanged();
            }
        }
        else
        {
            int count = input.getAddresses().length();
            for (int ii = 0; ii < count; ++ii)
            {
                ContactAddress address = (ContactAddress)input.getAddresses().at(ii);
                recipients.addElement(address);
            }
        }

        // Each source is recorded, even one that added no new address.
        sources.addElement(input);
    }

    /* BaseSession overrides. */
    @Override public long getId()              { return primary.getId();       }
    @Override public String getUrl()           { return primary.getUrl();   }
    @Override public String getToken()         { return primary.getToken();   }
    @Override public String getStatus()        { return primary.getStatus();   }
    @Override public String getImageUrl()      { return primary.getImageUrl();   }
    @Override public String getName()          { return primary.getName();     }
    @Override public String getType()          { return primary.getType();  }
    @Override public String getDescription()   { return primary.getDescription();  }
    @Override public String getOwnerId()       { return primary.getOwnerId(); }
    @Override public void addAddress(ContactAddress recipient)  { }
    @Override public void end()                { }
}
