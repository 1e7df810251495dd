package se.pridatra.sound.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import se.pridatra.route.TileData;
import se.pridatra.sound.io.ByteArrayReader;

/** Packs payloads (bytes, deflated) and reads map tiles. */
public final class TileCodec {
    public byte[] encode(Object values) {
        Deflater deflater = new Deflater();
        deflater.setInput((byte[])values);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public Object decode(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsInput()) {
                    throw new IOException("Truncated payload");
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Broken payload", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** The codec of this session's requests; one codec serves both. */
    public TileCodec current() {
        return this;
    }

    /** The codec of requests shared between sessions (traffic). */
    public TileCodec shared() {
        return this;
    }

    public TileData readTile(ByteArrayReader in) throws IOException {
        return new TileData(in);
    }
}
