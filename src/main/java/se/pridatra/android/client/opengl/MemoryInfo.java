package se.pridatra.android.client.opengl;

/** Extra memory figures a part can add to MemoryDebugLogger's log line. */
public interface MemoryInfo {
    String getSummary();
}
