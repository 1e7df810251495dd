package se.pridatra.map;

import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.logging.Logger;

/**
 *	Thread dispatcher for timers.
 *	Events are sent in order to objects implementing the ShopEventListener interface.
 */
public final class TimerThread extends Thread
{
	private TimerEntry head = null;
	private boolean stopped = false;
	
	
	public TimerThread()
	{
		super();
		// Starts in the constructor. Each owner gets its own dispatcher thread.
		start();
	}
	
	
	/**
	 *	Schedules a timeout event for the event listener. Events are sent in time order;
	 *	an event due at the same time as queued ones is sent after them.
	 */
	public final void schedule(long delay, short code, ShopEventListener userData )
	{
		TimerEntry item = new TimerEntry(System.currentTimeMillis() + delay, code, userData);
		synchronized (this)
		{
			// Only a strictly earlier entry goes in front, and it wakes run() to shorten the wait.
			// Equal times queue behind, so they fire in schedule order.
			if (head == null || head.time > item.time)
			{
				item.next = head;
				head = item;
				notify();
			}
			else
			{
				// Insert after all entries due no later than the new one
				TimerEntry it = head;
				
				// Once stopped, the new entry is not inserted.
				while (!stopped)
				{
					if (it.next == null)
					{
						// insert at end
						it.next = item;
						break;
					}
					
					if (it.next.time > item.time)
					{
						// insert
						item.next = it.next;
						it.next = item;
						break;
					}
					it = it.next;
				}
			}
		}
	}
	

	/**
	 *	Synchronously removes the first queued entry with the given code for the supplied event listener,
	 *	without sending its event. Returns the removed entry, or null if none was found.
	 */
	public final TimerEntry cancel(ShopEventListener rq, short code)
	{
		TimerEntry entry = null;
		synchronized (this)
		{
			if (head != null)
			{
				if (head.code == code && head.callback == rq)
				{
					// remove from front
					entry = head;
					head = head.next;
				}
				else
				{
					TimerEntry it = head;
					while (it.next != null)
					{
						if (it.next.code == code && it.next.callback == rq)
						{
							entry = it.next;
							it.next = it.next.next;
							break;
						}
						it = it.next;
					}
				}
			}
		}
		return entry;
	}
	
	
	/**
	 *	Main event dispatcher / timer thread. Checks the first item. If nothing is due for dispatch it waits until
	 *	the head is due or a new timer is inserted before it.
	 *
	 *	If the event is due it is removed from the queue and dispatched. The thread then waits for the next event.
	 */
	@Override
	public final void run()
	{
		try
		{
			while (!stopped)
			{
				TimerEntry due = null;
				synchronized (this)
				{
					if (head != null)
					{
						long delay = head.time - System.currentTimeMillis();
						if (delay > 0)
						{
							wait(delay);
							// wait can return early through notify. The head is rechecked, and a
							// head that is not yet due waits again on the next pass.
							if (head != null && System.currentTimeMillis() >= head.time)
							{
								due = head;
								head = head.next;
							}
						}
						else
						{
							due = head;
							head = head.next;
						}
					}
					else
					{
						// Sleeps until schedule() notifies.
						wait();
					}
				}
				
				// Due events are fired outside the sync block. The callback is executed on this thread.
				if (due != null)
				{
					try
					{
						// The lock is not held during the callback, so the listener can schedule
						// again. A throwing listener is logged and does not stop the thread.
						due.callback.onEvent(due.code, null);
					}
					catch (Throwable t)
					{
						Logger.DebugLog.log("timer", t);
					}
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
}
