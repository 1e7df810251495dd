/*
 * Decides whether a chain of records holds one whose named attribute passes a comparison with one
 * constant or, for operators 7 and 8, with a set of constants. The constructors keep the constants
 * upper-cased. prepare runs at construction and on each reload: it resolves the attribute's index
 * and a type code from the schema, and parses the constants into int or double form for that type.
 * matches then pulls records from the delegate, reads the attribute with the getter the type code
 * picks, and stops at the first record that passes, so it depends on that resolved state.
 */
package prirotor;

/**
 * Filter for comparing a single attribute with an integer, double constant, etc
 */
public final class AttributeFilter extends Filter {

    private final String attributeName;
    /**
     * Stays Short.MAX_VALUE until prepare resolves the attribute against a schema.
     */
    private short attributeIndex = Short.MAX_VALUE;
    /**
     * Type code chosen in prepare: 8 for strings, 3 for enums, otherwise the descriptor's numeric
     * type; matches selects the record getter from it.
     */
    private int attributeType;
    /**
     * Operator codes as matches reads them: 0 equal, 1 not equal, 2 less, 3 at most, 4 greater, 5
     * at least, 6 wildcard for strings and equality for numbers, 7 in set, 8 not in set.
     */
    private final int operator;
    /**
     * Upper-cased constant for single-value operators; stays null when the set constructor is
     * used.
     */
    private String singleString;
    private String[] stringValues;
    /**
     * Parsed forms of singleString, filled by prepare; only the one that fits the type code is
     * meaningful.
     */
    private int singleIntValue;
    private double singleDoubleValue;
    /**
     * Parsed forms of stringValues for operators 7 and 8, one entry per constant in the same
     * order.
     */
    private int[] intValues;
    private double[] doubleValues;
    private final boolean initialized;

    /**
     * Create a new filter instance which compares attribute with single value
     * @param delegate FilterChain for loading attributes
     * @param attributeName Name of the compared attribute
     * @param op Operator to compare the attribute and value
     * @param constant Constant value to be compared with the attribute
     * @throws FilterException exception thrown by attribute loading
     */
    public AttributeFilter(FilterChain delegate, String attributeName, int op, String constant)
            throws FilterException {
        super(delegate);
        // Operators 7 and 8 need a set, so pairing them with one constant is rejected before any
        // state is set.
        if (isSingleValueOperator(op)) {
            initialized = true;
            this.attributeName = attributeName;
            // Upper-casing once here means string comparisons in matches only have to upper-case
            // the record side.
            this.singleString = constant.toUpperCase();
            operator = op;
            prepare();
        } else {
            throw new IllegalArgumentException("Provided operator requires multiple values!");
        }
    }

    /**
     * Create a new filter instance which compares attribute with multiple values
     * @param delegate FilterChain for loading attributes
     * @param attributeName Name of the compared attribute
     * @param op Operator to compare the attribute with multiple values
     * @param constantSet Constant values 
     * @throws FilterException exception thrown by attribute loading
     */
    public AttributeFilter(FilterChain delegate, String attributeName, int op, String[] constantSet)
            throws FilterException {
        super(delegate);
        if (isSingleValueOperator(op)) {
            throw new IllegalArgumentException("Provided operator requires single value!");
        } else {
            initialized = true;
            this.attributeName = attributeName;
            operator = op;
            // Copies into a new array, so later changes to the caller's array do not reach the
            // filter.
            stringValues = new String[constantSet.length];
            for (int a = 0; a < constantSet.length; a++) {
                stringValues[a] = constantSet[a].toUpperCase();
            }
            prepare();
        }
    }

    @Override
    public final void reload() throws FilterException {
        // The parent reload runs first so that prepare resolves index, type and constants against
        // the source and schema that call leaves in place.
        super.reload();
        prepare();
    }

