package se.pridatra.route;

import java.util.Vector;

/**
 * Which searches the user's country offers, and a set of named locations to suggest. Person and
 * company search need a country to search in, so they are on once an address has given one.
 */
public final class FeatureFlags {
    public static boolean personSearchEnabled;
    public static boolean companySearchEnabled;
    public static String country;
    public static String region;

    public final Vector<NamedLocation> entries = new Vector<NamedLocation>();

    public static void update(String countryCode, String regionName) {
        country = countryCode;
        region = regionName;
        boolean known = countryCode != null && countryCode.length() > 0;
        personSearchEnabled = known;
        companySearchEnabled = known;
    }
}
