/*
 * Copies a response body through a 1024-byte buffer into the subclass's consume method. Before
 * each chunk it checks an abort flag that other code can set, so the copy can be stopped between
 * chunks.
 */
package unnamed;

import com.core.download.net.ConnectionDetails;
import com.core.download.net.Response;

import java.io.IOException;

public abstract class AbortableTransfer extends Transfer {
    private final AbortFlag abortFlag;

    public AbortableTransfer(ConnectionDetails connectionDetails, AbortFlag abortFlag) {
        super(connectionDetails);

        if (abortFlag == null) {
            throw new NullArgumentException("abortFlag");
        }

        this.abortFlag = abortFlag;
    }

    @Override
    protected final void transfer(Response response) throws IOException, InterruptedException {
        final byte[] copyBuffer = new byte[1024];

        // The flag is checked only between reads, so a read that is already blocked is not cut
        // short. A set flag ends the loop with an InterruptedException instead of a normal return.
        while (!abortFlag.isSet()) {
            int bytesRead = response.read(copyBuffer);

            if (bytesRead == -1) {
                return;
            } else {
                consume(copyBuffer, bytesRead);
            }
        }

        throw new InterruptedException("operation canceled");
    }

    protected abstract void consume(byte[] buffer, int length) throws IOException;
}
