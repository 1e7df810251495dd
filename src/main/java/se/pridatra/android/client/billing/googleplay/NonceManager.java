package se.pridatra.android.client.billing.googleplay;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Generates and tracks the random nonces sent with billing requests.
 */
public final class NonceManager {

    /**
     * SecureRandom makes nonces hard to predict, so responses cannot be matched by guessing.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Shared by all billing calls; nothing here synchronizes access.
     */
    private static HashSet<Long> nonces = new HashSet<Long>();

    /**
     * Generates a random number that will be sent in a request and remembers it.
     *
     * @return the nonce.
     */
    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        nonces.add(nonce);
        return nonce;
    }

    /**
     * Removes a nonce that is no longer needed.
     * @param nonce the nonce to remove
     */
    public static void removeNonce(long nonce) {
        // Removing a nonce that is not present does nothing.
        nonces.remove(nonce);
    }

    /**
     * Verifies that a nonce exists.
     * @param nonce the nonce to check
     * @return true if the nonce exists, false otherwise
     */
    public static boolean isKnownNonce(long nonce) {
        return nonces.contains(nonce);
    }

}
