package se.pridatra.sound.request;

/** A message the server sent with a reply, kept in BillingHelper.pendingMessages until shown. */
public class ServerMessage {
    /** 4 and 5 are not shown to the user. */
    public final byte type;
    public final String title;
    public final String text;

    public ServerMessage(byte type, String title, String text) {
        this.type = type;
        this.title = title;
        this.text = text;
    }
}
