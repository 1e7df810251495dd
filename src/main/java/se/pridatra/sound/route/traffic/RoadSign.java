package se.pridatra.sound.route.traffic;

/** A road sign shown with a traffic event, such as a speed limit. */
public class RoadSign {
    public int type;
    public String text;
}
