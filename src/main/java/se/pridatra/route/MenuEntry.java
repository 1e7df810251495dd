package se.pridatra.route;

/**
 * A service the server offers in the drawer. id is its action: 1 and 11 send a server request,
 * 2 dials target, 3 opens the URI target. With a confirmMessage the user confirms first.
 */
public class MenuEntry {
    public int id;
    public String name;
    public String target;
    public String confirmTitle;
    public String confirmMessage;
    public String confirmButton;
    public String cancelButton;
}
