package se.pridatra.android.client.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The compass: the device's heading from its accelerometer and magnetometer, in degrees from
 * north (0..359), kept in heading once both have reported.
 */
public class SensorListener implements SensorEventListener {
    /** The latest heading, or -1 before both sensors have reported. */
    public static volatile int heading = -1;
    private float[] gravity;
    private float[] geomagnetic;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] r = new float[9];
        if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
            float[] orientation = SensorManager.getOrientation(r, new float[3]);
            heading = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