    // Resolves the attribute type and converts the constant strings to numeric values
    private void prepare() throws FilterException {
        // Without a source nothing is resolved, and the index, type code and parsed constants keep
        // their earlier values.
        if (getSource() != null) {
            attributeIndex = getSchema().getAttributeIndex(attributeName);
            AttributeDescriptor atdesc = getSchema().getAttributeDescriptor(attributeIndex);
            if (atdesc.isString()) {
                attributeType = 8;
            } else if (atdesc.isEnum()) {
                attributeType = 3;
            } else if (atdesc.isNumeric()) {
                attributeType = atdesc.getType();
            } else {
                throw new FilterException("Unsupported attribute type in AttributeFilter");
            }
            // Conversion works on the constants the constructors store; while the flag still holds
            // its default false there are none to convert.
            if (!initialized) {
                return;
            }
            boolean singleValue = isSingleValueOperator(operator);
            String[] values;
            if (singleValue) {
                values = new String[] {singleString};
            } else {
                values = stringValues;
            }
            int[] tempIntValues = new int[values.length];
            double[] tempDoubleValues = new double[values.length];
            for (int a = 0; a < values.length; a++) {
                atdesc = getSchema().getAttributeDescriptor(attributeIndex);
                // Enum constants become the position of the matching enum value, compared ignoring
                // case; e.g. values LOW, HIGH and constant high give 1, which matches compares
                // with the record's short.
                if (atdesc.isEnum()) {
                    int enumIndex = -1;
                    for (int b = 0; b < atdesc.getEnumCount(); b++) {
                        if (values[a].equalsIgnoreCase(atdesc.getEnumValue((short) b))) {
                            enumIndex = b;
                            break;
                        }
                    }
                    // A constant naming no enum value fails the whole filter rather than being
                    // skipped.
                    if (enumIndex >= 0) {
                        tempIntValues[a] = enumIndex;
                    } else {
                        throw new FilterException("Unknown enumeration string in AttributeFilter "
                                + values[a]);
                    }
                } else if ((attributeType == 4)
                        || (attributeType == 2)
                        || (attributeType == 0)
                        || (attributeType == 6)) {
                    // Types 0, 2, 4 and 6 are read as byte, short, int and boolean in matches(),
                    // so their constants are parsed as int. A boolean also takes "true" or "false".
                    try {
                        // For the boolean type only, true and false map to 1 and 0, the same
                        // numbers matches uses for a record's boolean; any other text, such as 1,
                        // goes to parseInt.
                        if ((attributeType == 6)
                                && values[a].equalsIgnoreCase("true")) {
                            tempIntValues[a] = 1;
                        } else if ((attributeType == 6)
                                && values[a].equalsIgnoreCase("false")) {
                            tempIntValues[a] = 0;
                        } else {
                            // Text such as 1.5 or abc throws NumberFormatException, reported as a
                            // FilterException naming the value.
                            tempIntValues[a] = Integer.parseInt(values[a]);
                        }
                    } catch (NumberFormatException exception) {
                        throw new FilterException(
                                "AttributeFilter with numeric attribute contains non-numeric value: "
                                        + values[a]);
                    }
                } else if ((attributeType == 9)
                        || (attributeType == 10)) {
                    try {
                        // Float and double constants are parsed once as double; the float case
                        // narrows them at comparison time.
                        tempDoubleValues[a] = Double.parseDouble(values[a]);
                    } catch (NumberFormatException exception) {
                        throw new FilterException(
                                "AttributeFilter with numeric attribute contains non-numeric value: "
                                        + values[a]);
                    }
                    // The int slot is unused for these types and is marked -1.
                    tempIntValues[a] = -1;
                } else {
                    tempIntValues[a] = -1;
                }
            }
            // Single-value operators read only index 0; set operators keep the whole arrays for
            // inLongSet, matchesDouble and matchesFloat.
            if (singleValue) {
                singleIntValue = tempIntValues[0];
                singleDoubleValue = tempDoubleValues[0];
            } else {
                intValues = tempIntValues;
                doubleValues = tempDoubleValues;
            }
        }
    }

    // Operators 7 and 8 test membership in a set of values
    static public boolean isSingleValueOperator(int operator) {
        // Every other code, including unknown ones, counts as single-valued.
        return (operator != 7) && (operator != 8);
    }

