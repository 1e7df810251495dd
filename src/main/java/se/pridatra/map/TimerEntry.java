package se.pridatra.map;

import se.pridatra.sound.net.ShopEventListener;

/**
 *	Linked list entry of the TimerThread queue, holding the due time, the event code
 *	and its callback listener.
 */
public final class TimerEntry
{
	/**
	 * Absolute due time in currentTimeMillis. The queue is kept ascending by it.
	 */
	long time = 0;
	TimerEntry next = null;
	short code = 0;
	ShopEventListener callback = null;
	
	TimerEntry(long at, short code, ShopEventListener callback)
	{
		time = at;
		this.code = code;
		this.callback = callback;
	}
}
