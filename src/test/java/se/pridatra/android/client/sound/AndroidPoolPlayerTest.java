/*
 * Records the clip ids that Sound picks for a maneuver by putting a recording player in
 * Logger.soundPlayer. It then plays those clips through AndroidPoolPlayer on a SoundPool and
 * checks the order of playback and that the player is the listener both when audio focus is
 * requested and when it is abandoned. The second test compares the volume of a prompt in normal
 * mode with one during a call.
 */
package se.pridatra.android.client.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.ClientCapabilities;
import se.pridatra.sound.Sound;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.logging.SoundPlayer;
import se.pridatra.sound.route.guidance.Maneuver;
import se.pridatra.sound.route.guidance.PlaybackListener;

@RunWith(RobolectricTestRunner.class)
public class AndroidPoolPlayerTest {

    @Test
    public void aManeuversClipsPlayFromTheAssetsInOrderUnderAudioFocus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        final List<Byte> clipIds = new ArrayList<Byte>();
        // The recording player keeps only the first count bytes of the array and reports that
        // nothing is playing.
        Logger.soundPlayer = new SoundPlayer() {
            public void play(byte[] sounds, int count, PlaybackListener listener) {
                for (int i = 0; i < count; i++) {
                    clipIds.add(sounds[i]);
                }
            }

            public boolean isPlaying() {
                return false;
            }
        };
        Maneuver turnRight = new Maneuver();
        turnRight.type = 4;
        turnRight.direction = 2;
        // A maneuver of type 4 and direction 2, at a distance of 500, with "sv" capabilities.
        new Sound(new ClientCapabilities("sv")).playSound(turnRight, 500);

        // in, 500, meters, turn, right: each a clip in the assets, loaded into the pool
        assertEquals("[23, 8, 21, 24, 28]", clipIds.toString());
        SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        Vector<SoundEntry> clips = new Vector<SoundEntry>();
        List<String> paths = new ArrayList<String>();
        for (byte id : clipIds) {
            String path = Sound.soundFilePath(id, false);
            // Opening the asset throws if the path is missing, so each clip is proven to be in the
            // assets.
            app.getAssets().open(path).close();
            paths.add(path);
            // The id that pool.load returns is stored as the entry's index, which is what playback
            // must use.
            clips.add(new SoundEntry(null, pool.load(path, 1), 1));
        }
        Logger.soundPlayer = new AndroidSoundPlayer();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AndroidPoolPlayer player = new AndroidPoolPlayer(pool, clips, audio);
        // run plays the clips on the test thread.
        player.run();

        // The shadow keeps its playback list in a field without a getter, so it is read by
        // reflection.
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(clips.size(), played.size());
        for (int i = 0; i < clips.size(); i++) {
            // Playback order must equal clip order; the path is the failure message.
            assertEquals(paths.get(i), clips.get(i).index, played.get(i).soundId);
        }
        ShadowAudioManager shadowAudio = shadowOf(audio);
        assertSame(player, shadowAudio.getLastAudioFocusRequest().listener);
        // Abandoning focus can happen later on another thread, so the test polls up to 100 times
        // every 20 ms, 2 s at most.
        for (int wait = 0; wait < 100 && shadowAudio.getLastAbandonedAudioFocusListener() == null; wait++) {
            Thread.sleep(20);
        }
        assertSame(player, shadowAudio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aPromptDuringACallPlaysLowAndOtherwiseAtTheStreamsVolume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With the music stream at volume 7, a normal prompt plays at full volume, 1.0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        Vector<SoundEntry> clips = new Vector<SoundEntry>();
        clips.add(new SoundEntry(null, pool.load("sv/sv_in.mp3", 1), 1));

        new AndroidPoolPlayer(pool, clips, audio).run();
        // The second run happens during a call; the mode is reset afterwards.
        audio.setMode(AudioManager.MODE_IN_CALL);
        new AndroidPoolPlayer(pool, clips, audio).run();
        audio.setMode(AudioManager.MODE_NORMAL);

        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        // Playback 1, the one during the call, plays at 1/7 ≈ 0.143, while playback 0 plays at
        // exactly 1.
        assertEquals(1f / 7, played.get(1).leftVolume, 1e-6f);
        assertEquals(1f, played.get(0).leftVolume, 0f);
    }
}