    @Override
    public final boolean matches(Record record) throws FilterException {
        // Each call consumes records from the delegate: it returns true at the first record that
        // passes, leaving that record loaded, and false once next reports no more records.
        FilterChain delegate = getDelegate();
        boolean result = false;
        switch (attributeType) {
            case 0:
                while (delegate.next(record)) {
                    if (matchesLong(record.getByte(attributeIndex))) {
                        result = true;
                        break;
                    }
                }
                break;
            case 2:
                while (delegate.next(record)) {
                    if (matchesLong(record.getShort(attributeIndex))) {
                        result = true;
                        break;
                    }
                }
                break;
            case 3:
                while (delegate.next(record)) {
                    if (matchesLong(record.getShort(attributeIndex))) {
                        result = true;
                        break;
                    }
                }
                break;
            case 4:
                while (delegate.next(record)) {
                    if (matchesLong(record.getInt(attributeIndex))) {
                        result = true;
                        break;
                    }
                }
                break;
            case 6:
                while (delegate.next(record)) {
                    // Booleans compare as 1 or 0 so the ordering and set operators work on them as
                    // on integers.
                    if (matchesLong(record.getBoolean(attributeIndex) ? 1 : 0)) {
                        result = true;
                        break;
                    }
                }
                break;
            case 8:
                while (delegate.next(record)) {
                    String recValue = record.getString(attributeIndex);
                    // Each record resets result, so only the record the loop stops on decides the
                    // outcome.
                    switch (operator) {
                        case 0:
                            result = recValue.equalsIgnoreCase(singleString);
                            break;
                        case 1:
                            result = !recValue.equalsIgnoreCase(singleString);
                            break;
                        case 2:
                            // The record is upper-cased to match the stored constant, making
                            // ordering case-insensitive; e.g. apple against constant BANANA
                            // compares APPLE with BANANA and is less.
                            result = recValue.toUpperCase().compareTo(singleString) < 0;
                            break;
                        case 3:
                            result = recValue.toUpperCase().compareTo(singleString) <= 0;
                            break;
                        case 4:
                            result = recValue.toUpperCase().compareTo(singleString) > 0;
                            break;
                        case 5:
                            result = recValue.toUpperCase().compareTo(singleString) >= 0;
                            break;
                        case 6:
                            // Operator 6 treats the constant as a pattern with ? and *, matched
                            // against the whole upper-cased value.
                            result = wildcardMatch(singleString, recValue.toUpperCase(), 0, 0);
                            break;
                        case 7:
                            // Membership uses stringValues; operator 8 passes when no entry equals
                            // the value ignoring case.
                            result = inStringSet(recValue);
                            break;
                        case 8:
                            result = !inStringSet(recValue);
                            break;
                        default:
                            result = false;
                            break;
                    }
                    if (result) {
                        break;
                    }
                }
                break;
            case 9:
                while (delegate.next(record)) {
                    float recValue = record.getFloat(attributeIndex);
                    switch (operator) {
                        case 0:
                            // The constant is narrowed to float before comparing, since a float
                            // field holding 0.1f widens to 0.10000000149011612 and would never
                            // equal the parsed double 0.1.
                            result = recValue == new Float(singleDoubleValue).floatValue();
                            break;
                        case 1:
                            result = recValue != new Float(singleDoubleValue).floatValue();
                            break;
                        case 2:
                            result = recValue < new Float(singleDoubleValue);
                            break;
                        case 3:
                            result = recValue <= new Float(singleDoubleValue);
                            break;
                        case 4:
                            result = recValue > new Float(singleDoubleValue);
                            break;
                        case 5:
                            result = recValue >= new Float(singleDoubleValue);
                            break;
                        case 6:
                            // For numeric attributes operator 6 is plain equality.
                            result = recValue == new Float(singleDoubleValue).floatValue();
                            break;
                        case 7:
                            result = matchesFloat(recValue);
                            break;
                        case 8:
                            result = !matchesFloat(recValue);
                            break;
                        default:
                            result = false;
                            break;
                    }
                    if (result) {
                        break;
                    }
                }
                break;
            case 10:
                while (delegate.next(record)) {
                    double recValue = record.getDouble(attributeIndex);
                    switch (operator) {
                        case 0:
                            // Doubles compare exactly against the parsed constant, with no
                            // tolerance.
                            result = recValue == singleDoubleValue;
                            break;
                        case 1:
                            result = recValue != singleDoubleValue;
                            break;
                        case 2:
                            result = recValue < singleDoubleValue;
                            break;
                        case 3:
                            result = recValue <= singleDoubleValue;
                            break;
                        case 4:
                            result = recValue > singleDoubleValue;
                            break;
                        case 5:
                            result = recValue >= singleDoubleValue;
                            break;
                        case 6:
                            result = recValue == singleDoubleValue;
                            break;
                        case 7:
                            result = matchesDouble(recValue);
                            break;
                        case 8:
                            result = !matchesDouble(recValue);
                            break;
                        default:
                            result = false;
                            break;
                    }
                    if (result) {
                        break;
                    }
                }
                break;
            default:
                // Any type code without a case here fails the call instead of returning false.
                throw new FilterException("Unsupported attribute type in AttributeFilter");
        }
        return result;
    }

