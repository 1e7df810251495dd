/*
 * Waits the given delay on its own thread, then clears the sound player's playing-until state,
 * gives up the audio focus the player asked for and turns off music-stream solo. The cleanup sits
 * in finally, so it runs even when the sleep is interrupted.
 */
package se.pridatra.android.client.sound;

import android.media.AudioManager;
import android.util.Log;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.sound.logging.Logger;

final class ReleaseFocusThread extends Thread {
		
		final long delayMillis;
		final AndroidPoolPlayer player;

		ReleaseFocusThread(AndroidPoolPlayer player, long delayMillis) {
			this.player = player;
			this.delayMillis = delayMillis;
		}

		public final void run() {
			try {
				sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if(AppConfig.debug) Log.d("AndroidPoolPlayer","AndroidPoolPlayer Release AudioFocus");
				((AndroidSoundPlayer) Logger.soundPlayer).clearPlayingUntil();
				int result = player.audioManager.abandonAudioFocus(player);
				if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					Log.e("AndroidPoolPlayer","abandonAudioFocus failed!");			
				}				
				player.audioManager.setStreamSolo(  AudioManager.STREAM_MUSIC, false);
			}
		}
		
	}
