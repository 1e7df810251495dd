/*
 * Holds the package name from which both search providers build their authorities.
 */
package se.pridatra.android.client.searchbar;

public final class SearchConfig {
    
    public static String packageName = "org.microemu.android.se.pridatra.lp.Navigation";
}
