package unnamed;

/**
 * Indicates a null argument to a constructor or a method.
 */
final public class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException(String argumentName) {
        super(argumentName + ' ' + "must not be null.");
    }
}
