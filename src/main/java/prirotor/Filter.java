package prirotor;

/**
 * A link of a filter chain: passes on those records of its delegate that match.
 */
public abstract class Filter implements FilterChain {
    private final FilterChain delegate;

    protected Filter(FilterChain delegate) {
        this.delegate = delegate;
    }

    /** Prepares the chain again, for example once its source has data. */
    public void reload() throws FilterException {
        if (delegate instanceof Filter) {
            ((Filter) delegate).reload();
        }
    }

    /** Advances the delegate to the next matching record; false when none is left. */
    public abstract boolean matches(Record record) throws FilterException;

    @Override
    public final boolean next(Record record) throws FilterException {
        return matches(record);
    }

    @Override
    public final Schema getSchema() {
        return delegate.getSchema();
    }

    /** The chain that supplies the records, or null while it has no data. */
    public final FilterChain getSource() {
        return getSchema() == null ? null : delegate;
    }

    public final FilterChain getDelegate() {
        return delegate;
    }
}
