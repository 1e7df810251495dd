package se.pridatra.route;

/** A value offered by name in a suggestion list: a position, a search text. */
public final class NamedLocation {
    private final Object value;
    private final String name;

    public NamedLocation(Object value, String name) {
        this.value = value;
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
