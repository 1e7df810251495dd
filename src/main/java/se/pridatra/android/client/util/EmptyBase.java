/*
 * Declares an empty public class with no fields or methods.
 */
package se.pridatra.android.client.util;

public class EmptyBase {
}
