package se.pridatra.android.config;

/**
 * The client's build constants, by index. Index 64 is the client's id, sent with the request for
 * the shop's catalogue; this build is client 0.
 */
public final class ClientConfig {
    public static final int[] values = new int[65];

    private ClientConfig() {
    }
}
