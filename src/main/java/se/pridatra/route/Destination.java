package se.pridatra.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.map.EncodedSet;
import se.pridatra.map.ListItemType;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.route.ObjectHolder;

/**
 * A place the user can go to: a search hit, a favourite, an alert and so on. The server sends
 * it field by field (subclasses read their own part, then readTrailer); local storage uses
 * readFrom/writeTo. The origin tells where it came from (4 imported, 5 an old search result,
 * 6 received, 10 the map). The info screen lays it out by its sections.
 */
public class Destination implements Serializer, ListItemType {
    /** Sort orders of compareTo and ItemList.sortBy. */
    public static final int SORT_DISTANCE = 0;
    public static final int SORT_NAME = 1;

    private static final String DEFAULT_LAYOUT = "routeButtons,review,image,info,address,footer";

    public int id;
    public byte type;
    public String name;
    public String altName;
    public GeoPoint position;
    public boolean exactPosition;
    public Address address;
    /** The address found near the position, when the destination has none of its own. */
    public Address route;
    public int category;
    public byte messageType;
    public String message;
    public String line1;
    public String line2;
    public int code;
    public String description;
    public String details;
    public MessageRange range;
    public String reference;
    public long modified;
    public int resolvedId;
    public byte origin;
    public String phone;
    public String website;
    public String noteHeader;
    public String noteText;
    public ExtraInfo[] infos;
    public ObjectHolder image;
    public int imageId;
    public boolean loaded;
    /** The user's favourites folder it is kept in; null for none. Kept by FavouriteStore, not written by writeTo. */
    public String folder;
    /** Metres from the point the search was made around. */
    public int distance;
    /** Comma-separated section names for the info screen, or null for the default layout. */
    public String layout;

    public Destination() {
    }

