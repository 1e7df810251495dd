/*
 * Turns navigation maneuvers into short byte sequences of sound ids, where each byte is an index
 * into soundNames, and passes them to Logger.soundPlayer together with an optional extra-sound
 * listener. The constructor and configure set the static sound folder and language index, and
 * every instance shares them. encodeSound reads the language to choose separators, distance words
 * and action words, and it fills the single pendingSound slot. The play methods drain that slot
 * through takePendingSound right after encoding. When settings.soundToggleOnly is set, the play
 * methods send a beep toggle command instead, and soundFilePath maps a sound id to a file path.
 */
package se.pridatra.sound;

import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.guidance.Maneuver;
import se.pridatra.sound.route.guidance.PlaybackListener;

public final class Sound {
	/**
	 * Order matters because every byte written by encodeSound or sendCommand indexes this array:
	 * 33 is "then", 12 to 19 are "1st" to "8th", and ids from 47 on are stored in the general
	 * folder.
	 */
	public static final String[] soundNames = new String[] {
		"30",
		"50",
		"70",
		"100",
		"150",
		"200",
		"300",
		"400",
		"500",
		"600",
		"1",
		"1point5",
		"1st",
		"2nd",
		"3rd",
		"4th",
		"5th",
		"6th",
		"7th",
		"8th",
		"exit",
		"meters",
		"kilometer",
		"in",
		"turn",
		"bear",
		"keep",
		"left",
		"right",
		"performU",
		"toExitMotorway",
		"mergeOntoMotorway",
		"toDestination",
		"then",
		"atRoundabout",
		"embarkFerry",
		"youHaveReachedYourDestination",
		"take",
		"forkOnThe",
		"special1",
		"special2",
		"special3",
		"special4",
		"special5",
		"special6",
		"special7",
		"special8",
		"speedLimitBeep",
		"wrongWayBeep",
		"signBeep",
		"speedCamera",
		"silent",
		"naviBeep",
		"naviBeep2",
		"roaming",
		"trafficInfo"	
	};
	
	/**
	 * Stays -1 until the first Sound is constructed; because it is static, configuring one
	 * instance changes the language for all of them.
	 */
	private static int languageIndex = -1;
	private static String soundFolder = null;

	
	public Sound(ClientCapabilities capabilities) {
		soundFolder = capabilities.soundFolder;
		setLanguage(capabilities.soundLanguage);
	}	
	
	public final void configure(ClientCapabilities capabilities) {
		soundFolder = capabilities.soundFolder;
		setLanguage(capabilities.soundLanguage);
	}
	
	/**
	 * Maps a language code to the index that encodeSound tests; the indexes do not follow the
	 * order of the codes (lt is 24, ru is 21). An unknown code is logged and falls back to 0, and
	 * a null code throws NullPointerException from equals.
	 */
	private static void setLanguage(String soundCode) {
		if (soundCode.equals("en"))
			languageIndex = 0;
		else if (soundCode.equals("sv"))
			languageIndex = 1;
		else if (soundCode.equals("de"))
			languageIndex = 2;
		else if (soundCode.equals("fr"))
			languageIndex = 3;
		else if (soundCode.equals("it"))
			languageIndex = 4;
		else if (soundCode.equals("es"))
			languageIndex = 5;
		else if (soundCode.equals("fi"))
			languageIndex = 6;
		else if (soundCode.equals("nl"))
			languageIndex = 7;
		else if (soundCode.equals("pt"))
			languageIndex = 8;
		else if (soundCode.equals("dk"))
			languageIndex = 9;
		else if (soundCode.equals("no"))
			languageIndex = 10;
		else if (soundCode.equals("bg"))
			languageIndex = 11;
		else if (soundCode.equals("el"))
			languageIndex = 12;
		else if (soundCode.equals("lt"))
			languageIndex = 24;
		else if (soundCode.equals("ar"))
			languageIndex = 13;
		else if (soundCode.equals("pl"))
			languageIndex = 14;
		else if (soundCode.equals("ru"))
			languageIndex = 21;
		else if (soundCode.equals("cs"))
			languageIndex = 15;
		else if (soundCode.equals("hr"))
			languageIndex = 16;
		else if (soundCode.equals("sl"))
			languageIndex = 17;
		else if (soundCode.equals("hi"))
			languageIndex = 18;
		else if (soundCode.equals("ms"))
			languageIndex = 19;
		else if (soundCode.equals("id"))
			languageIndex = 20;
		else if (soundCode.equals("zh-Hans"))
			languageIndex = 22;
		else if (soundCode.equals("zh-Hant"))
			languageIndex = 23;
		else if (soundCode.equals("tr"))
			languageIndex = 25;
		else {
			Logger.DebugLog.log("ERROR: Sound.setLanguage: Unknown soundCode " + soundCode);
			languageIndex = 0;
		}
	}

