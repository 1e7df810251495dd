package se.pridatra.android.client.util;

/** Colours as the server draws with them. */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** An Android colour (ARGB) as a paint colour, RGB without alpha. */
    public static int toPaintColor(int color) {
        return color & 0xFFFFFF;
    }
}
