package se.pridatra.sound.route.traffic;

/** A road sign shown with a traffic event, such as a speed limit: its text and a caption under it. */
public class RoadSign {
    public final String text;
    public final String caption;

    public RoadSign(String text, String caption) {
        this.text = text;
        this.caption = caption;
    }

    public String getText() {
        return text;
    }
}
