package unnamed;

/**
 * Set once to ask running transfers to stop.
 */
public final class AbortFlag {
    private volatile boolean set;

    public boolean isSet() {
        return set;
    }

    public void set() {
        set = true;
    }
}
