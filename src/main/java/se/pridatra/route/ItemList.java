package se.pridatra.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A list of destinations, as a search returns it, with the server's status and message. It sorts
 * by Destination.compareTo's orders; any other order (the screens use 5) brings back the order
 * the server gave, its relevance.
 */
public class ItemList implements Serializer {
    public final Vector<Destination> destinations = new Vector<Destination>();
    private final Vector<Destination> received = new Vector<Destination>();
    /** -1 while the list is in the order it was received in. */
    public int sortOrder = -1;
    /** The server's status for the search; 0 is success. */
    public int status;
    /** A message for the user about the result, or null. */
    public String messageTemplate;
    /** True when the server ordered the list by relevance. */
    public boolean relevance;

    public int size() {
        return destinations.size();
    }

    public Destination get(int i) {
        return destinations.get(i);
    }

    public boolean supportsRelevance() {
        return relevance;
    }

    public void sortBy(int order) {
        if (received.size() != destinations.size()) {
            received.clear();
            received.addAll(destinations);
        }
        if (order == Destination.SORT_DISTANCE || order == Destination.SORT_NAME) {
            // Insertion sort keeps equal entries in their current order.
            for (int i = 1; i < destinations.size(); i++) {
                Destination x = destinations.get(i);
                int j = i;
                while (j > 0 && x.compareTo(destinations.get(j - 1), order) < 0) {
                    destinations.set(j, destinations.get(j - 1));
                    j--;
                }
                destinations.set(j, x);
            }
        } else {
            destinations.clear();
            destinations.addAll(received);
        }
        sortOrder = order;
    }

    @Override
    public String toString() {
        return "ItemList " + size() + " status " + status;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        in.readByte(); // version
        status = in.readInt();
        messageTemplate = in.readText();
        relevance = in.readBoolean();
        destinations.clear();
        received.clear();
        sortOrder = -1;
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            destinations.add((Destination) new Destination().readFrom(in));
        }
        int order = in.readInt();
        if (order != -1) {
            sortBy(order);
        }
        return this;
    }

    /** Writes the entries in the order received, then the sort order, so a sorted list reads back sorted. */
    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(0); // version
        out.writeInt(status);
        out.writeText(messageTemplate);
        out.writeBoolean(relevance);
        Vector<Destination> v = sortOrder == -1 ? destinations : received;
        out.writeInt(v.size());
        for (Destination d : v) {
            d.writeTo(out);
        }
        out.writeInt(sortOrder);
    }
}
