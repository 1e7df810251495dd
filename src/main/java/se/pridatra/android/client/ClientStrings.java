/*
 * Holds a single public constant string whose value is always null.
 */
package se.pridatra.android.client;

public final class ClientStrings {
	public static final String placeholder = null;
}
