/*
 * Holds one invite's fields and converts them to and from a JSON object with short keys (t, a, n,
 * c, m, s). Only type, address and name can be given to a constructor; code, message and state
 * come from fromJson or setState. InviteRequest gets the server's code in by writing the invite to
 * JSON, changing c and reading it back, and write lets any Invite be stored in the same layout.
 */
package com.briroto.android.sync;

import com.briroto.android.api.Invite;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.StringUtils;

/**
 * An invite: address type (1 user id, 2 e-mail, 3 phone), address, name, server code, state and
 * message, kept as JSON.
 */
class InviteData implements InviteBuilder
{
    private static final String[] TYPE_NAMES = { "user", "email", "phone" };

    private int type;
    private String address;
    private String name;
    private String code;
    private String message;
    private int state;
    private Session session;

    public InviteData()
    {
    }

    public InviteData(int type, String address, String name)
    {
        this.type = type;
        this.address = address;
        this.name = name;
    }

    /**
     * @return the server's name of an address type, or null for an unknown type
     */
    public static String typeName(int type)
    {
        // Type 2 gives "email"; 0, a negative type or 4 give null.
        return ((type >= 1) && (type <= TYPE_NAMES.length)) ? TYPE_NAMES[type - 1] : null;
    }

    @Override public int getType()                    { return type; }
    @Override public String getAddress()              { return address; }
    @Override public String getName()                 { return name; }
    @Override public String getInviteCode()           { return code; }
    @Override public String getMessage()              { return message; }
    @Override public Session getSession()             { return session; }
    @Override public void setSession(Session session) { this.session = session; }
    @Override public void setState(int state)         { this.state = state; }

    /**
     * Two invites are equal when they have the same type and address.
     */
    @Override
    public boolean isEqual(Invite other)
    {
        // Name, code, message and state are ignored, so an invite renamed or reissued with a new
        // code still matches.
        return (null != other) && (type == other.getType()) && StringUtils.isEqual(address, other.getAddress());
    }

    @Override
    public void fromJson(GJson json)
    {
        // Numeric fields are read as longs and narrowed to int.
        type = (int) json.getLong("t");
        address = json.getString("a");
        name = json.getString("n");
        code = json.getString("c");
        message = json.getString("m");
        state = (int) json.getLong("s");
    }

    @Override
    public void toJson(GJson json, int flags)
    {
        json.put("t", (long) type);
        putString(json, "a", address);
        putString(json, "n", name);
        putString(json, "c", code);
        putString(json, "m", message);
        json.put("s", (long) state);
    }

    /**
     * Writes any invite as an InviteData would.
     */
    static void write(Invite invite, GJson json)
    {
        if (invite instanceof Persistable)
        {
            ((Persistable) invite).toJson(json, 0);
        }
        else
        {
            // The copy keeps type, address, name and code; message and state stay unset, so m is
            // left out and s is written as 0.
            InviteData copy = new InviteData(invite.getType(), invite.getAddress(), invite.getName());
            copy.code = invite.getInviteCode();
            copy.toJson(json, 0);
        }
    }

    static void putString(GJson json, String key, String value)
    {
        // Null values are left out of the object rather than written.
        if (null != value)
        {
            json.put(key, value);
        }
    }
}
