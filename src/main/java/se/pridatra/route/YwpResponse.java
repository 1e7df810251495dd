package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * The result of a person or company (yellow and white pages) search. Besides the hits it may
 * hold grouped results (items, SearchResult rows) and a second list; a qualifier picked from a
 * group narrows the next search.
 */
public class YwpResponse extends ItemList {
    public String query;
    public String qualifier;
    public byte lastType;
    public SearchResult[] items;
    public ItemList secondaryList;

    public YwpResponse() {
    }

    /** The same search as base, narrowed to the group named by qualifier. */
    public YwpResponse(YwpResponse base, String qualifier) {
        this.query = base.query;
        this.lastType = base.lastType;
        this.qualifier = qualifier;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        super.readFrom(in);
        query = in.readText();
        qualifier = in.readText();
        lastType = in.readByte();
        int n = in.readInt();
        items = n < 0 ? null : new SearchResult[n];
        for (int i = 0; i < n; i++) {
            items[i] = (SearchResult) new SearchResult().readFrom(in);
        }
        secondaryList = in.readBoolean() ? (ItemList) new ItemList().readFrom(in) : null;
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        super.writeTo(out);
        out.writeText(query);
        out.writeText(qualifier);
        out.writeByte(lastType);
        out.writeInt(items == null ? -1 : items.length);
        if (items != null) {
            for (SearchResult r : items) {
                r.writeTo(out);
            }
        }
        out.writeBoolean(secondaryList != null);
        if (secondaryList != null) {
            secondaryList.writeTo(out);
        }
    }
}
