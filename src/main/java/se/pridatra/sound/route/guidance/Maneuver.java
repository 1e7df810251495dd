package se.pridatra.sound.route.guidance;

/**
 * One instruction of the guidance: its type (a turn, a roundabout, 44 a ferry), its direction
 * (2 is sharp or second), the street it leads into and, in a roundabout, the exit to take of
 * exitCount. It may carry extra audio, played at most twice.
 */
public class Maneuver {
    public String streetName;
    public int type;
    public int direction;
    public int side;
    public int exitNumber;
    public int exitCount;
    public PlaybackListener extraSound;
    private int extraSoundCount;

    public final int getType() {
        return type;
    }

    public final int getDirection() {
        return direction;
    }

    public final int getSide() {
        return side;
    }

    public final PlaybackListener getExtraSound() {
        return extraSound;
    }

    public final int getExtraSoundCount() {
        return extraSoundCount;
    }

    public final void incrementExtraSoundCount() {
        extraSoundCount++;
    }

    /** The same instruction: type, direction, side, exit and street. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Maneuver)) {
            return false;
        }
        Maneuver m = (Maneuver) o;
        return type == m.type && direction == m.direction && side == m.side && exitNumber == m.exitNumber
                && exitCount == m.exitCount && (streetName == null ? m.streetName == null : streetName.equals(m.streetName));
    }

    @Override
    public int hashCode() {
        return type * 31 + exitNumber;
    }
}
