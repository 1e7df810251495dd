/*
 * Downloads one file as a Runnable on the manager's executor. It opens the prepared connection,
 * writes the body to storage through the abortable copy loop, finishes the file and reports an
 * outcome to the shared session. A 206 reply appends to the existing file and counts its stored
 * length as progress; any other reply writes the file from the start.
 */
package unnamed;

import com.core.download.net.ConnectionDetails;
import com.core.download.net.HttpException;
import com.core.download.net.Response;

import java.io.IOException;
import java.io.OutputStream;

final public class DownloadTask extends AbortableTransfer implements Runnable {
    private final String fileName;
    private final FileStorage storage;
    private final DownloadSession session;
    private final AbortFlag abortFlag;

    private OutputStream output = null;
    private IOException closeError = null;

    public DownloadTask(FileStorage storage,
            ConnectionDetails connectionDetails,
            String fileName,
            DownloadSession session,
            AbortFlag abortFlag) {
        super(connectionDetails, abortFlag);
        this.fileName = fileName;
        this.session = session;
        this.storage = storage;
        this.abortFlag = abortFlag;
    }

    /**
     * Flush and close each have their own try, so a failed flush still closes the stream. The
     * first error is kept, and run rethrows it only if the copy itself succeeded.
     */
    private void closeOutput() {
        try {
            if (output != null) {
                output.flush();
            }
        } catch (IOException e) {
            closeError = e;
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            if (closeError == null) {
                closeError = e;
            }
        }
    }

    @Override
    public final void consume(byte[] buffer, int length) throws IOException {
        output.write(buffer, 0, length);

        try {
            session.addBytes(length);
        } catch (Throwable t) {
        }
    }

    @Override
    public final void run() {
        try {
            // The flag is checked before connecting, so no request is sent once it is set, yet the
            // session still gets an outcome for this file.
            if (abortFlag.isSet()) {
                DownloadSession.logInfo("cancelling download of " + fileName);
                session.markCancelled(fileName);
                return;
            }

            DownloadSession.logInfo("opening connection to download " + fileName);
            Response response = open();

            // The header is read before the body. Without it the checksum is empty, and the file
            // counts as completed without verification.
            String md5checksumBase64 = response.getHeader("Content-MD5");
            boolean resuming = false;

            try {
                // 206 Partial Content: the server continues an earlier download.
                resuming = response.getStatus() == 206;

                if (resuming) {
                    // The stored length is counted as progress at once, so the reported total
                    // includes bytes fetched earlier.
                    long resumeAt = storage.length(fileName);
                    session.addBytes(resumeAt);
                    output = storage.openForAppend(fileName);
                } else {
                    output = storage.openForWrite(fileName);
                }

                try {
                    DownloadSession.logInfo("downloading " + fileName + " (resume = " + resuming + ")");
                    execute(response);
                    DownloadSession.logInfo("finished downloading " + fileName);
                } finally {
                    closeOutput();
                }

                if (closeError != null) {
                    throw closeError;
                }
                // finishWrite runs only after a successful copy and close, so an abort or failure
                // leaves it undone.
                storage.finishWrite(fileName);
            } finally {
                response.close();
            }

            addChecksum(session, fileName, md5checksumBase64);

        } catch (HttpException ex) {
            synchronized (session.lock) {
                DownloadSession.logError("failed to download file " + fileName, ex);
                session.httpErrors.addElement(ex);
                session.lock.notifyAll();
            }
        } catch (IOException ex) {
            session.markFailed(fileName, ex);
        } catch (InterruptedException ex) {
            session.markCancelled(fileName);
        } catch (Throwable t) {
            session.markFailed(fileName, new IOException(t.getMessage()));
        }
    }

    private void addChecksum(DownloadSession session, String fileName, String checksumBase64) {
        byte[] checksum = null;

        // A missing header and a header that decodes to zero bytes both put the file in completed,
        // unchecked.
        if (checksumBase64 == null) {
            checksum = new byte[0];
        } else {
            checksum = Base64Decoder.getInstance().decode(checksumBase64);
        }

        synchronized (session.lock) {
            if (checksum.length > 0) {
                session.bytesVerified += session.manifest.files.sizeOf(fileName);
                session.checksums.put(fileName, checksum);
            } else {
                session.completed.addElement(fileName);
            }
            session.lock.notifyAll();
        }
    }
}