    public Destination(byte type, String name, Address address, GeoPoint position) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.position = position;
    }

    /** A plain Destination with the stored fields of copy, of the given type. */
    public Destination(Destination copy, byte type) {
        id = copy.id;
        name = copy.name;
        altName = copy.altName;
        position = copy.position;
        exactPosition = copy.exactPosition;
        address = copy.address;
        route = copy.route;
        category = copy.category;
        messageType = copy.messageType;
        message = copy.message;
        line1 = copy.line1;
        line2 = copy.line2;
        code = copy.code;
        description = copy.description;
        details = copy.details;
        reference = copy.reference;
        modified = copy.modified;
        resolvedId = copy.resolvedId;
        origin = copy.origin;
        phone = copy.phone;
        website = copy.website;
        noteHeader = copy.noteHeader;
        noteText = copy.noteText;
        infos = copy.infos;
        imageId = copy.imageId;
        distance = copy.distance;
        layout = copy.layout;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public String getDetail() {
        return details;
    }

    /** The address on one line: the destination's own, else the one found near it, else "". */
    public String getAddress() {
        Address a = address != null ? address : route;
        return a != null ? a.getFormatted() : "";
    }

    public String getSubtitle() {
        return getAddress();
    }

    public GeoPoint getParentBounds() {
        return null;
    }

    public EncodedSet getPayload() {
        return null;
    }

    public EncodedSet getEncodedSet() {
        return getPayload();
    }

    /** The device's position as a destination (type 9), as the map's popup lists it. */
    public static Destination getRouteDestination() {
        PositionFix p = se.pridatra.sound.AppContext.getInstance().positionManager.position;
        return new Destination((byte) 9, null, null, new GeoPoint(p.lat, p.lon));
    }

    /** Pixels a tap is moved down to meet the marker: the canvas map centres markers on their position. */
    public int getOffsetY() {
        return 0;
    }

    public int getCount() {
        return 0;
    }

    public ReviewRating getExtras() {
        return null;
    }

    public ReviewRating getReview() {
        return getExtras();
    }

    public Vector getLinks() {
        return null;
    }

    public String getLink() {
        return null;
    }

    public String getSource() {
        return null;
    }

    public String getSourceName() {
        return getSource();
    }

    public String getSourceUrl() {
        return getLink();
    }

    public Vector<String> getSections() {
        Vector<String> v = new Vector<String>();
        for (String s : (layout != null ? layout : DEFAULT_LAYOUT).split(",")) {
            if (s.trim().length() > 0) {
                v.add(s.trim());
            }
        }
        return v;
    }

    public boolean hasSection(String section) {
        return getSections().contains(section);
    }

    public boolean isCompact() {
        return hasSection("compact");
    }

    /** Imported and received destinations are favourites already. */
    public boolean canAddToFavourites() {
        return position != null && origin != 4 && origin != 6;
    }

    public boolean canSetAsStart() {
        return position != null && position.isValid();
    }

    /** A hook for kinds that fetch more before their menu shows; a plain destination has none. */
    public void prepareMenu() {
    }

    public void notifyChanged() {
        modified = System.currentTimeMillis();
    }

    /**
     * Reads the part the server sends after every kind's own fields: the extra infos, phone,
     * website and the info screen layout.
     */
    public final void readTrailer(ByteArrayReader in) {
        int n = in.readByte();
        if (n > 0) {
            infos = new ExtraInfo[n];
            for (int i = 0; i < n; i++) {
                infos[i] = new ExtraInfo(in);
            }
        }
        phone = in.readString();
        website = in.readString();
        layout = in.readString();
    }

    /** By distance (SORT_DISTANCE) or by name ignoring case (SORT_NAME); other orders keep the order. */
    @Override
    public int compareTo(Object o, int sortOrder) {
        Destination d = (Destination) o;
        switch (sortOrder) {
            case SORT_DISTANCE:
                return Integer.compare(distance, d.distance);
            case SORT_NAME:
                return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(d.getName()));
            default:
                return 0;
        }
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        in.readByte(); // version
        id = in.readInt();
        type = in.readByte();
        name = in.readText();
        altName = in.readText();
        position = in.readBoolean() ? (GeoPoint) new GeoPoint().readFrom(in) : null;
        exactPosition = in.readBoolean();
        address = in.readBoolean() ? (Address) new Address().readFrom(in) : null;
        route = in.readBoolean() ? (Address) new Address().readFrom(in) : null;
        category = in.readInt();
        messageType = in.readByte();
        message = in.readText();
        line1 = in.readText();
        line2 = in.readText();
        code = in.readInt();
        description = in.readText();
        details = in.readText();
        reference = in.readText();
        modified = in.readLong();
        resolvedId = in.readInt();
        origin = in.readByte();
        phone = in.readText();
        website = in.readText();
        noteHeader = in.readText();
        noteText = in.readText();
        imageId = in.readInt();
        distance = in.readInt();
        layout = in.readText();
        int n = in.readInt();
        infos = n < 0 ? null : new ExtraInfo[n];
        for (int i = 0; i < n; i++) {
            infos[i] = (ExtraInfo) new ExtraInfo().readFrom(in);
        }
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(0); // version
        out.writeInt(id);
        out.writeByte(type);
        out.writeText(name);
        out.writeText(altName);
        out.writeBoolean(position != null);
        if (position != null) position.writeTo(out);
        out.writeBoolean(exactPosition);
        out.writeBoolean(address != null);
        if (address != null) address.writeTo(out);
        out.writeBoolean(route != null);
        if (route != null) route.writeTo(out);
        out.writeInt(category);
        out.writeByte(messageType);
        out.writeText(message);
        out.writeText(line1);
        out.writeText(line2);
        out.writeInt(code);
        out.writeText(description);
        out.writeText(details);
        out.writeText(reference);
        out.writeLong(modified);
        out.writeInt(resolvedId);
        out.writeByte(origin);
        out.writeText(phone);
        out.writeText(website);
        out.writeText(noteHeader);
        out.writeText(noteText);
        out.writeInt(imageId);
        out.writeInt(distance);
        out.writeText(layout);
        out.writeInt(infos == null ? -1 : infos.length);
        if (infos != null) {
            for (ExtraInfo e : infos) {
                e.writeTo(out);
            }
        }
    }

    /** The same kind, id, name and position. */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Destination d = (Destination) o;
        return id == d.id && type == d.type && eq(name, d.name) && eq(position, d.position);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return id * 31 + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
