/*
 * Holds an editable share draft, made of its invite list, destination, message and duration, and
 * turns it into a ticket. The draft starts either empty or filled from an existing ticket by the
 * constructor. createTicket then builds a new ticket from it, while updateEditableTicket and
 * updateTicket write its differences into an existing one. A duration of -1 means none was set and
 * is left out of updates, and entries marked existing are neither written again nor removable from
 * the draft.
 */
package com.briroto.android.kit.send;

import android.graphics.Color;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.R;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.kit.send.controls.Photo;
import com.briroto.android.sync.TicketEntry;

import java.util.Iterator;
import java.util.LinkedList;

public class ShareDraft
{
    public static final String MAP_TYPE = "map";
    public static final String URL_TYPE = "url";
    public static final String RE_TYPE = "re";
    public static final String INT_TYPE = "int";
    public static final String NFC_TYPE = "nfc";

    public static final String CAL_TYPE = "cal";
    public static final String CTE_TYPE = "cte";
    public static final String CTS_TYPE = "cts";
    public static final String CTA_TYPE = "cta";
    public static final String API_TYPE = "api";
    public static final String SHORTCUT_TYPE = "shortcut";
    public static final String FAV_VR_TYPE = "fav_vr";
    public static final String NEW_VR_TYPE = "new_vr";

    /**
     * Upper bound in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    public static final int MAX_DURATION_MS = 4*60*60*1000;     // 4 hours max

    public static final String NEW_SOURCE = "new";
    public static final String FAV_SOURCE = "fav";
    public static final String HISTORY_SOURCE = "hst";

    //
    // Public data members
    //
    public ObservableList invites = new ObservableList( new LinkedList<>() );
    public PlaceEntry destination = null;
    public String message = null;
    /**
     * -1 means no duration; the constructor leaves this value for Modify drafts and whenever no
     * non-negative value can be derived.
     */
    public int duration = -1;
    public SendType type = SendType.New;
    public Ticket ticket = null;
    public String label = null;

    public ShareDraft()
    {
    }

