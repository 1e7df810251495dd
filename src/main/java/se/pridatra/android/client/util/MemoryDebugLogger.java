package se.pridatra.android.client.util;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

import se.pridatra.android.client.opengl.MemoryInfo;

/**
 * Memory debugging utility
 * */
public final class MemoryDebugLogger {

    private static HashMap logCache = new HashMap();

    /**
     * last time some log statement was shown
     */
    public static long lastLogTime = 0;

    public static void init() {

    }

    public static void shutdown() {

    }

    /** Logs the memory the bitmaps take: their pixels live in the native heap. */
    public static void logBitmaps() {
        Log.d("BitmapMap", "bitmapfix: bitmaps in the native heap: " + Debug.getNativeHeapAllocatedSize() / 1024 + " kB");
    }

    /**
     * Logs native heap and VM memory usage, at most once every two seconds
     *
     * @param key the class the log line is tagged with
     * @param memoryInfo optional extra memory information to log
     */
    public static void logMemory(Class key, MemoryInfo memoryInfo) {
        long time = System.currentTimeMillis();

        // Calls inside the 2000 ms window are dropped, not queued.
        if (time - lastLogTime > 2000) {
            lastLogTime = time;

            // 1048576 is the number of bytes per MiB.
            Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double(1048576);
            Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
            Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            // Log memory info about this class
            Log.d("BitmapMap", "bitmapfix: debug. =================================");
            Log.d("BitmapMap", "bitmapfix: debug."
                    + "heap native: allocated " + df.format(allocated) + "MB "
                    + "of " + df.format(available) + "MB (" + df.format(free) + "MB free) in ["
                    + key.getName().replaceAll("se.pridatra.android.client.", "") + "]");

            // Integer division runs before the conversion to Double, so these values are whole MB
            // shown with ".00".
            Log.d("BitmapMap", "bitmapfix: debug."
                    + "memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576))
                    + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576))
                    + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

            Log.d("BitmapMap", "bitmapfix: " + "nativeHeap:" + Debug.getNativeHeapAllocatedSize()
                    + " nativeHeapFree:" + Debug.getNativeHeapFreeSize()
                    + " nativeHeapSize:" + Debug.getNativeHeapSize());

            if (memoryInfo != null) {
                Log.d("BitmapMap", "bitmapfix: debug. " + memoryInfo.getSummary());
            }
        }
    }
}
