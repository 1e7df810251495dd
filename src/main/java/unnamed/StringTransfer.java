/*
 * Reads a whole response body into memory and returns it decoded as UTF-8. Its abort flag is
 * created inline and never exposed, so the copy runs to the end of the stream. readString closes
 * the response even when the copy fails.
 */
package unnamed;

import com.core.download.net.ConnectionDetails;
import com.core.download.net.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class StringTransfer extends AbortableTransfer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StringTransfer(ConnectionDetails connectionDetails) {
        super(connectionDetails, new AbortFlag());
    }

    @Override
    protected final void consume(byte[] buffer, int length) {
        this.buffer.write(buffer, 0, length);
    }

    public final String readString() throws IOException, InterruptedException {
        Response response = open();

        try {
            execute(response);
        } finally {
            response.close();
        }

        return new String(buffer.toByteArray(), "UTF-8");
    }
}
