package com.briroto.android.sync;

/**
 * Reads a ticket code (the ticket id in base 36, as TicketEntry.getTicketCode writes it).
 */
final class IdParser
{
    private IdParser()
    {
    }

    /**
     * @return the id, or 0 when the code is empty or not a code
     */
    public static long parse(String code)
    {
        try
        {
            return (null == code) ? 0L : Long.parseLong(code.trim(), 36);
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }
}
