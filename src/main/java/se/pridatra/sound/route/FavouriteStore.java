package se.pridatra.sound.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.ui.RecordStorage;
import se.pridatra.route.Destination;
import se.pridatra.route.FavouritesList;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;

/**
 * The user's favourites and recent destinations, newest recent first, kept in one record. The
 * record is read on first use once the app's storage is up; before that the store is empty.
 */
public final class FavouriteStore {
    private static final int RECORD = 5;
    private static final int MAX_RECENTS = 20;

    private final FavouritesList favourites = new FavouritesList();
    private final Vector<Destination> recents = new Vector<Destination>();
    private boolean loaded;

    public synchronized FavouritesList getFavourites() {
        load();
        return favourites;
    }

    public synchronized int getFavouriteCount() {
        return getFavourites().size();
    }

    public synchronized Destination getFavourite(int i) {
        return getFavourites().get(i);
    }

    public synchronized int getRecentCount() {
        load();
        return recents.size();
    }

    public synchronized Destination getRecent(int i) {
        load();
        return recents.get(i);
    }

    /** Saves a destination as a favourite, in place of an equal stored one. */
    public synchronized void add(Destination destination) {
        load();
        int i = favourites.destinations.indexOf(destination);
        if (i >= 0) {
            favourites.destinations.set(i, destination);
        } else {
            favourites.destinations.add(destination);
        }
        save();
    }

    /** Puts a destination first among the recent ones, dropping its older copy and the oldest past the limit. */
    public synchronized void addRecent(Destination destination) {
        load();
        recents.remove(destination);
        recents.insertElementAt(destination, 0);
        if (recents.size() > MAX_RECENTS) {
            recents.setSize(MAX_RECENTS);
        }
        save();
    }

    public synchronized void remove(Destination destination) {
        load();
        if (favourites.destinations.remove(destination)) {
            save();
        }
    }

    /** The favourite's index, or -1. */
    public synchronized int findIndexById(int id) {
        load();
        for (int i = 0; i < favourites.size(); i++) {
            if (favourites.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public synchronized Destination get(int i) {
        return getFavourite(i);
    }

    /** The stored favourite equal to destination, or null. */
    public synchronized Destination find(Destination destination) {
        load();
        int i = favourites.destinations.indexOf(destination);
        return i < 0 ? null : favourites.get(i);
    }

    public synchronized boolean contains(GeoPoint position) {
        load();
        for (Destination d : favourites.destinations) {
            if (d.position != null && d.position.equals(position)) {
                return true;
            }
        }
        return false;
    }

    private void load() {
        if (loaded || Logger.storage == null) {
            return;
        }
        loaded = true;
        byte[] data = RecordStorage.read(RECORD);
        if (data == null) {
            return;
        }
        try {
            ByteArrayReader in = new ByteArrayReader(data, false);
            read(in, favourites.destinations);
            read(in, recents);
        } catch (Exception e) {
            Logger.DebugLog.error("Failed to read the favourites", e);
        }
    }

    private static void read(ByteArrayReader in, Vector<Destination> into) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Destination d = (Destination) new Destination().readFrom(in);
            d.loaded = in.readBoolean();
            into.add(d);
        }
    }

    /** Writes the favourites and recents, with whether each has been shown. */
    public synchronized void save() {
        if (Logger.storage == null) {
            return;
        }
        load();
        try {
            ByteWriter out = new ByteWriter();
            for (Vector<Destination> v : new Vector[] { favourites.destinations, recents }) {
                out.writeInt(v.size());
                for (Destination d : v) {
                    d.writeTo(out);
                    out.writeBoolean(d.loaded);
                }
            }
            RecordStorage.write(RECORD, out.toByteArray(), true);
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to save the favourites", e);
        }
    }
}
