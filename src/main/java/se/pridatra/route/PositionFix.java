/*
 * Represents one position reading on top of GeoPoint, with heading, speed, a status code and
 * bookkeeping counters. As toString names them, the status codes are 0 valid, 1 invalid, 2
 * disconnected, 3 simulated and 4 tunnel, and isUsable, isValid and isSimulated test these. A
 * compact byte form holds latitude and longitude in units of 1/100000 degree, heading as a short,
 * and speed in tenths. The heading helpers compare angles in degrees, wrapped once toward plus or
 * minus 180.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.map.TextUtil;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;

public final class PositionFix extends GeoPoint {
    public int heading;
    public float distance;
    public float speed;
    public byte status;
    public int count;
    public long timestamp;
    public int sequence;
    public int flags;
    public int index;
    public float offset;
    public int retries;
    public int age;

    public PositionFix() {
        heading = -1;
        distance = 0;
        speed = -1;
        status = 0;
        count = 0;
        timestamp = 0;
        sequence = 0;
        this.flags = 0;
        this.index = -1;
        this.offset = 0;
        this.retries = 0;
        this.age = 0;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Unlike the no-argument constructor, this one leaves timestamp at 0.
     */
    public PositionFix(float lat, float lon, int heading) {
        super(lat, lon);
        this.heading = -1;
        distance = 0;
        speed = -1;
        status = 0;
        count = 0;
        timestamp = 0;
        sequence = 0;
        this.flags = 0;
        this.index = -1;
        this.offset = 0;
        this.retries = 0;
        this.age = 0;
        this.heading = heading;
    }

    public PositionFix(long ts) {
        heading = -1;
        distance = 0;
        speed = -1;
        status = 0;
        count = 0;
        timestamp = 0;
        sequence = 0;
        this.flags = 0;
        this.index = -1;
        this.offset = 0;
        this.retries = 0;
        this.age = 0;
        this.timestamp = ts;
    }

    /**
     * Reads two ints and divides each by 100000, so 5912345 becomes 59.12345; then heading as a
     * short, and speed from a short in tenths, with 123 giving 12.3.
     */
    private PositionFix(ByteArrayReader in, boolean halfRes) {
        heading = -1;
        distance = 0;
        speed = -1;
        status = 0;
        count = 0;
        timestamp = 0;
        sequence = 0;
        this.flags = 0;
        this.index = -1;
        this.offset = 0;
        this.retries = 0;
        this.age = 0;
        this.lat = in.readInt() / 100000f;
        this.lon = in.readInt() / 100000f;
        this.heading = in.readShort();
        this.speed = in.readShort() / 10f;
    }

    /**
     * Decodes toBytes output, then marks the fix as disconnected with the current time and
     * replaces the decoded speed with 0.
     */
    public PositionFix(byte[] bytes) {
        this(new ByteArrayReader(bytes, false), false);
        this.timestamp = System.currentTimeMillis();
        this.status = 2;
        this.speed = 0;
    }

    public final byte[] toBytes() throws IOException {
        ByteWriter out = new ByteWriter();
        out.writeInt(this.getLatInt());
        out.writeInt(this.getLonInt());
        out.writeShort(this.heading);
        // Speed is truncated to tenths, so 12.37 is written as 123.
        out.writeShort((int)(this.speed * 10));
        return out.toByteArray();
    }

    public final boolean isUsable() {
        // Status 1 is never usable, status 0 only while age is at most 100, and any other status
        // always is.
        return this.status != 1 && (this.status != 0 || this.age <= 100);
    }

    @Override
    public final boolean isValid() {
        // True for status 0, 3 and 4.
        return this.status == 0 || this.isSimulated() || this.status == 4;
    }

    public final boolean isSimulated() {
        return this.status == 3 || this.status == 4;
    }

    public final void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Signed turn from this heading to b, wrapped once: heading 350 and b 10 give -340, then 20.
     * The result lands in -180..180 only when the raw difference is within -540..540.
     */
    public final int angleDiff(int b) {
        int diff = b - this.heading;
        if (diff < -180) diff += 360;
        else if (diff > 180) diff -= 360;
        return diff;
    }

    public final int absAngleDiff(int b) {
        return Math.abs(this.angleDiff(b));
    }

    /**
     * For headings 0 to 359 the result stays in 0 to 359: heading 0 gives 90, and heading 180
     * gives -90, then 270.
     */
    public final int compassHeading() {
        int h = 90 - this.heading;
        if (h < 0) { h += 360; }
        return h;
    }

    public final boolean isFast() {
        // Strictly greater than 70, in whatever units speed holds.
        return this.speed > 70;
    }

    public final boolean isInRange() {
        // Latitude must lie strictly inside plus or minus 85, while longitude may equal plus or
        // minus 180.
        return this.lat > -85 && this.lat < 85 && this.lon >= -180 && this.lon <= 180;
    }

    @Override
    public final boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    public final String getStatusText() {
        // Config mode 2 overrides the status text; otherwise status 2 has its own text and every
        // other status shares one.
        return AppContext.getInstance().config.mode == 2 ? Logger.Strings.get(57) : (this.status == 2 ? Logger.Strings.get(56) : Logger.Strings.get(55));
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        switch (this.status) {
            case 0:
                sb.append("Valid ");
                break;
            case 1:
                sb.append("Invalid ");
                break;
            case 4:
                sb.append("Tunnel ");
                break;
            case 2:
                sb.append("Disconnected ");
                break;
            case 3:
                sb.append("Simulated ");
                break;
            default:
                break;
        }
        sb.append(this.lat).append(" ").append(this.lon).append(" ")
                .append(this.speed).append(" ").append(this.heading).append(" ").append(this.age);
        return sb.toString();
    }

    /**
     * Returns how far the bearing from the first point to the second differs from this heading,
     * not the bearing itself. The longitude difference is scaled by the cosine of the mean
     * latitude so east and north steps compare evenly. When both points coincide, -1000 is passed
     * on; with heading 90 that gives -1090, wrapped once to -730, so 730 is returned.
     */
    public final int bearingTo(float lat1, float lon1, float lat2, float lon2) {
        float dx = (lon2 - lon1) * TextUtil.cosApprox((lat1 + lat2) / 2f);
        float dy = lat2 - lat1;
        int heading = dx != 0 || dy != 0 ? Logger.Geometry.angle(dy, dx) : -1000;
        return this.absAngleDiff(heading);
    }
}
