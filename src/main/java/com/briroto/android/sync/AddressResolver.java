/*
 * Gives sessions to the invite entries that lack one. Type 1 entries get a user from the user
 * store. Type 2 and 3 entries are matched by address against the recipient list passed to load.
 * processAndPause builds the lists, and notifyRecipients reads them to attach sessions and then
 * calls the callback. If the lists were never built, they are null and notifyRecipients only calls
 * the callback.
 */
package com.briroto.android.sync;

import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

/**
 * Attaches sessions to invite entries, through the user store or by matching contact addresses.
 */
class AddressResolver extends BackgroundJob implements Loadable
{
    /**
     * Stores the references only. No matching happens until processAndPause runs. The elements of
     * tickets are cast to InviteEntry later.
     */
    public AddressResolver( SyncContext context, GArray tickets, ResolveCallback callback )
    {
        //  store off context, entries and callback
        this.context = context;
        this.tickets = tickets;
        this.callback = callback;
    }

    /**
     * Works in two passes. First it sorts session-less entries: type 1 into singleInvites, types 2
     * and 3 into unmatchedInvites, and any other type is ignored. Then it walks each recipient's
     * contact addresses, looking for an unmatched invite with the same address.
     */
    private void buildAddressLists()
    {
        int count = tickets.length();

        //  init all the arrays
        singleInvites = new HalVector( count );
        // Each list is sized for the worst case, where every entry lands in that one list.
        unmatchedInvites = new HalVector( count );

        //  sort out all the records for easy access
        int ticketType;
        InviteEntry entry;
        for(int j=0;j<count;++j)
        {
            entry = (InviteEntry)tickets.at( j );
            ticketType = entry.getType();

            //  only handle entries without a session
            if (null == entry.getSession())
            {
                if ((3 == ticketType) || (2 == ticketType))
                {
                    unmatchedInvites.addElement( entry );
                }
                else if (1 == ticketType)
                {
                    singleInvites.addElement( entry );
                }
            }
        }

        //  resolve invites to actual target sessions
        int size = unmatchedInvites.size();
        // The matched lists are created only when something is left to match. Otherwise
        // matchedInvites stays null, and notifyRecipients checks for that.
        if (0 != size)
        {
            //  create lists to pull the matches into
            matchedInvites = new HalVector( size );
            // These two lists run in parallel: index i of matchedInvites pairs with index i of
            // matchedRecipients.
            matchedRecipients = new HalVector( size );

            Invite invite;
            Session matchedRecipient;
            GArray contactAddresses;
            ContactAddress contactAddress;
            int type;
            int contactCount;
            int matchCount = recipientList.size();
            for(int k=0;k<matchCount;++k)
            {
                // The abort flag is checked once per recipient, so an abort stops the scan between
                // recipients.
                if (aborted)
                    break;

                invite = null;
                matchedRecipient = (Session)recipientList.elementAt( k );
                contactAddresses = matchedRecipient.getAddresses();

                contactCount = contactAddresses.length();
                for(int ct = 0; ct<contactCount; ++ct)
                {
                    contactAddress = (ContactAddress)contactAddresses.at( ct );
                    type = contactAddress.getType();
                    if (1 == type)
                    {
                        // Address type 1 is searched only among type 3 invites, and address type 2
                        // only among type 2 invites. Any other address type is skipped.
                        invite = findMatchingInvite( contactAddress, size, 3 );
                    }
                    else if (2 == type)
                    {
                        invite = findMatchingInvite( contactAddress, size, 2 );
                    }
                    else
                    {
                        continue;
                    }

                    if (null != invite)
                    {
                        // The invite is removed before the next search so that a second recipient
                        // cannot claim it.
                        unmatchedInvites.removeElement( invite );
                        matchedInvites.addElement( invite );
                        matchedRecipients.addElement( matchedRecipient );
                        // Each recipient matches at most one invite, the first one found across
                        // its addresses.
                        break;
                    }
                }

                // size must be refreshed here. It is passed to findMatchingInvite as its scan
                // length, and a stale value would index past the shrunken vector.
                size = unmatchedInvites.size();
                if (0 == size)
                {
                    //  all resolved; escape entirely
                    break;
                }
            }
        }
    }

    /**
     * Scans the first count entries of unmatchedInvites in order. It returns the first one whose
     * type equals inviteType and whose address is equal by StringUtils.isEqual, or null if none
     * is.
     */
    private Invite findMatchingInvite( ContactAddress contactAddress, int count, int inviteType )
    {
        String targetAddress = contactAddress.getAddress();

        Invite invite;
        int itype;
        for(int i=0;i<count;++i)
        {
            invite = (Invite)unmatchedInvites.at( i );
            itype = invite.getType();
            if (itype == inviteType)
            {
                if (StringUtils.isEqual( targetAddress, invite.getAddress() ))
                {
                    return invite;
                }
            }
        }

        return null;
    }

    @Override
    public void load( HalVector list )
    {
        //  stash list for comparison against invite address
        recipientList = list;
    }

    @Override
    public void processAndPause()
    {
        //  compile recipients into separate lists
        buildAddressLists();

        // Sleeps POLL_INTERVAL_MS (10 ms) after each build.
        Platform.sleep( POLL_INTERVAL_MS );
    }

    @Override
    public void notifyRecipients()
    {
        //  make sure context is still active before proceeding
        if ((false == context.isStarted()) || aborted)
        {
            // Returns without attaching any session and without calling the callback.
            return;
        }

        int count;
        InviteEntry invite;

        //  resolve addresses as necessary
        if (null != singleInvites)
        {
            UserService users = context.getUserStore();

            UserEntry user;
            count = singleInvites.length();
            for(int i=0;i<count;++i)
            {
                invite = (InviteEntry)singleInvites.at( i );
                // Looks up or creates a user keyed by the invite's address and wraps it in a new
                // UserSession.
                user = users.getOrCreateUser( invite.getAddress(), true );
                invite.setSession( new UserSession( user ) );
            }
        }

        //  attach the matched sessions to their invites
        if (null != matchedInvites)
        {
            count = matchedInvites.length();
            for(int i=0;i<count;++i)
            {
                invite = (InviteEntry)matchedInvites.at( i );
                // Same index in the parallel list, so each invite gets the recipient it matched.
                invite.setSession( (Session)matchedRecipients.at( i ) );
            }
        }

        //  let the callback know that resolving has finished
        if (null != callback)
        {
            // Runs whether or not any session was attached.
            callback.onResolved( context );
        }
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    private SyncContext context;
    private GArray tickets;
    private HalVector singleInvites;
    private HalVector unmatchedInvites;
    private HalVector matchedInvites;
    private HalVector matchedRecipients;
    private ResolveCallback callback;
    private HalVector recipientList;

    public static final long POLL_INTERVAL_MS = 10L;
}
