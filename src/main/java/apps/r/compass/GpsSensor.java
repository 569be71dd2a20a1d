/*
 * Turns accelerometer and magnetometer readings into calibration updates for one listener. start
 * registers both sensors only when the device has both, so without either the listener is never
 * called. Each event overwrites the latest vector of its kind before the pair is turned into
 * angles. stop unregisters the listener and clears it.
 */
package apps.r.compass;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calibration readings: the phone's tilt and azimuth in degrees, from the accelerometer and the
 * magnetometer, while the calibration view is shown.
 */
class GpsSensor implements SensorEventListener {

    interface LocationListener {
        /**
         * tilt is the pitch (0 lying flat, -90 standing upright); azimuth runs 0 to 360.
         */
        void onCalibrationUpdate(float tilt, float azimuth);
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Latest reading of each sensor, overwritten in place; both start as zeros and stop does not
     * reset them.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private LocationListener listener;

    GpsSensor(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    void start(LocationListener listener) {
        this.listener = listener;
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any event not from the accelerometer is taken as magnetic, which holds because only
        // these two sensors are registered.
        System.arraycopy(event.values, 0, event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : geomagnetic, 0, 3);
        float[] rotation = new float[9];
        // getRotationMatrix returns false when it cannot build a matrix, for instance in free fall
        // when gravity is near zero, and then nothing is reported.
        if (listener != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // toDegrees gives -180 to 180; adding 360 and taking the remainder maps that to 0 up
            // to 360, so -90 becomes 270.
            float azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            listener.onCalibrationUpdate((float) Math.toDegrees(orientation[1]), azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
