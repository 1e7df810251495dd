package prirotor;

/**
 * A stream of records: a data source, or a filter over another chain.
 */
public interface FilterChain {
    /** Loads the next record into record; false when none is left. */
    boolean next(Record record) throws FilterException;

    /** The schema of the records, or null while the chain has no data. */
    Schema getSchema();
}
