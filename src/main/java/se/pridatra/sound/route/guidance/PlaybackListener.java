package se.pridatra.sound.route.guidance;

/** Extra audio played after a spoken instruction; told when its playback starts. */
public interface PlaybackListener {
    /** The audio to play, or null when there is none. */
    byte[] getSoundData();

    void onPlaybackStart();
}
