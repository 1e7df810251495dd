package se.pridatra.sound;

import java.io.IOException;
import java.util.Hashtable;

import android.content.Context;

import se.pridatra.map.TextUtil;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.logging.StringResources;

/** The client's build configuration, read from the asset config.txt ("key: value" lines). */
public final class Config {
    private final Hashtable values;
    /** The client's mode, from the key configMode (0 when absent). */
    public final int mode;

    Config(Hashtable values) {
        this.values = values;
        String m = get("configMode");
        mode = m == null ? 0 : Integer.parseInt(m);
    }

    static Config load(Context context) throws IOException {
        return new Config(TextUtil.parseProperties(
                new ByteArrayReader(StringResources.readAsset(context, "config.txt"), false)));
    }

    /** The value of a key, or null. */
    public String get(String key) {
        return (String)values.get(key);
    }
}
