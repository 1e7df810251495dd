/*
 * Refreshes an existing ticket from a server reply. applyUpdate merges the parsed user into
 * sourceUser, and the parsed ticket's times, message, place, group, route, locations, data items
 * and invites into targetTicket. It collects a bit for each kind of change and fires a single
 * combined event. On failure or timeout, completeUpdate sets the ticket's state according to
 * whether it had ever been polled. The poll time used for that choice is captured at construction,
 * so updates during the merge do not change it.
 */
package com.briroto.android.sync;

import com.briroto.android.api.DataItem;
import com.briroto.android.api.Invite;
import com.briroto.android.api.TravelMode;
import com.briroto.android.core.GArray;
import com.briroto.android.core.Location;

import java.util.Hashtable;

/**
 * Merges a refreshed user and ticket into the existing ones.
 */
class TicketMerger extends TicketRequest
{
    protected TicketEntry targetTicket;
    protected UserEntry sourceUser;

    public TicketMerger( SyncContext context, UserEntry sourceUser, TicketEntry targetTicket )
    {
        super( context, targetTicket.getTicketCode(), null, 0, null );

        this.sourceUser = sourceUser;
        this.targetTicket = targetTicket;

        // Captured before any reply, so changes to the last poll during the merge do not affect
        // it.
        this.lastRefresh = this.targetTicket.getLastPoll();
    }

    @Override
    public boolean isCancelable()
    {
        // These requests are never cancelable.
        return false;
    }

