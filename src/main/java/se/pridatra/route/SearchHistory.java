package se.pridatra.route;

import java.util.Vector;

/** The latest searches, newest first: search texts and chosen destinations. */
public final class SearchHistory {
    public static final SearchHistory instance = new SearchHistory();

    private final Vector entries = new Vector();

    public Vector getEntries() {
        return entries;
    }

    /** Forgets the newest entry, as when a search found nothing. */
    public void removeLatest() {
        if (!entries.isEmpty()) {
            entries.removeElementAt(0);
        }
    }
}
