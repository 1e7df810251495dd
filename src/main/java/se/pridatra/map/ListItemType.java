package se.pridatra.map;

/** A list entry that sorts itself against another entry in a given sort order. */
public interface ListItemType {
    /** Negative, zero or positive as this entry comes before, with or after o in sortOrder. */
    int compareTo(Object o, int sortOrder);
}
