/*
 * Decodes Base64 text to bytes with Android's decoder and default flags, through one shared
 * instance.
 */
package unnamed;

import android.util.Base64;

final class Base64Decoder {
    private static final Base64Decoder INSTANCE = new Base64Decoder();

    static Base64Decoder getInstance() {
        return INSTANCE;
    }

    byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
