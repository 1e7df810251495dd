package se.pridatra.android.config;

/**
 * Sizes in pixels, by number: 56 the side of an advert's detail image asked from the server,
 * 61 and 62 the width and height of the placeholder shown until it loads.
 */
public final class Dimensions {
    public static final int[] values = new int[63];

    static {
        values[56] = 320;
        values[61] = 320;
        values[62] = 80;
    }

    private Dimensions() {
    }
}
