/*
 * Runs local place searches one at a time on a single-thread task queue and reports the results to
 * listeners. start() must run before search(), since search() enqueues on the queue that start()
 * creates; stop() shuts that queue down and clears the owner. search() cancels any search still
 * active and queues a new LocalSearchRequest, whose completion comes back through
 * onSearchComplete(). Listener handling and extra storage are passed through to a ListenerSink.
 */
package com.briroto.android.sync;

class SearchController implements ShareFactory
{
    public SearchController()
    {
        searchQueue = null;
        listeners = new ListenerSink("SearchEngine");
    }

    /* ShareFactory implementation */
    @Override
    public void start(SyncContext owner)
    {
        this.owner = owner;
        searchQueue = new TaskQueue(owner.getHandler());
        // A single worker thread runs queued searches in order.
        searchQueue.startThreads(1);

    }

    @Override
    public void stop()
    {
        // Shutdown waits up to the join timeout for the worker before the queue is dropped.
        searchQueue.shutdown(TaskTimeouts.joinTimeout());
        searchQueue = null;
        owner = null;
    }

    @Override
    public com.briroto.android.core.GCommon search(String search, com.briroto.android.core.GLatLng location)
    {
        // Check if a search is active
        if (null != activeSearch)
        {
            // Cancel active search
            cancelSearch(activeSearch);
        }

        // Start new search
        activeSearch = new LocalSearchRequest( (ShareFactory)this, search, null, location );
        searchQueue.enqueue(activeSearch);
        // The returned handle is what cancelSearch() and onSearchComplete() compare against.
        return activeSearch;
    }

    @Override
    public void cancelSearch(com.briroto.android.core.GCommon search)
    {
        // Check for match
        if ((null != activeSearch) && (activeSearch == search))
        {
            // Aborting and clearing the active search means a late completion from it fails the
            // identity check in onSearchComplete() and is dropped.
            activeSearch.abort();
            activeSearch = null;
        }
    }

    @Override
    public void onSearchComplete(com.briroto.android.core.GCommon search, com.briroto.android.core.GArray places)
    {
        // Only the current search's result is sent, as event type 65537. A null place list counts
        // as failure, but an empty list counts as success. If stop() has cleared the owner, the
        // result is discarded.
        if (activeSearch == search)
        {
            // Mark search as complete
            activeSearch = null;

            // If owner available, dispatch result
            if (null != owner)
            {
                // Set success (1) or failure (2)
                int event = (null != places) ? 1 : 2;

                // Dispatch notification
                onEvent(owner, 65537, event, places);
            }
        }
    }

    /* EventSink Implementation */
    @Override
    public boolean addListener(com.briroto.android.api.TicketListener listener)
    {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(com.briroto.android.api.TicketListener listener)
    {
        return listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return listeners.removeAllListeners();
    }

    @Override
    public com.briroto.android.core.GArray getListeners()
    {
        return listeners.getListeners();
    }

    @Override
    public void onEvent(com.briroto.android.api.TicketSource source, int type, int code, Object data)
    {
        // This controller is passed as the sink that raised the event, with the given owner as the
        // source.
        listeners.dispatchEvent( (com.briroto.android.api.EventSink)this, source, type, code, data );
    }

    /* Extra storage */
    @Override
    public boolean hasExtra(long key)
    {
        return listeners.hasExtra(key);
    }

    @Override
    public void putExtra(long key, Object value)
    {
        listeners.putExtra(key, value);
    }

    @Override
    public Object getExtra(long key)
    {
        return listeners.getExtra(key);
    }

    @Override
    public void removeExtra(long key)
    {
        listeners.removeExtra(key);
    }

    @Override
    public java.util.Enumeration extraKeys()
    {
        return listeners.extraKeys();
    }

    @Override
    public void copyExtras(com.briroto.android.api.EventSink target)
    {
        listeners.copyExtras(target);
    }

    /* Data */
    private WorkQueue searchQueue;
    private ListenerSink listeners;
    private SyncContext owner;
    private Task activeSearch;
}