    @Override
    protected boolean applyUpdate()
    {
        TicketUpdate update = reply.ticketUpdate;

        //  user and ticket parsed from the response
        UserEntry responseUser = update.user;
        TicketEntry responseTicket = update.ticket;

        String id = sourceUser.getId();
        // The parsed user takes the existing id only when the ticket has been polled before.
        if (0L != lastRefresh)
        {
            responseUser.setId( id );
        }

        //  nothing to merge unless the user and the ticket are both still attached
        if ((null == sourceUser.getManager()) || (null == targetTicket.getOwner()))
        {
            // Returns true without merging or firing any event.
            return true;
        }

        //  merge the parsed user into the existing one
        sourceUser.mergeFrom( responseUser, syncContext );

        //  remember whether the ticket was in state 2 before the update
        boolean isResumed = (2 == targetTicket.getState());

        //  copy the refresh time from the response
        targetTicket.setLastPoll( responseTicket.getLastPoll() );

        //  handle time updates
        int timeMask = 0;
        long val = responseTicket.getStartTime();
        // A zero in the response means no value. Bit 0x10 is set only when a non-zero value
        // differs from the current one.
        if ((0L != val) && (targetTicket.getStartTime() != val))
        {
            targetTicket.setStartTime( val );
            timeMask |= 0x10;
        }
        val = responseTicket.getExpireTime();
        if ((0L != val) && (targetTicket.getExpireTime() != val))
        {
            targetTicket.updateTime( val, true );
            timeMask |= 0x10;
        }

        //  stamp the end time when state flag 8 is set
        int state = targetTicket.getState();
        if (0 != (state & 8))
        {
            // While state bit 8 is set, every merge restamps the end time with the context's
            // current time.
            val = syncContext.getTime();
            targetTicket.setEndTime( val );
        }

        //  pull in the message and destination if available
        int priMask = 0;
        // The message is copied when the flag is set or the value is non-null. So a set flag with
        // a null message clears it.
        if (update.messageSet || (null != responseTicket.getMessage()))
        {
            targetTicket.setMessage( responseTicket.getMessage() );
            priMask |= 0x20;
        }
        if (update.destinationSet || (null != responseTicket.getDestination()))
        {
            targetTicket.setPlace( responseTicket.getDestination() );
            priMask |= 0x40;
        }
        if (update.groupSet || (null != responseTicket.getGroup()))
        {
            targetTicket.setGroup( responseTicket.getGroup() );
            priMask |= 0x1000000;
        }

        //  handle route destination changes
        int routeMask = 0;
        if (update.routeCleared)
        {
            targetTicket.setRoute( 0L, 0L );
            targetTicket.setTravelMode( null );
            // A cleared route resets both the route and the travel mode and sets both bits 0x300.
            routeMask = 0x300;
        }
        else
        {
            long routeStart = update.ticket.getRouteStart();
            long routeDuration = update.ticket.getRouteDuration();
            // A route is applied only when both start and duration are non-zero.
            if ((0L != routeStart) && (0L != routeDuration))
            {
                targetTicket.setRoute( routeStart, routeDuration );
                routeMask |= 0x100;
            }

            TravelMode travelMode = update.ticket.getTravelMode();
            if (null != travelMode)
            {
                targetTicket.setTravelMode( travelMode );
                routeMask |= 0x200;
            }
        }

        //  merge the response's locations into the target list
        int locMask = 0;
        LocationSource locations = (LocationSource)responseTicket.getLocations();
        // Locations are merged only when the response carries some. Bit 0x80 is then set even if
        // the target ends up empty.
        if (0 != locations.length())
        {
            //  prune the target list against the current time
            long nowTime = syncContext.getClock().getTime();

            LocationSource locationListener = (LocationSource)targetTicket.getLocations();
            locationListener.trimBefore( nowTime, false );

            //  keep the current last location
            Location lastTarget = null;
            int targetLength = locationListener.length();
            if (0 != targetLength)
            {
                // Saved before appending and then put back at the end point after the response's
                // locations are added.
                lastTarget = (Location)locationListener.getStartPoint().getLast();
            }

            //  handle added locations
            long updateEnd = ((Location)(locations.getStartPoint().getLast())).getTime();
            //  add in whole list
            locationListener.appendFrom( locations, updateEnd );

            if (null != lastTarget)
            {
                locationListener.getEndPoint().addFirst( lastTarget );
            }

            targetLength = locationListener.length();
            if (0 != targetLength)
            {
                //  update the user's last location
                Location targetEnd = (Location)locationListener.getStartPoint().getLast();
                // The user's location becomes the last element of the merged list's start point.
                sourceUser.setLocation( targetEnd );
            }

            locMask = 0x80;
        }

        //  apply added data items
        int invlth = update.addedItems.size();
        if (0 < invlth)
        {
            DataItem item;
            for(int i=0;i<invlth;++i)
            {
                item = (DataItem)update.addedItems.elementAt( i );
                targetTicket.setItem( item.getScope(), item.getName(), item.getValue() );
            }

            ItemChangeEvent evt = new ItemChangeEvent( targetTicket, update.addedItems );
            // Added and removed items fire their own events, with masks 4194304 and 8388608. These
            // are separate from the combined event below.
            targetTicket.onEvent( syncContext, 4, 4194304, evt );
        }

        //  clear removed data items and fire listener events
        val = update.removedItems.size();
        if (0 < val)
        {
            DataItem item;
            for(int i=0;i<val;++i)
            {
                item = (DataItem)update.removedItems.elementAt( i );
                targetTicket.clearItem( item.getScope(), item.getName() );
            }

            ItemChangeEvent evt = new ItemChangeEvent( targetTicket, update.removedItems );
            targetTicket.onEvent( syncContext, 4, 8388608, evt );
        }

        int notifications = 0;

        //  when the whole invite list is replaced, diff the old list against the new one
        if (update.invitesReplaced)
        {
            GArray oldInvites = targetTicket.getInvites();
            int oldCount = oldInvites.length();
            GArray newInvites = update.ticket.getInvites();
            int matchCount = newInvites.length();

            if (0 < oldCount)
            {
                if (0 < matchCount)
                {
                    Hashtable invitesToDrop = new Hashtable();
                    Invite oldInvite;
                    String inviteCode;
                    //  load all invites from old list
                    for(int i=0;i<oldCount;++i)
                    {
                        oldInvite = (Invite)oldInvites.at( i );
                        inviteCode = oldInvite.getInviteCode();
                        invitesToDrop.put( inviteCode, oldInvite );
                    }

                    //  match invites from new list
                    for(int i=0;i<matchCount;++i)
                    {
                        inviteCode = ((Invite)newInvites.at( i )).getInviteCode();
                        if (invitesToDrop.containsKey( inviteCode ))
                        {
                            invitesToDrop.remove( inviteCode );
                        }
                        else
                        {
                            //  invite not in the old list
                            notifications |= 0x2000;
                        }
                    }

                    //  old invites that didn't show up in the new list
                    if (0 < invitesToDrop.size())
                    {
                        notifications |= 0x8000;
                    }
                }
                else
                {
                    //  all old invites are gone
                    notifications |= 0x8000;
                }
            }
            else
            {
                if (0L < matchCount)
                {
                    notifications |= 0x2000;
                }
            }

            // The old list is emptied, so the loop below rebuilds it from the response.
            targetTicket.clearInvites();
        }

        //  migrate invite list
        GArray invites = update.ticket.getInvites();
        int count = invites.length();
        Invite invite;
        if (0 < count)
        {
            for(int i = 0; i < count; ++i)
            {
                invite = (Invite)invites.at( i );
                targetTicket.addInvite( invite );
            }

            // When invites are not replaced, any incoming invite counts as added.
            if (!update.invitesReplaced)
            {
                notifications |= 0x2000;
            }
        }

        //  drop out invites as appropriate
        count = update.removedInvites.length();
        if (0 < count)
        {
            for(int i = 0; i < count; ++i)
            {
                invite = (Invite)update.removedInvites.at( i );
                // Removed invites are matched by code, and codes not found are ignored. Bit 0x8000
                // is set whenever the removal list is non-empty, even if nothing matched.
                Invite existing = targetTicket.findInvite( invite.getInviteCode() );
                if (null != existing)
                {
                    targetTicket.removeInvite( existing );
                }
            }
            notifications |= 0x8000;
        }

        //  fire notification for changes to this ticket
        int eventmask = 0;
        if (isResumed)
        {
            eventmask |= 4;
        }
        if (0 != timeMask)
        {
            eventmask |= timeMask;
        }
        if (0 != priMask)
        {
            eventmask |= priMask;
        }
        if (0 != routeMask)
        {
            eventmask |= routeMask;
        }
        if (0 != locMask)
        {
            eventmask |= locMask;
        }
        if (0 != notifications)
        {
            eventmask |= notifications;
        }

        // The combined event and the notifier raise of 32768 happen only when at least one change
        // bit is set.
        if (0 != eventmask)
        {
            targetTicket.onEvent( syncContext, 4, eventmask, targetTicket );
        }

        //  notify the context as well
        if (0 != eventmask)
        {
            syncContext.getNotifier().raise( 32768 );
        }

        return true;
    }

    @Override
    protected boolean onFailure()
    {
        return completeUpdate();
    }

    @Override
    protected boolean onTimeout()
    {
        return completeUpdate();
    }

    @Override
    protected boolean completeUpdate()
    {
        // A ticket never polled moves to state 4 and fires event 1024. Otherwise it moves to state
        // 64. For user tickets a never-polled failure also removes sourceUser from the user store.
        // The method always returns false.
        if (targetTicket.isUserTicket())
        {
            if (0L == lastRefresh)
            {
                targetTicket.changeState( 4 );
                targetTicket.onEvent( syncContext, 4, 1024, targetTicket );

                //  never refreshed; drop the user from the user store
                UserService users = syncContext.getUserStore();
                users.removeUser( sourceUser );
            }
            else
            {
                targetTicket.changeState( 64 );
            }
        }
        else if (0L == lastRefresh)
        {
            targetTicket.changeState( 4 );
            targetTicket.onEvent( syncContext, 4, 1024, targetTicket );
        }
        else
        {
            targetTicket.changeState( 64 );
        }

        return false;
    }
}