	/**
	 * Ids 47 to 55, speedLimitBeep through trafficInfo, are taken from the shared general folder
	 * whatever the language.
	 */
	public static boolean isGeneralSound(int soundId) {
		return soundId >= 47;
	}
	
	/**
	 * Example: id 52 with a leading slash gives "/general/general_naviBeep" followed by the
	 * configured extension; any other id uses soundFolder both as the directory and as the
	 * file-name prefix.
	 */
	public static String soundFilePath(int soundId, boolean includeLeadingSlash) {
		StringBuffer filePath = new StringBuffer();
		String folder = isGeneralSound(soundId) ? "general" : soundFolder;
		
		if (includeLeadingSlash)
			filePath.append("/");
		
		filePath.append(folder);
		filePath.append("/");
		filePath.append(folder + "_" + soundNames[soundId]);
		filePath.append(AppContext.getInstance().config.get("configSoundFileExtension"));
		
		return filePath.toString();
	}

	/**
	 * A single slot: encodeSound queues at most one extra sound at a time, so the play methods
	 * must take it after encoding to leave the slot empty for the next call.
	 */
	private PlaybackListener pendingSound = null;

	private PlaybackListener takePendingSound() {
		// return next pending extra sound (or null if none) and clear its pending status
		PlaybackListener listener = pendingSound;
		pendingSound = null;
		return listener;
	}
	
	/**
	 * Starts from 1 for the last maneuver, adds 3 when rhd is set, then adds a step that depends
	 * on the type. Example: type 32, rhd, not last gives 0+3+4=7; type 44 as the last maneuver
	 * gives 1-1=0.
	 */
	public static int getSoundOffset(Maneuver m, boolean rhd, boolean lastManeuver) {
		int offset = (lastManeuver ? 1 : 0);
		
		if (rhd)
			offset += 3;

		switch (m.getType()) {
		case 12:
		case 28:
			offset++;
			break;
		case 20:
		case 24:
			offset += 3;
			break;
		case 32:
			offset += lastManeuver ? 3 : 4;
			break;
		case 36:
			offset += 4;
			break;
		case 44:
			offset += lastManeuver ? -1 : 1;
			break;
		default:
			offset += 2;
		}
		
		return offset;
	}

	/**
	 * 52 and 53 are the ids of naviBeep and naviBeep2.
	 */
	public final void sendToggle(boolean turnOn) {
		sendCommand(turnOn ? (byte) 52 : (byte) 53, (byte) 0);	
	}
	
	public final void playSound(Maneuver m, int distanceMeters) {	
		// The distance is passed on so that "in" and the distance words can be spoken.
		if (AppContext.getInstance().settings.soundToggleOnly) // only send sound toggle
			sendToggle(true);
		else {
			byte[] value = new byte[25];
			int valueLength = encodeSound(value, 0, distanceMeters, m, false);
			Logger.soundPlayer.play(value, valueLength, takePendingSound());	
		}
	}
	
	public final void playSoundWithNext(Maneuver m, int distanceMeters, Maneuver nextManeuver) {
		if (AppContext.getInstance().settings.soundToggleOnly) // only send sound toggle
			sendToggle(true);
		else {		
			byte[] value = new byte[25];
			// The inner call encodes m from offset 0 and returns its length, which becomes the
			// starting offset for nextManeuver; that second call has distance 0 and
			// nextManeuver=true, so a "then" links the two.
			int valueLength = encodeSound(value, encodeSound(value, 0, distanceMeters, m, false), 0, nextManeuver, true);
			Logger.soundPlayer.play(value, valueLength, takePendingSound());
		}
	}
	
	public final void playSoundBetween(Maneuver m, Maneuver nextManeuver) {
		// Returns while something is playing so that nothing is interrupted; both maneuvers are
		// encoded without a distance.
		if (Logger.soundPlayer.isPlaying())
			return;
		if (AppContext.getInstance().settings.soundToggleOnly) // only send sound toggle
			sendToggle(true);
		else {
			byte[] value = new byte[25];
			int valueLength = encodeSound(value,
					encodeSound(value, 0, 0, m, false), 0, nextManeuver, true);
			Logger.soundPlayer.play(value, valueLength, takePendingSound());
		}
	}
	
