/*
 * Holds eight optional text parts of an address and builds display strings from them through join.
 * readFrom and writeTo move all eight parts as text, in one fixed order.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A postal address. Any part may be null. */
public class Address implements Serializer {
    public String streetName;
    public String streetNumber;
    public String postalCode;
    public String city;
    public String cityPart;
    public String region;
    public String country;
    public String countryCode;

    public String getStreetName() { return streetName; }
    public String getStreetNumber() { return streetNumber; }
    public String getPostalCode() { return postalCode; }
    public String getCity() { return city; }
    public String getCityPart() { return cityPart; }
    public String getRegion() { return region; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }

    /**
     * Joins two parts with sep, but leaves out the separator when either part is null or empty.
     * join(null, " ", "4") gives "4", and join("Main St", " ", null) gives "Main St". It never
     * returns null, so callers can test length() directly.
     */
    private static String join(String a, String sep, String b) {
        if (a == null || a.length() == 0) {
            return b == null ? "" : b;
        }
        return b == null || b.length() == 0 ? a : a + sep + b;
    }

    /** Street and number, or the city when there is no street. */
    public String getShortName() {
        String street = join(streetName, " ", streetNumber);
        // Falls back to city part and city only when street name and number are both empty. It
        // returns "" when all four are missing.
        return street.length() > 0 ? street : join(cityPart, ", ", city);
    }

    /** Street line, then postal code and city, then country, one a line; empty lines left out. */
    public String getAddressLines() {
        String street = join(streetName, " ", streetNumber);
        String town = join(postalCode, " ", city);
        // Empty lines simply drop out. With no street, "12345" and "Town", and country "Sweden",
        // it gives "12345 Town\nSweden". Region, city part and country code are not shown.
        return join(join(street, "\n", town), "\n", country);
    }

    /** The address on one line, for example "Main St 4, 12345 Town". */
    public String getFormatted() {
        return join(join(streetName, " ", streetNumber), ", ", join(postalCode, " ", city));
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        // Reads in exactly the order writeTo writes. Changing one order without the other shifts
        // every later field.
        streetName = in.readText();
        streetNumber = in.readText();
        postalCode = in.readText();
        city = in.readText();
        cityPart = in.readText();
        region = in.readText();
        country = in.readText();
        countryCode = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(streetName);
        out.writeText(streetNumber);
        out.writeText(postalCode);
        out.writeText(city);
        out.writeText(cityPart);
        out.writeText(region);
        out.writeText(country);
        out.writeText(countryCode);
    }
}
