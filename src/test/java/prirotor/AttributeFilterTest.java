/*
 * Tests AttributeFilter over Source, a FilterChain that serves three fixed records under a
 * nine-attribute schema. Each test builds a filter with an attribute name, an operator code and
 * one or more constants, and reads out the ids of the records it passes. The tests cover every
 * operator code 0 to 9 on integers, floats and doubles, strings compared case-blind with
 * wildcards, enum names and booleans, constants and attributes refused with FilterException, and a
 * chain built before its source had a schema.
 */
package prirotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AttributeFilterTest {
    private static final String[] NAMES = {"id", "lanes", "road", "speed", "toll", "name", "width", "length", "code"};
    /**
     * Descriptors follow NAMES order. Only road has value names, so its short column holds an
     * index into Street, Motorway and Ferry.
     */
    private static final Schema SCHEMA = new Schema(NAMES, new AttributeDescriptor[] {
            new AttributeDescriptor(0, null),
            new AttributeDescriptor(2, null),
            new AttributeDescriptor(3, new String[] {"Street", "Motorway", "Ferry"}),
            new AttributeDescriptor(4, null),
            new AttributeDescriptor(6, null),
            new AttributeDescriptor(8, null),
            new AttributeDescriptor(9, null),
            new AttributeDescriptor(10, null),
            new AttributeDescriptor(7, null)});

    /**
     * Each row gives id, lanes, road, speed, toll, name, width, length and code, in that order.
     * Speeds are 30, 110 and 20.
     */
    private static final Object[][] ROWS = {
            {(byte) 1, (short) 1, (short) 0, 30, false, "Abbey Road", 0.1f, 2.5, 0},
            {(byte) 2, (short) 2, (short) 1, 110, true, "M1", 3.5f, 190.0, 0},
            {(byte) 3, (short) 4, (short) 2, 20, true, "abc", 2.0f, 0.75, 0}};

    /** The records of ROWS, with no schema until loaded is set. */
    private static final class Source implements FilterChain {
        boolean loaded = true;
        /**
         * Counts the rows served so far. Once it reaches 3, next returns false, so a Source can be
         * read through only once.
         */
        private int next;

        @Override
        public boolean next(Record record) {
            if (next == ROWS.length) {
                return false;
            }
            // All nine values are copied into the caller's Record, so one Record can be reused for
            // every row.
            System.arraycopy(ROWS[next++], 0, record.values, 0, NAMES.length);
            return true;
        }

        @Override
        public Schema getSchema() {
            // With loaded false the source has no schema, as a source does before its data
            // arrives.
            return loaded ? SCHEMA : null;
        }
    }

    /** The ids of the records that the filter passes on. */
    private static List<Integer> ids(Filter filter) throws FilterException {
        List<Integer> ids = new ArrayList<>();
        // One Record is reused and overwritten by every call to next.
        Record record = new Record(NAMES.length);
        while (filter.next(record)) {
            // The id sits at index 0 as a byte.
            ids.add((int) record.getByte((short) 0));
        }
        return ids;
    }

    private static List<Integer> ids(String attribute, int op, String constant) throws FilterException {
        return ids(new AttributeFilter(new Source(), attribute, op, constant));
    }

    private static List<Integer> idsIn(String attribute, int op, String... constants) throws FilterException {
        return ids(new AttributeFilter(new Source(), attribute, op, constants));
    }

    @Test
    public void comparesNumbersWithEachOperator() throws FilterException {
        assertEquals(Arrays.asList(1), ids("speed", 0, "30"));
        // Traced on speeds 30, 110 and 20 against 30: code 0 passes only 30, code 1 passes the two
        // others, code 2 passes 20, code 3 passes 30 and 20, code 4 passes 110, and code 5 passes
        // 30 and 110.
        assertEquals(Arrays.asList(2, 3), ids("speed", 1, "30"));
        assertEquals(Arrays.asList(3), ids("speed", 2, "30"));
        assertEquals(Arrays.asList(1, 3), ids("speed", 3, "30"));
        assertEquals(Arrays.asList(2), ids("speed", 4, "30"));
        assertEquals(Arrays.asList(1, 2), ids("speed", 5, "30"));
        assertEquals(Arrays.asList(2), ids("id", 6, "2"));
        // Codes 7 and 8 take a list: lanes 1 and 4 are in {1, 4} (ids 1 and 3), and only lanes 2
        // (id 2) is outside it.
        assertEquals(Arrays.asList(1, 3), idsIn("lanes", 7, "1", "4"));
        assertEquals(Arrays.asList(2), idsIn("lanes", 8, "1", "4"));
        // Code 9 passes no record.
        assertEquals(Arrays.asList(), ids("speed", 9, "30"));
    }

    @Test
    public void comparesFloatsAsFloatsAndDoubles() throws FilterException {
        // 0.1f widened to double is 0.10000000149..., so this equality holds only if the constant
        // is compared as a float.
        assertEquals(Arrays.asList(1), ids("width", 0, "0.1"));
        assertEquals(Arrays.asList(1, 3), ids("width", 2, "3"));
        assertEquals(Arrays.asList(2), idsIn("width", 7, "3.5", "9"));
        assertEquals(Arrays.asList(3), ids("length", 2, "1"));
        // 190.0 is excluded, which leaves the lengths 2.5 and 0.75.
        assertEquals(Arrays.asList(1, 3), idsIn("length", 8, "190"));
    }

    @Test
    public void comparesStringsIgnoringCaseWithWildcards() throws FilterException {
        assertEquals(Arrays.asList(2), ids("name", 0, "m1"));
        // "Abbey Road" and "abc" sort before "b" with case ignored. "M1" does not; case-sensitive
        // order would put the uppercase "M" before "b" and let it through.
        assertEquals(Arrays.asList(1, 3), ids("name", 2, "b"));
        // "*" spans "bbey " and "?" takes the "o" of "Road", with case ignored.
        assertEquals(Arrays.asList(1), ids("name", 6, "a*r?ad"));
        // "?b?" matches only three-character names with b in the middle, so "abc" passes and "M1"
        // does not.
        assertEquals(Arrays.asList(3), ids("name", 6, "?b?"));
        assertEquals(Arrays.asList(1, 2), idsIn("name", 7, "ABBEY ROAD", "m1"));
        assertEquals(Arrays.asList(3), idsIn("name", 8, "ABBEY ROAD", "m1"));
    }

    @Test
    public void matchesEnumsAndBooleansByName() throws FilterException {
        // The name matches the enum value case-blind: "motorway" is index 1, which is row 2.
        assertEquals(Arrays.asList(2), ids("road", 0, "motorway"));
        assertEquals(Arrays.asList(1, 3), idsIn("road", 8, "MOTORWAY"));
        assertEquals(Arrays.asList(2, 3), ids("toll", 0, "true"));
        assertEquals(Arrays.asList(1), ids("toll", 0, "False"));
        // "1" is expected to match true, like "true".
        assertEquals(Arrays.asList(2, 3), ids("toll", 0, "1"));
    }

    @Test
    public void refusesConstantsAndAttributesItCannotUse() {
        // Each pair must throw FilterException: a name that is not in road's list, text given to
        // the int and double columns, code with "1", and an attribute that is not in the schema.
        String[][] bad = {{"road", "Bridge"}, {"speed", "fast"}, {"length", "far"}, {"code", "1"}, {"colour", "red"}};
        for (String[] attributeAndConstant : bad) {
            try {
                ids(attributeAndConstant[0], 0, attributeAndConstant[1]);
                // Reached only if no exception was thrown; the message names the attribute that
                // got through.
                fail(attributeAndConstant[0]);
            } catch (FilterException expected) {
            }
        }
    }

    @Test
    public void resolvesOnReloadOnceTheSourceHasData() throws FilterException {
        Source source = new Source();
        // Both filters are built while the source has no schema, which lets the test check that
        // reload resolves them afterwards.
        source.loaded = false;
        AttributeFilter lanes = new AttributeFilter(source, "lanes", 5, "2");
        AttributeFilter filter = new AttributeFilter(lanes, "speed", 4, "100");
        source.loaded = true;

        // Reloading the outer filter must also resolve the inner one. Only id 2 has both lanes of
        // 2 or more (ids 2 and 3) and a speed over 100.
        filter.reload();

        assertEquals(Arrays.asList(2), ids(filter));
    }
}
