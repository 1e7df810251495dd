package com.briroto.android.sync;

/**
 * A request about a ticket that the engine posts: the path comes from writeTo, the body from
 * toJson; the ticket hears sentFlag, then successFlag or failureFlag (events of requestType).
 */
abstract class BaseRequest extends ServerRequest
{
    protected TicketEntry entry;
    protected int requestType;
    protected int sentFlag;
    protected int successFlag;
    protected int failureFlag;
    protected InviteData invite;
    protected SyncContext owner;
    protected String message;

    /**
     * Starts with no answer.
     */
    protected void init()
    {
        responseTarget = new UploadResponse();
    }

    public abstract void writeTo(StringBuilder buf);

    public abstract String toJson();

    @Override
    public String buildUrl(String base, String token)
    {
        StringBuilder path = new StringBuilder();
        writeTo(path);
        return address(base, path.toString(), token);
    }

    @Override
    public String buildLocationsJson()
    {
        return toJson();
    }

    /**
     * Queues the request in the engine.
     */
    public boolean send()
    {
        owner.getSessionInfo().addRequest(this, true);
        entry.onEvent(owner, requestType, sentFlag, entry);
        return true;
    }

    @Override
    public boolean handleResponse()
    {
        boolean ok = super.handleResponse();
        entry.onEvent(owner, requestType, ok ? successFlag : failureFlag, entry);
        return ok;
    }
}
