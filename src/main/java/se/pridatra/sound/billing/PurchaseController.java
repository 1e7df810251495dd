package se.pridatra.sound.billing;

import java.util.Vector;

import se.pridatra.core.ui.RecordStorage;
import se.pridatra.route.Destination;
import se.pridatra.route.FavouritesList;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.FavouriteStore;

/**
 * The user's data: favourites and recent destinations (FavouriteStore), the destinations received
 * (favourites of origin 6, unread until shown), and the customer type the server confirmed
 * after a purchase (kept in payment record 3, which setup resets to 0).
 */
public final class PurchaseController {
    /** Customer type bits. */
    public static final byte PAID = 1, TRIAL = 2;
    private static final int CUSTOMER_RECORD = 3;
    private static final PurchaseController instance = new PurchaseController();

    private final FavouriteStore store = new FavouriteStore();

    public static PurchaseController getInstance() {
        return instance;
    }

    public static FavouriteStore getFavouriteStore() {
        return instance.store;
    }

    public static FavouritesList getFavouritesList() {
        return instance.store.getFavourites();
    }

    public boolean isFavourite(GeoPoint position) {
        return store.contains(position);
    }

    /** Remembers a destination the user looked up among the recent ones. */
    public void saveDestination(Destination destination) {
        store.addRecent(destination);
    }

    /** Keeps destinations sent to the user as received favourites. */
    public void purchased(Vector destinations) {
        for (int i = 0; i < destinations.size(); i++) {
            Destination d = (Destination) destinations.get(i);
            d.origin = 6;
            store.add(d);
        }
    }

    /** Received destinations not shown yet. */
    public int getUnreadCount() {
        FavouritesList list = store.getFavourites();
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).origin == 6 && !list.get(i).loaded) {
                n++;
            }
        }
        return n;
    }

    /** Saves the user's data after a destination changed (such as shown for the first time). */
    public void update(boolean paid, boolean trial) {
        store.save();
        if (paid || trial) {
            updateCustomerType(paid, trial);
        }
    }

    /** The customer type bits, 0 until a purchase is confirmed. */
    public byte getCustomerType() {
        byte[] data = Logger.storage == null ? null : RecordStorage.read(CUSTOMER_RECORD);
        return data == null || data.length == 0 ? 0 : data[0];
    }

    /** After the server confirmed a purchase. */
    public void updateCustomerType(boolean paid, boolean trial) {
        write((byte) (getCustomerType() | (paid ? PAID : 0) | (trial ? TRIAL : 0)));
    }

    /** After setup reset the payment records: the customer type is none again. */
    public void clearPayments() {
        write((byte) 0);
    }

    private static void write(byte type) {
        try {
            RecordStorage.write(CUSTOMER_RECORD, new byte[] { type }, true);
        } catch (Exception e) {
            Logger.DebugLog.error("Failed to save the customer type", e);
        }
    }
}
