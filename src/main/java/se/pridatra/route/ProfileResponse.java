/*
 * Decodes the server's account reply into a shop catalogue and a profile, and writes it back in
 * the same layout. readFrom walks the regions, then each region's categories, and reads each
 * category's proposals right after that category. Categories are kept per region; proposals go in
 * a second table keyed by category id and region together. The profile texts and held
 * subscriptions follow, using the same count-then-items proposal encoding.
 */
package se.pridatra.route;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * What the server says about the user's account: the shop catalogue (product categories and
 * their subscriptions, per region) and the profile (login, contact, held subscriptions).
 */
public class ProfileResponse implements Serializer {
    private final Vector<String> regions = new Vector<String>();
    private String defaultRegion;
    /**
     * Region name to that region's categories, in read order.
     */
    private final Hashtable<String, Vector<ProductCategory>> categories = new Hashtable<String, Vector<ProductCategory>>();
    /**
     * Keyed by key(categoryId, region), so the same category id can carry a separate list in each
     * region.
     */
    private final Hashtable<String, Vector<SubscriptionProposal>> proposals = new Hashtable<String, Vector<SubscriptionProposal>>();
    private String info;
    private String login;
    private String password;
    private String email;
    private String phoneNumber;
    private final Vector<SubscriptionProposal> subscriptions = new Vector<SubscriptionProposal>();

    public Vector<String> getRegions() {
        return regions;
    }

    public String getDefaultRegion() {
        return defaultRegion;
    }

    /** Empty for a region the shop doesn't serve. */
    public List<ProductCategory> getCategoriesForRegion(String region) {
        Vector<ProductCategory> v = region != null ? categories.get(region) : null;
        // The fallback vector is new on each call and never stored, so adding to it changes
        // nothing; a stored vector is returned live.
        return v != null ? v : new Vector<ProductCategory>();
    }

    /** The category with this id in the region, or null. */
    public ProductCategory getCategory(String id, String region) {
        for (ProductCategory c : getCategoriesForRegion(region)) {
            // Categories without an id never match, so a null id argument finds nothing.
            if (c.getId() != null && c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Empty when the category has none in the region. */
    public Vector<SubscriptionProposal> getSubscriptionProposals(ProductCategory category, String region) {
        // A null category gives the empty fallback.
        Vector<SubscriptionProposal> v = category != null ? proposals.get(key(category.getId(), region)) : null;
        return v != null ? v : new Vector<SubscriptionProposal>();
    }

    private static String key(String categoryId, String region) {
        // Example: category "c1" in region "SE" gives "c1\nSE".
        return categoryId + "\n" + region;
    }

    public String getInfo() {
        return info;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Vector<SubscriptionProposal> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        // Clearing first makes a second read replace, not merge with, the earlier catalogue and
        // subscriptions.
        regions.clear();
        categories.clear();
        proposals.clear();
        subscriptions.clear();
        defaultRegion = in.readText();
        int nRegions = in.readInt();
        for (int r = 0; r < nRegions; r++) {
            String region = in.readText();
            regions.add(region);
            Vector<ProductCategory> cats = new Vector<ProductCategory>();
            int nCats = in.readInt();
            for (int c = 0; c < nCats; c++) {
                ProductCategory cat = (ProductCategory) new ProductCategory().readFrom(in);
                cats.add(cat);
                // Proposals follow their category in the stream, so they must be read here, before
                // the next category; two categories with the same id in one region share a key,
                // and the later list wins.
                proposals.put(key(cat.getId(), region), readProposals(in));
            }
            categories.put(region, cats);
        }
        info = in.readText();
        login = in.readText();
        password = in.readText();
        email = in.readText();
        phoneNumber = in.readText();
        subscriptions.addAll(readProposals(in));
        return this;
    }

    private static Vector<SubscriptionProposal> readProposals(ByteArrayReader in) throws IOException {
        Vector<SubscriptionProposal> v = new Vector<SubscriptionProposal>();
        // A count of zero or less reads no items and yields an empty vector.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            v.add((SubscriptionProposal) new SubscriptionProposal().readFrom(in));
        }
        return v;
    }

    private static void writeProposals(ByteWriter out, Vector<SubscriptionProposal> v) throws IOException {
        out.writeInt(v.size());
        for (SubscriptionProposal p : v) {
            p.writeTo(out);
        }
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(defaultRegion);
        out.writeInt(regions.size());
        for (String region : regions) {
            out.writeText(region);
            // A region listed without categories writes a count of zero, because the lookup falls
            // back to an empty vector.
            List<ProductCategory> cats = getCategoriesForRegion(region);
            out.writeInt(cats.size());
            for (ProductCategory cat : cats) {
                cat.writeTo(out);
                // Written right after its category to match the read loop's order.
                writeProposals(out, getSubscriptionProposals(cat, region));
            }
        }
        out.writeText(info);
        out.writeText(login);
        out.writeText(password);
        out.writeText(email);
        out.writeText(phoneNumber);
        writeProposals(out, subscriptions);
    }
}
