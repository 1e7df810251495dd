/*
 * Keeps a process-wide index of sessions grouped by name and answers lookups by name and contact
 * address. The single instance, created lazily by getInstance or init, starts a query in its
 * constructor and registers itself as that query's listener. When the query reports completion,
 * onEvent copies the returned sessions into the shared map, one list per name, with no equal
 * session listed twice. Until that event arrives the map is empty, so lookups return null.
 */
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

public class InviteRegistry implements TicketListener
{
    private static InviteRegistry instance;
    private static ResultSet pendingRequest;
    /**
     * Maps a name to a LinkedList of Session; setup replaces it with an empty map each time an
     * instance is constructed.
     */
    private static Map sessionsByName = null;

    private InviteRegistry()
    {
        setup();
    }

    /**
     * Both getInstance and init create the instance only on first call and hold the class lock
     * while doing so, so at most one instance and one query are created.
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
        sessionsByName = new HashMap();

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
                // Only events whose reason has the lowest bit set are handled; other reasons for
                // this code are ignored.
                if (0 != (reason & 1))
                {
                    GArray sessions = pendingRequest.getItems();
                    pendingRequest = null;
                    Iterator itr = ((Iterable) sessions).iterator();
                    while (itr.hasNext())
                    {
                        // Get sessions for given name
                        Session session = (Session)itr.next();
                        LinkedList sameName = (LinkedList)sessionsByName.get(session.getName());
                        if (null != sameName)
                        {
                            // A session equal to one already listed under this name is not added
                            // again, so repeated results create no duplicates.
                            if (!containsSession(sameName, session))
                            {
                                sameName.add(session);
                                sessionsByName.put(session.getName(), sameName);
                            }
                        }
                        else
                        {
                            // No sessions for name, register this one
                            sameName = new LinkedList();
                            sameName.add(session);
                            sessionsByName.put(session.getName(), sameName);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Linear scan using Session.equals; a list of n sessions costs up to n comparisons.
     */
    private boolean containsSession(LinkedList sessions, Session session)
    {
        Iterator itr = sessions.iterator();
        while (itr.hasNext())
        {
            Session existing = (Session)itr.next();
            if (existing.equals(session))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first session, in insertion order, listed under exactly this name that has any
     * contact address equal to the given one; null when the name is unknown or no address matches.
     */
    public Session findByNameAndAddress(String name, String address)
    {
        Session result = null;

        // Check for matching sessions
        LinkedList sessions = (LinkedList)sessionsByName.get(name);
        if (null != sessions)
        {
            Iterator itr = sessions.iterator();
            while (itr.hasNext())
            {
                Session session = (Session)itr.next();
                Iterator citr = session.getAddresses().iterator();
                while (citr.hasNext())
                {
                    ContactAddress contactAddress = (ContactAddress)citr.next();
                    if (contactAddress.getAddress().equals(address))
                    {
                        result = session;
                        break;
                    }
                }
                // The inner break leaves only the address loop, so this check stops the outer loop
                // at the first match.
                if (null != result)
                {
                    break;
                }
            }
        }

        return result;
    }

}