    /**
     * Byte, short, int, boolean and enum values all widen to long and compare against the int
     * constants prepared for them.
     */
    private boolean matchesLong(long recValue) {
        boolean result = false;
        switch (operator) {
            case 0:
                result = recValue == singleIntValue;
                break;
            case 1:
                result = recValue != singleIntValue;
                break;
            case 2:
                result = recValue < singleIntValue;
                break;
            case 3:
                result = recValue <= singleIntValue;
                break;
            case 4:
                result = recValue > singleIntValue;
                break;
            case 5:
                result = recValue >= singleIntValue;
                break;
            case 6:
                result = recValue == singleIntValue;
                break;
            case 7:
                result = inLongSet(recValue);
                break;
            case 8:
                result = !inLongSet(recValue);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Linear scan over the parsed set; an empty set gives false, so operator 8 then passes every
     * record.
     */
    private boolean inLongSet(long value) {
        for (int a = 0; a < intValues.length; a++) {
            if (value == intValues[a]) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesDouble(double value) {
        for (int a = 0; a < doubleValues.length; a++) {
            if (value == doubleValues[a]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Narrows each double constant to float before comparing, for the same reason as the
     * single-value float case.
     */
    private boolean matchesFloat(float value) {
        for (int a = 0; a < doubleValues.length; a++) {
            if (value == new Float(doubleValues[a]).floatValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean inStringSet(String someString) {
        for (int a = 0; a < stringValues.length; a++) {
            if (someString.equalsIgnoreCase(stringValues[a])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive match where ? takes exactly one character and * any run, including none; runs of *
     * collapse to one, and a * tries every remaining start position of the value for the rest of
     * the pattern. For example A*C against ABBC fails at both B positions but matches at C.
     */
    private static boolean wildcardMatch(String pattern, String workingCopy, int patIdx, int valIdx) {
        int valLength = workingCopy.length();
        int patLength = pattern.length();
        for (; valIdx != valLength; patIdx++, valIdx++) {
            // Once the pattern is used up c is the NUL char and the default branch does not
            // compare, so the mismatch shows up in the final length check.
            char c = patIdx < pattern.length() ? pattern.charAt(patIdx) : '\0';
            switch (c) {
                case '?':
                    continue;
                case '*':
                    do
                        patIdx++;
                    while (patIdx < patLength && pattern.charAt(patIdx) == '*');
                    if (patIdx == patLength) {
                        return true; // Optimisation for trailing *
                    }
                    for (int vi = valIdx; vi != valLength; vi++) {
                        if (wildcardMatch(pattern, workingCopy, patIdx, vi)) {
                            return true;
                        }
                    }
                    return false;
                default:
                    if (patIdx < patLength && workingCopy.charAt(valIdx) != pattern.charAt(patIdx)) {
                        return false;
                    }
            }
        }
        // After the value is consumed only trailing * may remain; AB* matches AB because the star
        // is skipped and the pattern index reaches its length.
        while (patIdx < patLength && pattern.charAt(patIdx) == '*') {
            patIdx++;
        }
        return patIdx == pattern.length();
    }
}
