/*
 * Base for transfers: open asks the connection details for a response, and execute hands that
 * response to the subclass's transfer method. Callers open, then execute, then close the response
 * themselves.
 */
package unnamed;

import com.core.download.net.ConnectionDetails;
import com.core.download.net.Response;

import java.io.IOException;

public abstract class Transfer {
    private final ConnectionDetails connectionDetails;

    public Transfer(ConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public final Response open() {
        return connectionDetails.open();
    }

    protected abstract void transfer(Response response) throws IOException, InterruptedException;

    public final void execute(Response response) throws IOException, InterruptedException {
        transfer(response);
    }
}
