package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A category of places to search in (a gas station, an ATM), with its sub-categories. The icon
 * is loaded separately and is not stored.
 */
public class Category implements Serializer {
    /** The categories the search offers, as the server listed them. */
    public static Category[] categories = new Category[0];

    public int id;
    public String name;
    public int iconId;
    public Category[] subCategories;
    /** The loaded icon, a RecyclableBitmap, or null. */
    public Object image;
    /** Offered among the search suggestions. */
    public boolean visible = true;

    public Category() {
    }

    public Category(int id, String name, int iconId, Category[] subCategories) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.subCategories = subCategories;
    }

    /** The "all" row above the sub-categories: this category without them. */
    public Category getAllCategory() {
        Category all = new Category(id, name, iconId, null);
        all.image = image;
        return all;
    }

    public Object getImage() {
        return image;
    }

    public Object getIcon() {
        return image;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        id = in.readInt();
        name = in.readText();
        iconId = in.readInt();
        int n = in.readInt();
        subCategories = n < 0 ? null : new Category[n];
        for (int i = 0; i < n; i++) {
            subCategories[i] = (Category) new Category().readFrom(in);
        }
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(id);
        out.writeText(name);
        out.writeInt(iconId);
        out.writeInt(subCategories == null ? -1 : subCategories.length);
        if (subCategories != null) {
            for (Category c : subCategories) {
                c.writeTo(out);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
