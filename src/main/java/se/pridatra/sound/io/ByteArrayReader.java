package se.pridatra.sound.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads what ByteWriter writes. The typed reads throw an unchecked exception at the end of the
 * data, so callers that parse a whole message need not catch IOException.
 */
public class ByteArrayReader extends ByteArrayInputStream {
    private static long receivedBytes;

    private final DataInputStream data = new DataInputStream(this);

    /** fromNetwork counts the bytes towards getReceivedBytes(). */
    public ByteArrayReader(byte[] bytes, boolean fromNetwork) {
        super(bytes);
        if (fromNetwork) {
            addReceived(bytes.length);
        }
    }

    private static synchronized void addReceived(int n) {
        receivedBytes += n;
    }

    /** Bytes received from the network since the app started. */
    public static synchronized long getReceivedBytes() {
        return receivedBytes;
    }

    private static IllegalStateException fail(IOException e) {
        return new IllegalStateException("Truncated data", e);
    }

    public final boolean readBoolean() {
        try { return data.readBoolean(); } catch (IOException e) { throw fail(e); }
    }

    public final byte readByte() {
        try { return data.readByte(); } catch (IOException e) { throw fail(e); }
    }

    public final short readShort() {
        try { return data.readShort(); } catch (IOException e) { throw fail(e); }
    }

    public final int readInt() {
        try { return data.readInt(); } catch (IOException e) { throw fail(e); }
    }

    public final long readLong() {
        try { return data.readLong(); } catch (IOException e) { throw fail(e); }
    }

    public final void readFully(byte[] b) {
        try { data.readFully(b); } catch (IOException e) { throw fail(e); }
    }

    private String readUtf8(int len) {
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public final String readString() {
        return readUtf8(readShort());
    }

    public final String readText() {
        return readUtf8(readInt());
    }
}
