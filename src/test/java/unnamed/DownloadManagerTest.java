/*
 * Tests DownloadManager against a com.sun HttpServer on a loopback port. The server serves byte
 * arrays by path, honours an open-ended Range header and sends a Content-MD5 header, which a test
 * can override per file name. servePartition fills the served map and an index named idx that
 * lists each name and size; DownloadPlanner reads that index, and DownloadManager fetches the
 * files into a temporary FileStorage. Tests check the stored bytes, the Range headers that were
 * sent, the progress callbacks, and whether idx was written, which the tests expect only after a
 * complete download.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.download.Endpoint;
import com.core.download.PartitionId;
import com.core.download.ProgressListener;
import com.core.download.net.ConnectionFactory;
import com.core.download.net.HttpException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads from a local HTTP server that serves files by name, with Range and Content-MD5. */
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, byte[]> served = new HashMap<>();
    private final Map<String, String> md5Header = new HashMap<>();
    /**
     * Synchronized because the server's handler thread adds to this list while the test thread
     * reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());
    private HttpServer server;
    private File root;
    private DownloadContext context;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        root = folder.newFolder();
        // The client's base URL uses the port the server was actually bound to, since port 0 asks
        // for any free port.
        context = new DownloadContext(
                new ConnectionFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/"),
                new FileStorage(root), 2);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The leading slash is stripped, so a request for /maps/b.bin looks up the key maps/b.bin.
        byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            // Only the open-ended form bytes=N- is parsed. For bytes=1234-, the text between the
            // prefix and the final dash gives 1234.
            from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        }
        String name = exchange.getRequestURI().getPath().substring(1);
        exchange.getResponseHeaders().add("Content-MD5",
                md5Header.containsKey(name) ? md5Header.get(name) : base64Md5(body));
        // A nonzero start answers 206 with only the remaining bytes; for a 3000-byte file resumed
        // at 1234, that is 1766 bytes.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        // A client that cancels mid-body makes the write fail; that failure is swallowed so the
        // handler just ends.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String base64Md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The content is deterministic: byte i is i*31+seed truncated to a byte, so files with
     * different seeds differ.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /** Serves the files and an index "idx" that lists them. */
    private void servePartition(String... names) {
        StringBuilder index = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Sizes grow by 1000 per file, so three files are 3000, 4000 and 5000 bytes, which is
            // 12000 in total.
            byte[] data = bytes(3000 + 1000 * i, i);
            served.put(names[i], data);
            // Each index line is the file name, a space and the byte length.
            index.append(names[i]).append(' ').append(data.length).append('\n');
        }
        served.put("idx", index.toString().getBytes(StandardCharsets.UTF_8));
    }

    private DownloadManager start() throws IOException {
        Endpoint index = () -> "idx";
        ProgressListener listener = (done, total) -> {
            progress.add(new long[] {done, total});
        };
        return DownloadManager.start(context, new PartitionId("se", "p1"),
                new DownloadPlanner(context, index), listener);
    }

    private byte[] stored(String name) throws IOException {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    @Test
    public void downloadsAndCommitsPartitionWithProgress() throws IOException {
        servePartition("a.bin", "maps/b.bin", "c.bin");

        assertTrue(start().download());

        for (String name : new String[] {"a.bin", "maps/b.bin", "c.bin"}) {
            assertArrayEquals(name, served.get(name), stored(name));
        }
        assertArrayEquals(served.get("idx"), stored("idx"));
        assertTrue(ranges.isEmpty());
        // Progress starts at 0 of 12000, the sum of the three file sizes, and ends at 12000 of
        // 12000; a fresh download sends no Range header.
        assertArrayEquals(new long[] {0, 12000}, progress.get(0));
        assertArrayEquals(new long[] {12000, 12000}, progress.get(progress.size() - 1));

        // All files present: nothing is fetched again and the partition stays committed.
        served.remove("a.bin");
        progress.clear();
        // With a.bin gone from the server, any refetch would fail, so success with no progress
        // shows that the files on disk were used as they are.
        assertTrue(start().download());
        assertTrue(progress.isEmpty());
        assertTrue(new File(root, "idx").isFile());
    }

    @Test
    public void resumesBrokenDownload() throws IOException {
        servePartition("a.bin");
        // Cancels as soon as any bytes have arrived, which leaves a partial a.bin.part on disk.
        ProgressListener cancelling = (done, total) -> {
            if (done > 0) {
                DownloadManager.cancelCurrent();
            }
        };
        DownloadManager broken = DownloadManager.start(context, new PartitionId("se", "p1"),
                new DownloadPlanner(context, () -> "idx"), cancelling);
        assertFalse(broken.download());
        long kept = new File(root, "a.bin.part").length();
        // Some but not all of the 3000 bytes were kept, and idx is absent because the partition
        // did not complete.
        assertTrue(kept > 0 && kept < 3000);
        assertFalse(new File(root, "idx").exists());

        assertTrue(start().download());

        // The resumed download sent exactly one Range header, and it starts at the length of the
        // kept part.
        assertEquals(Arrays.asList("bytes=" + kept + "-"), ranges);
        assertArrayEquals(served.get("a.bin"), stored("a.bin"));
        assertTrue(new File(root, "idx").isFile());
        // The final progress reports the full 3000 bytes of the file.
        assertArrayEquals(new long[] {3000, 3000}, progress.get(progress.size() - 1));
    }

    /**
     * The timeout fails the test if a cancel made while files are still queued leaves download
     * waiting.
     */
    @Test(timeout = 20000)
    public void cancelEndsDownloadWithFilesStillQueued() throws IOException {
        servePartition("a.bin", "b.bin", "c.bin", "d.bin");
        DownloadManager manager = DownloadManager.start(context, new PartitionId("se", "p1"),
                new DownloadPlanner(context, () -> "idx"), (done, total) -> {
                    if (done > 0) {
                        DownloadManager.cancelCurrent();
                    }
                });

        assertFalse(manager.download());
        // The fourth file was never started after the cancel, so it has no partial file.
        assertFalse(new File(root, "d.bin.part").exists());
    }

    @Test
    public void refusesFileWhoseMd5DoesNotMatch() throws IOException {
        servePartition("a.bin", "b.bin");
        // b.bin gets the MD5 of a different body, so its check fails, while a.bin keeps its
        // correct header.
        md5Header.put("b.bin", base64Md5(new byte[] {1}));

        try {
            start().download();
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("b.bin"));
        }
        // The rejected file is not stored and the good one is, but idx is not written.
        assertFalse(new File(root, "b.bin").exists());
        assertArrayEquals(served.get("a.bin"), stored("a.bin"));
        assertFalse(new File(root, "idx").exists());
    }

    @Test
    public void missingFileFailsWithHttpError() throws IOException {
        servePartition("a.bin", "b.bin");
        DownloadManager manager = start();
        // b.bin is removed only after start has returned; the download is then expected to fail
        // with an HttpException that mentions 404.
        served.remove("b.bin");

        try {
            manager.download();
            fail();
        } catch (HttpException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
        assertFalse(new File(root, "idx").exists());
    }

    @Test
    public void stringTransferReadsBody() throws Exception {
        // The non-ASCII text checks that readString decodes the body as UTF-8.
        served.put("greeting", "grüße, 東京".getBytes(StandardCharsets.UTF_8));

        assertEquals("grüße, 東京",
                new StringTransfer(context.client.prepare("greeting")).readString());
        try {
            new StringTransfer(context.client.prepare("nothing")).readString();
            fail();
        } catch (HttpException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }
}
