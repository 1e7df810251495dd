package com.briroto.android.kit.send;

import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.sync.ContactAddress;
import com.briroto.android.sync.ResultSet;
import com.briroto.android.sync.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton that groups the sessions from one query by session name, for lookup by name and
 * address.
 */
public class InviteRegistry implements TicketListener
{
    private static InviteRegistry instance;
    private static ResultSet pendingRequest;
    private static Map ticketsByName = null;

    private InviteRegistry()
    {
        setup();
    }

    /**
     * Synchronized so that only one instance is created and only one query is started.
     */
    public static synchronized InviteRegistry getInstance()
    {
        if (null == instance)
        {
            instance = new InviteRegistry();
        }
        return instance;
    }

    public static synchronized void init()
    {
        if (null == instance)
        {
            instance = new InviteRegistry();
        }
    }

    private void setup()
    {
        ticketsByName = new HashMap();

        // Start the query and listen for its results
        pendingRequest = AppContext.getInstance(null).getQueryManager().findItem(null, 3);
        pendingRequest.addListener(this);
    }

    @Override
    public void onEvent(TicketSource source, int code, int reason, Object extra)
    {
        switch (code)
        {
            case 65539:
                // The items are read once, and the pending request is then dropped.
                if (0 != (reason & 1))
                {
                    GArray sessions = pendingRequest.getItems();
                    pendingRequest = null;
                    Iterator itr = ((Iterable) sessions).iterator();
                    while (itr.hasNext())
                    {
                        // Get tickets for given name
                        Session session = (Session)itr.next();
                        LinkedList tickets = (LinkedList)ticketsByName.get(session.getName());
                        if (null != tickets)
                        {
                            // Duplicates are detected with Session.equals.
                            if (!containsTicket(tickets, session))
                            {
                                tickets.add(session);
                                ticketsByName.put(session.getName(), tickets);
                            }
                        }
                        else
                        {
                            // No tickets for name, register this one
                            tickets = new LinkedList();
                            tickets.add(session);
                            ticketsByName.put(session.getName(), tickets);
                        }
                    }
                }
                break;
        }
    }

    private boolean containsTicket(LinkedList tickets, Session session)
    {
        Iterator itr = tickets.iterator();
        while (itr.hasNext())
        {
            Session ts = (Session)itr.next();
            if (ts.equals(session))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Names and addresses must match exactly, case included. Returns the first matching session,
     * or null.
     */
    public Session findByNameAndAddress(String name, String address)
    {
        Session result = null;

        // Check for matching tickets
        LinkedList tickets = (LinkedList)ticketsByName.get(name);
        if (null != tickets)
        {
            Iterator itr = tickets.iterator();
            while (itr.hasNext())
            {
                Session session = (Session)itr.next();
                Iterator citr = session.getAddresses().iterator();
                while (citr.hasNext())
                {
                    ContactAddress series = (ContactAddress)citr.next();
                    if (series.getAddress().equals(address))
                    {
                        result = session;
                        break;
                    }
                }
                if (null != result)
                {
                    break;
                }
            }
        }

        return result;
    }

}
