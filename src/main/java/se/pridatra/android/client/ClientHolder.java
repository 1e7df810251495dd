/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package se.pridatra.android.client;

public final class ClientHolder {
}
