package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.RecyclableBitmap;

/** One day of the weather forecast screen: its text and image. */
final class ForecastItem {
    private final String text;
    private final RecyclableBitmap image;

    ForecastItem(String text, RecyclableBitmap image) {
        this.text = text;
        this.image = image;
    }

    String getText() {
        return text;
    }

    RecyclableBitmap getImage() {
        return image;
    }
}
