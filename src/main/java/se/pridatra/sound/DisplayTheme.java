package se.pridatra.sound;

/** The colour theme of the guidance and map screens. */
public final class DisplayTheme {
    public static boolean night = false;

    private DisplayTheme() {
    }
}
