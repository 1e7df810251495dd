package se.pridatra.sound.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import android.content.Context;
import android.content.res.Resources;

import se.pridatra.android.client.sound.ResourceProvider;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.io.ByteArrayReader;

/**
 * The numbered text table, read from the asset texts.txt: one "id: text" line per text, where
 * "\n" in a text stands for a line break. It also hands out the app's resources.
 */
public final class StringResources implements ResourceProvider {
    private final Hashtable texts;
    private Resources resources;

    StringResources(Hashtable texts) {
        this.texts = texts;
    }

    public static StringResources load(Context context) {
        try {
            StringResources strings = new StringResources(TextUtil.parseProperties(
                    new ByteArrayReader(readAsset(context, "texts.txt"), false)));
            strings.resources = context.getResources();
            return strings;
        } catch (IOException e) {
            throw new IllegalStateException("Text table missing", e);
        }
    }

    /** Returns the text with the given id, or "#id" when the table has none. */
    public String get(int id) {
        String s = (String)texts.get(Integer.toString(id));
        return s == null ? "#" + id : s.replace("\\n", "\n");
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    public static byte[] readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
