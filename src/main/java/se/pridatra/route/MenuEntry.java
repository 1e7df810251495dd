package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A service the server offers in the drawer. id is its action: 1 and 11 send a server request,
 * 2 dials target, 3 opens the URI target. With a confirmMessage the user confirms first.
 */
public class MenuEntry implements Serializer {
    public int id;
    public String name;
    public String target;
    public String confirmTitle;
    public String confirmMessage;
    public String confirmButton;
    public String cancelButton;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        id = in.readInt();
        name = in.readText();
        target = in.readText();
        confirmTitle = in.readText();
        confirmMessage = in.readText();
        confirmButton = in.readText();
        cancelButton = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(id);
        out.writeText(name);
        out.writeText(target);
        out.writeText(confirmTitle);
        out.writeText(confirmMessage);
        out.writeText(confirmButton);
        out.writeText(cancelButton);
    }
}
