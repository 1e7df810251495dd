package se.pridatra.sound.logging;

import se.pridatra.sound.route.guidance.PlaybackListener;

/** Plays a sequence of sound clips, given as clip numbers. */
public interface SoundPlayer {
    void play(byte[] sounds, int count, PlaybackListener listener);

    boolean isPlaying();
}
