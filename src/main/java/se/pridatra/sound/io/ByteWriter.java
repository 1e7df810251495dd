package se.pridatra.sound.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the app's binary format into a byte array. Strings are UTF-8 with a length in front: a
 * short for writeString, an int for writeText; -1 marks null. ByteArrayReader reads it back.
 */
public class ByteWriter extends DataOutputStream {

    public ByteWriter() {
        super(new ByteArrayOutputStream());
    }

    public final void writeString(String s) throws IOException {
        if (s == null) {
            writeShort(-1);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeShort(b.length);
            write(b);
        }
    }

    public final void writeText(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeInt(b.length);
            write(b);
        }
    }

    public final byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
