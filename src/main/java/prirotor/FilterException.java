/*
 * Signals a failed filter step, such as an unknown attribute name.
 */
package prirotor;

public class FilterException extends Exception {
    public FilterException(String message) {
        super(message);
    }
}
