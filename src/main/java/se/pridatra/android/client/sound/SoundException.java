package se.pridatra.android.client.sound;

/** An exception that may occur when creating sounds. */

public final class SoundException extends Exception {
    /**
     * Creates a SoundException with a message.
     * @param message message.
     */
    public SoundException(String message) {
        // Only a message is carried; there is no cause.
        super(message);
    }
}
