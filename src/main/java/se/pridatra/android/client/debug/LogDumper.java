/*
 * Runs logcat in dump mode with time-stamped lines, streams its output into a new file in the
 * external storage root and returns that file, or null after logging any failure.
 */
package se.pridatra.android.client.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.os.Environment;
import android.util.Log;

/**
 * The debug menu's "Dump logs to SD": writes this process's log (logcat -d) to a file on the
 * external storage.
 */
public final class LogDumper {
    public static File dumpLogs() {
        // The millisecond time in the name gives each dump its own file.
        File file = new File(Environment.getExternalStorageDirectory(), "navigation-log-" + System.currentTimeMillis() + ".txt");
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            InputStream in = process.getInputStream();
            OutputStream out;
            try {
                // If the file won't open, the logcat stream and process are released here, since
                // the finally below covers only the copy.
                out = new FileOutputStream(file);
            } catch (Exception e) {
                in.close();
                process.destroy();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            Log.e("LogDumper", "Failed to dump the logs to " + file, e);
            return null;
        }
    }
}
