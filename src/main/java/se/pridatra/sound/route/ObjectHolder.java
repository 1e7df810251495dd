package se.pridatra.sound.route;

/** Holds a value that is loaded later, such as an image; valid while it holds one. */
public class ObjectHolder {
    public Object value;

    public boolean isValid() {
        return value != null;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
