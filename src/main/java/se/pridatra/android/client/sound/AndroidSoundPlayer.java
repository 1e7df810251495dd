package se.pridatra.android.client.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.Sound;
import se.pridatra.sound.logging.SoundPlayer;
import se.pridatra.sound.route.guidance.PlaybackListener;

/**
 * Plays sounds using SoundPool.
 */
public final class AndroidSoundPlayer implements SoundPlayer {

    /** Holds information about sounds in soundpool. */
    private static SoundPool soundPool;

    /**
     * Contains mapping that is used to map filename to index.
     * HashMap<filename, SoundEntry>
     */
    private static HashMap soundMap;

    /** Used to access application context and assets. */
    private BaseActivity activity;
    /**
     * Wall-clock time in milliseconds until which isPlaying() reports true; 0 means nothing is
     * considered playing.
     */
    private long playingUntil = 0;


    /** Initialize the soundmap used for storing sounds. */
    static {
        // Initiate map to store file path position in soundpool
        soundMap = new HashMap();
    }

    /** Constructor that creates a soundpool if needed. */
    public AndroidSoundPlayer() {
        // The pool and soundMap are static, so every instance shares them; only the first
        // constructor creates the pool, which plays at most two streams at once.
        if (soundPool == null) {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Sets the activity so the SoundPLayer has access to context references.
     * @param activity activity
     */
    public void setActivity(BaseActivity activity) {
        // Must be called before play, since buildPlayback reads the audio service, assets and
        // external files directory from this activity.
        this.activity = activity;
    }


    /**
     * Builds a playback for given sounds. If the sound does not exist in the mapping table then
     * a new entry will be added
     *
     * @param snds byte of sounds from stream.
     * @param length length of snds array.
     * @return poolplayer to be played.
     */
    private AndroidPoolPlayer buildPlayback(byte[] snds, int length) {
        AudioManager mAudioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        long msec;
        SoundEntry item;
        boolean general = true;
        boolean useExternal = AppSettings.getInstance().getSoundSettings().useExternalSounds;
        String externalState = Environment.getExternalStorageState();
        File externalFilesDir = this.activity.getExternalFilesDir(null);


        // Indexed by sound ID and used as the duration whenever it is not measured from the file.
        // An ID outside the table throws, which play catches.
        int[] DURATION_LOOKUP = AppSettings.getInstance().getSoundSettings().soundDurations;

        Vector playlist = new Vector();

        for (int i = 0; i < length; i++) {
            // Check if sound exists
            // Load it if it does not exist in soundMap

            byte sndID = snds[i];

            String f = Sound.soundFilePath(sndID, true);
            // General sounds always come from assets; other sounds come from external storage only
            // when external sounds are enabled.
            general = Sound.isGeneralSound(sndID);

            // Any path not ending in ".ogg" gets its last three characters replaced, e.g.
            // "snd/a.wav" becomes "snd/a.mp3", so the path must have at least three characters.
            if (!f.endsWith(".ogg")) {
                f = f.substring(0, f.length() - 3) + "mp3";
            }

            // The key is the final, possibly renamed, path, so each file is loaded into the shared
            // pool once for all calls and instances.
            if (!soundMap.containsKey(f)) {
                msec = DURATION_LOOKUP[sndID];
                int soundId;
                if (general || !useExternal) {
                    AssetFileDescriptor fd = openAsset(f);
                    try {
                        // Honeycomb and later measure the real length; a failed measurement gives 0
                        // rather than the table value.
                        msec = DeviceInfo.hasHoneycomb ? getDurationFromDescriptor(fd) : msec;
                        soundId = soundPool.load(fd, 1);
                    } finally {
                        if (fd != null) {
                            try {
                                fd.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                } else {
                    // An unreadable sound is skipped: it is neither mapped nor added to the
                    // playlist, so a later call tries to load it again.
                    if (externalState.equals(Environment.MEDIA_MOUNTED)) {
                        File soundFile = new File(externalFilesDir.getAbsolutePath() + "/" + f);
                        msec = DeviceInfo.hasHoneycomb ? getDurationFromFile(soundFile) : msec;
                        soundId = soundPool.load(soundFile.getAbsolutePath(), 1);
                    } else {
                        // External storage is not mounted, so the sound can not be read
                        continue;
                    }
                }

                // Creates a SoundEntry which identifies
                // SoundPool index and duration, index is a consecutive number
                // used by soundPool to identify a sound.
                item = new SoundEntry(this, soundId, msec);

                // Save file to map for later reference
                soundMap.put(f, item);

                playlist.add(item);
            } else {
                playlist.add(soundMap.get(f));
            }
        }

        if (AppConfig.debug) {
            logPlaylist(playlist);
            logSoundMap();
        }
        // The playlist keeps input order, minus any sounds that were skipped.
        AndroidPoolPlayer playback = new AndroidPoolPlayer(soundPool, playlist, mAudioManager);
        return playback;
    }

    /**
     * Return the length of a sound file in milliseconds.
     *
     * @param sound the file descriptor for the sound file
     * @return length of sound in milliseconds, or 0 on failure.
     */
    private static long getDurationFromDescriptor(AssetFileDescriptor sound) {
        // The player is only used to read the duration and is released in finally on every path;
        // any exception yields 0.
        MediaPlayer player = new MediaPlayer();
        long duration = 0;


        // Open sound file for reading
        try {
            // Read as mediastream to be able to get duration from mp3
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(100, 100);
            player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            player.prepare();
            // MediaPlayer reports duration in milliseconds.
            duration = player.getDuration();

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            player.release();
        }
        // return the length of sound
        return duration;
    }

    /**
     * Return the length of a sound file in milliseconds.
     *
     * @param sound the sound file
     * @return length of sound in milliseconds, or 0 on failure.
     */
    private static long getDurationFromFile(File sound) {
        // The stream stays open through prepare() because the player reads from its descriptor; it
        // is closed after the player is released.
        MediaPlayer player = new MediaPlayer();
        long duration = 0;
        FileInputStream fis = null;

        // Open sound file for reading
        try {
            // Read as mediastream to be able to get duration from mp3
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(100, 100);
            fis = new FileInputStream(sound);
            player.setDataSource(fis.getFD());
            player.prepare();
            duration = player.getDuration();

        } catch (Exception ex) {
            Log.e("getDuration", "Error creating media player path: " + sound.getAbsolutePath(), ex);
            ex.printStackTrace();

        } finally {
            player.release();
            try {
                fis.close();
            } catch (Exception ignore) {
            }
        }
        // return the length of sound
        return duration;
    }

    /**
     * Resolve the filename into a FileDescriptor for Android.
     *
     * @param filePath the name of the file
     * @return FileDescriptor for the file, or null if it could not be opened
     */
    private AssetFileDescriptor openAsset(String filePath) {
        AssetFileDescriptor fd = null;
        try {
            // Asset names are relative to the assets root, so a leading slash is dropped:
            // "/snd/a.ogg" opens "snd/a.ogg".
            if (filePath.startsWith("/")) {
                fd = activity.getAssets().openFd(filePath.substring(1));
            } else {
                fd = activity.getAssets().openFd(filePath);
            }
        } catch (IOException ioe) {
            Log.e("AndroidSoundPlayer", "getResourceAsFileDescriptor", ioe);
        }
        return fd;
    }

    @Override
    public boolean isPlaying() {
        long now = System.currentTimeMillis();
        // Busy state is purely time-based; the pool is never queried.
        return playingUntil > now;
    }

    /** Muted, play() plays nothing; kept in the settings. */
    public void setMuted(boolean muted) {
        AppSettings.getInstance().muted = muted;
    }

    public boolean isMuted() {
        return AppSettings.getInstance().muted;
    }

    /**
     * Lets the next play() start at once instead of waiting for playingUntil to pass.
     */
    public void clearPlayingUntil() {
        playingUntil = 0;
    }


    /**
     * Play the sounds. If there are multiple sounds in byte array then
     * they will be played in a playlist.
     *
     * @param snds : sounds to play.
     * @param numSnds : number of sounds
     * @param listener : listener notified before playback starts, may be null.
     */
    @Override
    public void play(byte[] snds, int numSnds, PlaybackListener listener) {

        if (AppConfig.debug) {
            Log.d("AndroidSoundPlayer", "isMuted: " + AppSettings.getInstance().muted);
        }
        // When muted nothing happens and the listener is not notified.
        if (!AppSettings.getInstance().muted) { // Only start playing if sound is enabled

            AndroidPoolPlayer player;

            if (AppConfig.debug) {
                Log.d("AndroidSoundPlayer", "play sound length " + numSnds);
                for (int i = 0; i < numSnds; i++) {
                    Log.d("AndroidSoundPlayer", Sound.soundFilePath(snds[i], false));
                }
            }

            // A request made while busy is dropped, not queued.
            if (isPlaying()) {
                if (AppConfig.debug) {
                    Log.d("AndroidSoundPlayer", "Sound has not been played, some other sound is already playing");
                }
            } else {
                try {
                    // Set before the listener and build run, so any play() during them sees the
                    // player as busy; reserves a fixed 10000 ms regardless of sound lengths.
                    playingUntil = System.currentTimeMillis() + 10000;
                    if (listener != null) {
                        // The listener is told before the playback is built, so it runs even if
                        // building later fails.
                        listener.onPlaybackStart();
                        player = buildPlayback(snds, numSnds);
                        player.start();

                    } else {
                        player = buildPlayback(snds, numSnds);
                        player.start();
                    }
                } catch (Exception e) {
                    // Clears the reservation so a failure does not block the next request for 10
                    // seconds.
                    playingUntil = 0;
                    Log.e("AndroidSoundPlayer", "Failed to play sound", e);
                }

            }
        }
    }


    /** Prints playlist to logcat. */
    private static void logPlaylist(Vector playlist) {
        Log.d("AndroidSoundPlayer", "Printing playlist");
        for (int i = 0; i < playlist.size(); i++) {
            SoundEntry soundEntry = (SoundEntry) playlist.elementAt(i);
            Log.d("AndroidSoundPlayer", soundEntry.toString());

        }
    }

    /** Prints soundMap to logcat. */
    private static void logSoundMap() {
        Log.d("AndroidSoundPlayer", "Printing soundMap");
        Set set = soundMap.keySet();
        String key = "";
        Iterator it = set.iterator();
        SoundEntry item;
        while (it.hasNext()) {
            key = (String) it.next();
            item = (SoundEntry) soundMap.get(key);
            Log.d("AndroidSoundPlayer", "key " + key + " item " + item);
        }
    }
}