    public ShareDraft(Ticket ticket, SendType type, String label)
    {
        // Start with given values
        this.type = type;
        this.ticket = ticket;
        this.label = label;

        // Populate basic fields
        if (null != ticket)
        {
            // Anonymity is checked for every type except Incoming, and allowance only for Modify.
            // Invites that are not allowed are therefore dropped only for types other than
            // Incoming and Modify.
            boolean checkAnonymous = (SendType.Incoming != type);
            boolean checkAllow = (SendType.Modify == type);

            for (com.briroto.android.api.Invite invite : (Iterable<com.briroto.android.api.Invite>) StringUtils.toIterable(ticket.getInvites()))
            {
                InviteEntry ie = new InviteEntry(checkAnonymous, invite, checkAllow);
                if (checkAnonymous && !checkAllow && !ie.isAllowed())
                { continue; }

                // Add
                addInvite(ie);
            }

            GPlace place = ticket.getDestination();
            // A destination without a location is not copied, so destination stays null.
            if ((null != place) && place.hasLocation())
            {
                this.destination = new PlaceEntry(place);
            }

            String txt = ticket.getMessage();
            if (!StringUtils.isEmpty(txt))
            {
                this.message = txt;
            }

            // Modify drafts keep duration at -1, so the update methods leave the ticket's duration
            // as it is.
            if (SendType.Modify != type)
            {
                int duration = ticket.getDuration();

                // Defend against negative durations
                if (duration < 0)
                {
                    long expClock = ticket.getExpireTime();
                    long stClock = ticket.getStartTime();
                    // Example: a start of 1,000 and an expire time of 3,601,000 give 3,600,000 ms,
                    // one hour.
                    duration = (int)(expClock - stClock);
                }

                // Defend against too large durations
                if (duration > MAX_DURATION_MS)
                {
                    duration = MAX_DURATION_MS;
                }

                // Save valid duration in milliseconds
                if (duration >= 0)
                {
                    // A value that is still negative after the fallback leaves duration at -1.
                    this.duration = duration;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////

    public void addInvite(InviteEntry invite)
    {
        invites.add(invite);
    }

    public boolean removeInvite(InviteEntry invite)
    {
        // Invites marked existing cannot be removed and give false; others are removed through
        // List.remove, which matches by equals.
        return ((null != invites) && !invite.isExisting()) ? invites.remove(invite) : false;
    }

    public InviteEntry findMatchingInvite(InviteEntry candidate)
    {
        Iterator<InviteEntry> itr = invites.iterator();
        while (itr.hasNext())
        {
            InviteEntry invite = itr.next();
            // Returns the first invite, in list order, that the candidate matches, or null.
            if (candidate.matches(invite))
            {
                return invite;
            }
        }
        return null;
    }

    public InviteEntry findInviteByType(int type)
    {
        Iterator<InviteEntry> itr = invites.iterator();
        while (itr.hasNext())
        {
            InviteEntry invite = itr.next();
            if (invite.getType() == type)
            {
                return invite;
            }
        }
        return null;
    }


    public void applyAvatar(Photo avatar)
    {
        boolean handled = false;
        for (InviteEntry contact : (Iterable<InviteEntry>) StringUtils.toIterable(invites))
        {
            // The first invite that handles the avatar wins; the placeholder image is set only
            // when none does.
            handled = contact.applyAvatar(avatar, false);
            if (handled)
            {
                break;
            }
        }

        // Use default image for avatar if none found for user
        if (!handled)
        {
            avatar.setImage(R.drawable.briroto_avatar_placeholder);
        }
    }

    public TextBuilder buildDescription()
    {
        // Build nice description text
        boolean colorize;
        TextBuilder builder = new TextBuilder();
        // Entries are joined with ", ", and the separator is added only once the builder already
        // holds text. Example: two invites give "A, B".
        for (InviteEntry invite : (Iterable<InviteEntry>) StringUtils.toIterable(invites))
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }

            // Colorize by type
            colorize = (7 == invite.getType());
            if (colorize)
            {
                builder.pushColor(Color.rgb(0x68, 0xA9, 0xEA)); // #68A9EA
            }

            builder.append(invite.getDisplayName(true));

            if (colorize)
            {
                builder.popColor();
            }
        }

        return builder;
    }

    public Ticket getTicket()
    {
        return ticket;
    }

    public Ticket createTicket()
    {
        // Pass this to lower levels
        TicketEntry ticket = (TicketEntry) BrirotoFactory.createTicket(duration, message, (null != destination) ? destination.toPlace() : null);
        // The label becomes the ticket's source only when it is non-empty.
        if (!StringUtils.isEmpty(label))
        {
            ticket.setSource(label);
        }
        if (null != this.ticket)
        {
            // The name of the draft's source ticket is carried over, which requires that ticket to
            // be a TicketEntry.
            ticket.setName(((TicketEntry)this.ticket).getName());
        }

        // Add all invites to ticket
        for (InviteEntry entry : (Iterable<InviteEntry>) StringUtils.toIterable(invites))
        {
            com.briroto.android.api.Invite invite = entry.toInvite();
            // Entries whose toInvite gives null are skipped.
            if (null != invite)
            {
                ticket.addInvite(invite);
            }
        }

        return ticket;
    }

    public boolean updateEditableTicket(TicketEntry ticket)
    {
        boolean success = false;

        // Overwrite information in the given ticket
        if (null != ticket)
        {
            // Returns true for any non-null ticket; the individual updates below report no failure
            // back.
            success = true;

            // Remove all existing invites
            ticket.clearInvites();

            // Add all invite contacts to the ticket
            for (InviteEntry entry : (Iterable<InviteEntry>) StringUtils.toIterable(invites))
            {
                if (entry.isExisting())
                { continue; }

                if (null != entry.toInvite())
                {
                    ticket.addInvite(entry.toInvite());
                }
            }

            // Set/update duration
            if (-1 != duration)
            {
                ticket.setDuration(duration);
            }

            // Message
            boolean doClearMessage = false;
            boolean doClearDestination = false;
            // For the message, unchanged text is left alone, an empty draft message schedules a
            // clear, and any other text is set directly.
            if (!StringUtils.isEqual(message, ticket.getMessage()))
            {
                if (StringUtils.isEmpty(message))
                {
                    doClearMessage = true;  // No message, therefore clear existing
                }
                else
                {
                    ticket.setMessage(message);  // New message, therefore update
                }
            }

            // Destination
            boolean hasRemDest = (null != ticket.getDestination());
            boolean hasLocDest = ((null != destination) && destination.hasLocation());
            // The ticket's destination is cleared when the draft has none with a location. It is
            // replaced when the ticket had none, or when the draft's name, latitude or longitude
            // differs.
            if (hasRemDest && !hasLocDest)
            {
                doClearDestination = true; // Ticket destination but no local destination, therefore clear existing
            }
            else if ((!hasRemDest && hasLocDest) || (hasRemDest && hasLocDest &&
                    (  !StringUtils.isEqual(ticket.getDestination().getName(), destination.getName()) ||
                        (ticket.getDestination().getLatitude() != destination.latitude) ||
                        (ticket.getDestination().getLongitude() != destination.longitude)
                    )))
            {
                // Update destination if local one differs from the ticket's
                ticket.setPlace(destination.toPlace());
            }

            // Finally clear message and/or destination as a separate update (if they are being cleared)
            if (doClearMessage || doClearDestination)
            {
                // Clearing runs after all setters, as one call covering both message and
                // destination.
                ticket.clearFields(doClearMessage, doClearDestination);
            }
        }

        return success;
    }

    public boolean updateTicket(Ticket ticket)
    {
        boolean success = false;

        // Overwrite information in the given ticket
        if (null != ticket)
        {
            // Add all invite contacts to ticket
            boolean add = false;
            // Invites marked existing are skipped; add records whether any new invite was
            // attached, and that alone can trigger modify.
            for (InviteEntry ie : (Iterable<InviteEntry>) StringUtils.toIterable(this.invites))
            {
                if (ie.isExisting())
                { continue; }

                if (null != ie.toInvite())
                {
                    ticket.addInvite(ie.toInvite());
                    add = true;
                }
            }

            // Message
            String message = null;
            boolean doClearMessage = false;
            boolean doClearDestination = false;
            // Unlike updateEditableTicket, changes are gathered into locals and sent in one modify
            // call; a local message or destination left null means no change.
            if (!StringUtils.isEqual(this.message, ticket.getMessage()))
            {
                if (StringUtils.isEmpty(this.message))
                {
                    doClearMessage = true;  // No message, therefore clear existing
                }
                else
                {
                    message = this.message; // New message, therefore update
                }
            }

            // Destination
            GPlace newDestination = null;
            boolean hasRemDest = (null != ticket.getDestination());
            boolean hasLocDest = ((null != destination) && destination.hasLocation());
            if (hasRemDest && !hasLocDest)
            {
                doClearDestination = true; // Ticket destination but no local destination, therefore clear existing
            }
            else if ((!hasRemDest && hasLocDest) || (hasRemDest && hasLocDest &&
                    (  !StringUtils.isEqual(ticket.getDestination().getName(), destination.getName()) ||
                            (ticket.getDestination().getLatitude() != destination.latitude) ||
                            (ticket.getDestination().getLongitude() != destination.longitude)
                    )))
            {
                // Update destination if local one differs from the ticket's
                newDestination = destination.toPlace();
            }

            // Set/update if anything changed
            if (add || (-1 != duration) || (null != newDestination) || (null != message))
            {
                // Runs when an invite was added, a duration is set, or the message or destination
                // changed; duration is passed even when it is -1. Example: a draft differing only
                // by message passes -1, the new text and a null destination.
                ticket.modify(duration, message, newDestination);
            }

            // Finally clear message and/or destination as a separate update (if they are being cleared)
            if (doClearMessage || doClearDestination)
            {
                // Clearing is a second call made after modify; the modify arguments carry no
                // clearing.
                ticket.clearFields(doClearMessage, doClearDestination);
            }

            success = true;
        }

        return success;
    }
}
