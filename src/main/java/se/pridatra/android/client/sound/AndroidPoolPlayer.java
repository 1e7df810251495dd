/*
 * Plays a list of sound-pool clips one after another on its own thread, waiting after each one for
 * its duration. run asks for transient music focus and solos the music stream, then plays each
 * SoundEntry, trying up to three times. It then starts a ReleaseFocusThread to give focus back.
 * Finally it unloads and deletes every clip that has a temp file.
 */
package se.pridatra.android.client.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.Date;
import java.util.Vector;

import se.pridatra.android.client.config.AppConfig;

public final class AndroidPoolPlayer extends Thread implements AudioManager.OnAudioFocusChangeListener {
	
	private Vector clips;
	private SoundPool soundPool;
	AudioManager audioManager;
	
	public AndroidPoolPlayer(SoundPool soundPool, Vector clips,
			AudioManager audioManager) {
		this.soundPool = soundPool;
		this.clips = clips;
		this.audioManager = audioManager;
	}

	@Override
	public final void run() {
		setPriority(MAX_PRIORITY);
		
		//Request audio focus for playback
		if(AppConfig.debug) Log.d("AndroidPoolPlayer","AndroidPoolPlayer Request AudioFocus");
		int result = audioManager.requestAudioFocus(this,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request transient focus.
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
			Log.e("AndroidPoolPlayer","requestAudioFocus failed: "+result);			
		}
		
		// prevDelay holds the previous clip's duration, so the sleep before each clip lets the one
		// before it finish; the first clip plays at once.
		long prevDelay=0;
		long totalTime=0;
		long now = new Date().getTime();
		audioManager.setStreamSolo(  AudioManager.STREAM_MUSIC, true);
		for (int idx = 0; idx < clips.size(); idx++) {
			try {
				if(prevDelay>0) {
					if(AppConfig.debug) Log.d("AndroidPoolPlayer","sleeping: "+prevDelay+" total time "+(new Date().getTime() - now)+" delay "+totalTime);
					sleep(prevDelay);
					if(AppConfig.debug) Log.d("AndroidPoolPlayer","slept: "+prevDelay+" total time "+(new Date().getTime() - now)+" delay "+totalTime);
				}
				
				
				
				SoundEntry soundEntry = (SoundEntry) clips.get(idx);
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The pool's level is a share of the stream's volume: 1 plays at the volume the user set.
				float level = 1;
				// Keep the volume low while a call is active, as at the stream's volume 1
				if((audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) && volume > 1){
					// Example: stream volume 5 gives level 0.2.
					level = (float) 1 / volume;
				}
				// Try playing up to three times
				for(int i = 0 ; i< 3; i++){
					if (AppConfig.debug)
						Log.d("AndroidPoolPlayer", "Play sound using the sound pool "+soundEntry);
					// play returns 0 on failure, so any other value ends the retries; after three
					// failures the clip is skipped, but its duration still counts.
					if (soundPool.play(soundEntry.index, level, level, 1, 0,
							(float) 1.0) != 0) { 						
						break;
					} else {
						Log.w("AndroidPoolPlayer","playing failed. Try again.");			
					}
					
					sleep(200);
				}
				prevDelay = soundEntry.duration;
				totalTime+=prevDelay;
			} catch (InterruptedException e) {
				Log.w("AndroidPoolPlayer", "AndroidPoolPlayer.start Failed to play media", e);
			}
		}
		if (AppConfig.debug) {
			long delta = new Date().getTime() - now;
			Log.d("AndroidPoolPlayer","stop"+delta+" delay"+totalTime);
		}
		// The loop never waits for the last clip, so focus is released after twice its duration.
		new ReleaseFocusThread(this, prevDelay*2).start();
		
		if(AppConfig.debug)Log.d("AndroidPoolPlayer","Cleaning tempfiles");
		for (int idx = 0; idx < clips.size(); idx++) {
			SoundEntry soundEntry = (SoundEntry) clips.get(idx);
			if(soundEntry.tempFile!=null){
				//unload all sounds from soundpool
				soundPool.unload(soundEntry.index);
				
				//delete the temp file
				soundEntry.tempFile.delete();
				// Nulling tempFile lets any later cleanup pass skip this entry.
				soundEntry.tempFile = null;
			}
			
		}
		if (AppConfig.debug) Log.d("AndroidPoolPlayer","run returned");
	}

	/**
	 * Focus changes are only logged; playback goes on unchanged.
	 */
	public void onAudioFocusChange(int focusChange) {
		Log.d("AndroidPoolPlayer", "onAudioFocusChange "+focusChange);
	}
}
