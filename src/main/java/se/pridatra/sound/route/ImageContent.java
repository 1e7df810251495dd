package se.pridatra.sound.route;

/** The image shown with a destination, or the placeholder shown until it loads. */
public final class ImageContent {
    public final Object content;

    public ImageContent(Object content) {
        this.content = content;
    }
}