	/**
	 * Only the command byte is placed, so the length is 1; parameter is not written, and the
	 * method returns true in every case.
	 */
	public static boolean sendCommand(byte command, byte parameter) {
		byte[] value = new byte[3];
		int valueLength = 0;
		
		value[valueLength++] = command;
		Logger.soundPlayer.play(value, valueLength, null);
		
		return true;
	}
	
	public final void playSound(Maneuver m) {
		// Returns quietly during playback, and it toggles off rather than on. It plays only if
		// encoding produced at least one byte.
		if (Logger.soundPlayer.isPlaying())
			return;
		if (AppContext.getInstance().settings.soundToggleOnly) // only send sound toggle
			sendToggle(false);
		else {
			int valueLength = 0;
			byte[] value = new byte[25];

			valueLength = encodeSound(value, 0, 0, m, false);

			if (valueLength > 0)
				Logger.soundPlayer.play(value, valueLength, takePendingSound());
		}
	}
	
	/**
	 * Appends ids for m starting at valueLength and returns the new length, in this order: "then",
	 * "in", distance, action, and the extra-sound byte. Distance and action words are added only
	 * when languageIndex is 1; other languages get only "then", "in" and the extra byte.
	 */
	private int encodeSound(byte[] value, int valueLength, int distanceMeters, Maneuver m, boolean nextManeuver) {
		boolean hasDistance = distanceMeters != 0;
		boolean hasFerry = (m.getType() == 44);
		
		// Swedish and Danish leave out "then" before some maneuvers without distance
		if (nextManeuver && ((languageIndex != 1 && languageIndex != 9)
				|| hasDistance || !(
						m.getType() == 4
						|| m.getType() == 8
						|| m.getType() == 20
						|| m.getType() == 16
						|| m.getType() == 24
						)))
			value[valueLength++] = 33; // then

		// "in" goes before the distance for Dutch whenever there is a distance, for Lithuanian
		// only with type 44, and for every language except Finnish, Hindi and Turkish when there
		// is a distance and the type is not 44. Hindi gets it after the distance instead.
		if (languageIndex == 7 && hasDistance) { // Dutch
			value[valueLength++] = 23; // in
		} else if (languageIndex == 24 && hasFerry && hasDistance) { // Lithuanian
			value[valueLength++] = 23; // in
		} else if (languageIndex != 6 && languageIndex != 18 && languageIndex != 25 && hasDistance && !hasFerry) {
			// language is NOT Finnish, Hindi or Turkish
			// needs a separator (if it should say distance at all)
			value[valueLength++] = 23; // in
		}
		
		// numbers
		if (hasDistance) {
			// Buckets round to the nearest listed value. Example: 480 m gives 8 ("500") plus
			// "meters", 1000 m gives "1 kilometer", 1500 m gives "1point5 kilometer", and anything
			// under 40 gives "30 meters".
			switch (languageIndex) {
			case 1: // swedish
				if (distanceMeters >= 1200) {
					value[valueLength++] = 11; // 1point5
					value[valueLength++] = 22; // kilometer
				} else if (distanceMeters > 900) {
					value[valueLength++] = 10; // 1
					value[valueLength++] = 22; // kilometer
				} else {
					if			(distanceMeters >= 550)	value[valueLength++] = 9;
					else if (distanceMeters >= 450)	value[valueLength++] = 8;
					else if	(distanceMeters >= 350)	value[valueLength++] = 7;
					else if	(distanceMeters >= 250)	value[valueLength++] = 6;
					else if	(distanceMeters >= 175)	value[valueLength++] = 5;
					else if	(distanceMeters >= 125)	value[valueLength++] = 4;
					else if	(distanceMeters >= 85)	value[valueLength++] = 3;
					else if	(distanceMeters >= 60)	value[valueLength++] = 2;
					else if	(distanceMeters >= 40)	value[valueLength++] = 1;
					else										value[valueLength++] = 0;
					value[valueLength++] = 21; // meters
				}
				break;
			}
		}

		if (!hasFerry && languageIndex == 18 && hasDistance) { // Hindi use in after distance
			value[valueLength++] = 23; // in
		}

		// action text
		switch (languageIndex) {
		case 1: { // swedish specials
			// Direction 2 selects "right"; every other direction selects "left".
			boolean second = m.getDirection() == 2;
			switch (m.getType()) {
			case 4:
				value[valueLength++] = 24; // turn
				// For types 4, 8, 16, 20 and 24 without a distance, Swedish skipped the leading
				// "then" above, and it is inserted here after the verb instead.
				if (!hasDistance && nextManeuver)	// or if NO distance at all ...
					value[valueLength++] = 33; // then
				value[valueLength++] = (byte) (second ? 28 : 27); // right or left
				break;
			case 8:
			case 16:
				value[valueLength++] = 25; // bear

				if (!hasDistance && nextManeuver)	// or if NO distance at all ...
					value[valueLength++] = 33; // then

				value[valueLength++] = (byte) (second ? 28 : 27);
				break;
			case 20:
			case 24:
				value[valueLength++] = 25; // bear

				if (!hasDistance && nextManeuver)	// or if NO distance at all ...
					value[valueLength++] = 33; // then

				value[valueLength++] = (byte) (second ? 28 : 27);
				value[valueLength++] = 30; // toExitMotorway
				break;
			case 36: {
				int firstExit = m.exitNumber;
				int lastExit  = m.exitCount;
				// count from the other side when the exit lies in the far half
				boolean fromOtherSide = firstExit + 1 > ((second ? 0 : 1) + lastExit) / 2;
				int exit;
				if (fromOtherSide)	exit = lastExit - firstExit;
				else			exit = firstExit + 1;
				// take, Nth, fork on the, right or left
				value[valueLength++] = 37;
				value[valueLength++] = (byte) (exit + 11);
				value[valueLength++] = 38;
				value[valueLength++] = (byte) (fromOtherSide ? 28 : 27);
				break;
			}
			// Covers the types without a dedicated Swedish case above, such as 12, 28, 32, 44 and
			// 56.
			default: // use simple rules
				boolean sharp = m.getDirection() == 2;
				switch (m.getType()) {
				case 4:
					value[valueLength++] = 24; // turn
					value[valueLength++] = (byte) (sharp ? 28 : 27);
					break;
				case 8:
				case 16:
					value[valueLength++] = 25; // bear
					value[valueLength++] = (byte) (sharp ? 28 : 27);
					break;
				case 12:
					value[valueLength++] = 31; // mergeOntoMotorway
					break;
				case 20:
				case 24:
					value[valueLength++] = 25; // bear
					value[valueLength++] = (byte) (sharp ? 28 : 27);
					value[valueLength++] = 30; // toExitMotorway
					break;
				case 28:
					value[valueLength++] = 29; // performU
					break;
				case 32:
					// "atRoundabout" is spoken only with a distance or for the follow-up maneuver.
					// Example: exitNumber 2 yields "take", "2nd", "exit".
					if (hasDistance || nextManeuver)
						value[valueLength++] = 34; // atRoundabout
					// take, Nth, exit
					value[valueLength++] = 37;
					value[valueLength++] = (byte) (m.exitNumber + 11);
					value[valueLength++] = 20;
					break;
				case 36: {
					int firstExit = m.exitNumber;
					int lastExit  = m.exitCount;
					boolean fromOtherSide = firstExit + 1 > ((sharp ? 0 : 1) + lastExit) / 2;
					int exit;
					if (fromOtherSide)	exit = lastExit - firstExit;
					else			exit = firstExit + 1;
					// take, Nth, exit, right or left
					value[valueLength++] = 37;
					value[valueLength++] = (byte) (exit + 11);
					value[valueLength++] = 20;
					value[valueLength++] = (byte) (fromOtherSide ? 28 : 27);
					break;
				}
				case 44:
					// toDestination or youHaveReachedYourDestination
					value[valueLength++] = (byte) (hasDistance ? 32 : 36);
					break;
				case 56:
					value[valueLength++] = 35; // embarkFerry
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		
		// custom audio attached to the maneuver can follow the spoken instruction
		PlaybackListener sndListener = m.getExtraSound();
		// The extra sound is considered only when the listener exists, has sound data and the
		// setting enables it.
		if (sndListener != null && sndListener.getSoundData() != null && AppContext.getInstance().settings.isExtraSoundEnabled()) {
			// It is never queued for the follow-up maneuver, and at most twice per maneuver,
			// because the count is incremented each time it is queued.
			if (nextManeuver || m.getExtraSoundCount() >= 2) {
				return valueLength;
			}
			if (pendingSound == null) {
				pendingSound = sndListener;
				// 127 lies beyond the soundNames indexes; it is written in the same step that
				// stores the listener, so the byte and pendingSound reach play together.
				value[valueLength++] = 127;
				m.incrementExtraSoundCount();
			} else {
				// While an earlier listener has not yet been taken, the new one is dropped and
				// only logged.
				Logger.DebugLog.log("extra sound overflow");
			}
		}
		return valueLength;
	}

}
