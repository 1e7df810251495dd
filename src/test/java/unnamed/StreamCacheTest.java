/*
 * Checks that StreamCache.openStream hands back the same InputStream for a file until the file
 * changes, and that discard closes a file's cached stream. In each test, the old stream is shown
 * to be closed when a read on it throws IOException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(InputStream input) throws IOException {
        // A single read into a 64-byte buffer, which is enough for the short contents used here.
        byte[] buffer = new byte[64];
        int count = input.read(buffer);
        return new String(buffer, 0, count, StandardCharsets.UTF_8);
    }

    @Test
    public void reusesStreamUntilItsFileChanges() throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        StreamCache cache = new StreamCache();

        InputStream first = cache.openStream(file);
        assertEquals("first", read(first));
        first.close();
        InputStream again = cache.openStream(file);
        // Closing the stream did not drop it from the cache: the same object comes back, and it
        // still reads the whole content.
        assertSame(first, again);
        assertEquals("first", read(again));
        again.close();

        Files.write(file.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // The modification time is moved a minute ahead so that the rewrite shows up as a changed
        // timestamp.
        file.setLastModified(System.currentTimeMillis() + 60000);
        InputStream fresh = cache.openStream(file);

        assertEquals("second", read(fresh));
        try {
            // Opening the changed file closed the stale stream, so reading from it now throws.
            first.read();
            fail("the stale stream stays open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void discardingADeletedFileClosesItsCachedStream() throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
        StreamCache cache = new StreamCache();
        InputStream input = cache.openStream(file);
        input.close();
        file.delete();

        // The file is already deleted, yet discard still finds and closes its cached stream.
        cache.discard(file);

        try {
            input.read();
            fail("the discarded stream stays open");
        } catch (IOException expected) {
        }
    }
}
