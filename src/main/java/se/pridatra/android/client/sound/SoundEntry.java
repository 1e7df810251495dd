package se.pridatra.android.client.sound;

import java.io.File;

/**
 *
 * Basically just a data structure to hold information about sounds in the sound pool.
 */
public final class SoundEntry {

    /** Reference to owner. */
    final AndroidSoundPlayer owner;

    /** Temporary file backing the sound, if any. */
    public File tempFile;
    /** index in soundpool sound array. */
    public int  index;
    /** duration of sound in msec. */
    public long duration;

    /**
     * Constructor for SoundEntry.
     * @param owner owning sound player
     * @param index SoundEntry index
     * @param duration SoundEntry duration
     */
    public SoundEntry(AndroidSoundPlayer owner, int index, long duration) {
        super();
        this.owner = owner;
        // Starts without a backing file; toString reports only whether one is set. The index is
        // the ID returned by SoundPool.load.
        this.tempFile = null;
        this.index = index;
        this.duration = duration;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder().append("index ").append(index).append(" duration ").append(duration).append(" tempFile? ")
                .append(tempFile != null ? true : false).toString();
    }


}
