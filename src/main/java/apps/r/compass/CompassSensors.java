/*
 * Turns raw sensor events into a compass heading and passes it to an OrientationListener, together
 * with a display number and a cardinal label. When the device has a rotation vector sensor, start
 * registers for it. Otherwise onSensorChanged fuses smoothed accelerometer and magnetometer
 * readings through getRotationMatrix. On either path the matrix is remapped for the display
 * rotation and the tilt, then declination is applied and the angle is smoothed and formatted.
 * Magnetometer accuracy goes to an AccuracyListener; on older releases a low accuracy is reported
 * through a delayed Timer task. setDirectionStep must run before the first reading reaches
 * labelFor, and updateRotation must follow any display rotation, because the event path reads the
 * state both of them set.
 */
package apps.r.compass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

class CompassSensors implements SensorEventListener {

    /**
     * custom listener for Compass values
     */
    interface OrientationListener {
        /**
         * azimuthInDegress is the smoothed heading in [0, 360), mirrored when reversed is true.
         * displayDegrees and label are already mirrored back, and displayDegrees is in mils while
         * high precision is on.
         */
        void onOrientationChanged(float azimuthInDegress, int displayDegrees, String label, boolean reversed);
    }

    /**
     * custom listener for sensor accuracy changes
     */
    interface AccuracyListener {
        /**
         * Receives the magnetometer's SensorManager accuracy status, either at once or after
         * resetDelayMs.
         */
        void onAccuracyChanged(int accuracy);
    }

    private final WindowManager windowManager;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor rotationVector;
    /**
     * Picks the processing path in both start and onSensorChanged: true uses the rotation vector,
     * false uses the smoothed accelerometer and magnetometer fusion.
     */
    private final boolean hasRotationVector;
    private final Sensor magnetometer;
    /**
     * Milliseconds that a low magnetometer accuracy waits on older releases before it is reported.
     */
    private final int resetDelayMs = 40000;

    private final String labelNorth, labelSouth, labelEast, labelWest,
            labelNorthEast, labelNorthWest, labelSouthEast, labelSouthWest,
            labelNorthNorthEast, labelNorthNorthWest, labelEastNorthEast, labelEastSouthEast,
            labelSouthSouthEast, labelSouthSouthWest, labelWestSouthWest, labelWestNorthWest;

    /**
     * Label table built by setDirectionStep and indexed by labelFor; it stays null until
     * setDirectionStep runs.
     */
    private String[] labels;

    /**
     * Last smoothed heading, in [0, 360). It starts at 0, so the first outputs ease in from north.
     */
    private double previousAzimuth;

    /**
     * Running sums used only when there is no rotation vector. Each reading is added and the total
     * is damped, so a steady input v settles at 0.979v / 0.021, about 46.6v, for the accelerometer
     * and at 9v for the magnetometer.
     */
    private float[] smoothedAccel = new float[3];
    private float[] smoothedMag = new float[3];
    /**
     * Latest raw accelerometer reading, kept on both paths; its x, y and z tell the axis switch
     * how the device is tilted.
     */
    private float[] lastAccel = new float[]{0, 0, 0};

    /**
     * Static, so this step and lastRotation are shared by every instance; 45 matches the default
     * label table.
     */
    private static float sectorSize = 45;
    private static int lastRotation;
    /**
     * Degrees added to the heading, or subtracted when reversed, but only while applyDeclination
     * is true.
     */
    private float declination;
    private boolean applyDeclination = false;
    /**
     * When true, the display value is in mils instead of whole degrees.
     */
    private boolean highPrecision = false;
    /**
     * Replaced rather than reused in onAccuracyChanged, because a cancelled Timer rejects new
     * tasks.
     */
    private Timer accuracyTimer = new Timer();
    private OrientationListener listener;
    private AccuracyListener accuracyListener;

    CompassSensors(Activity activity) {
        windowManager = activity.getWindow().getWindowManager();
        // Captures the display rotation once; later changes take effect only through
        // updateRotation.
        lastRotation = windowManager.getDefaultDisplay().getRotation();

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Any of these sensors may be null; start registers nothing unless the accelerometer and
        // the magnetometer both exist.
        hasRotationVector = rotationVector != null;
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        Resources resources = activity.getResources();
        labelNorth = resources.getString(R.string.north);
        labelSouth = resources.getString(R.string.south);
        labelEast = resources.getString(R.string.east);
        labelWest = resources.getString(R.string.west);
        labelNorthEast = resources.getString(R.string.northeast);
        labelNorthWest = resources.getString(R.string.northwest);
        labelSouthEast = resources.getString(R.string.southeast);
        labelSouthWest = resources.getString(R.string.southwest);
        labelNorthNorthEast = resources.getString(R.string.northnortheast);
        labelNorthNorthWest = resources.getString(R.string.northnorthwest);
        labelEastNorthEast = resources.getString(R.string.eastnortheast);
        labelEastSouthEast = resources.getString(R.string.eastsoutheast);
        labelSouthSouthEast = resources.getString(R.string.southsoutheast);
        labelSouthSouthWest = resources.getString(R.string.southsouthwest);
        labelWestSouthWest = resources.getString(R.string.westsouthwest);
        labelWestNorthWest = resources.getString(R.string.westnorthwest);
    }

    /**
     * Mirrors to 360 - angle when reversed, then floors: 359.7 gives 359 and 360 gives 0. With
     * mils the angle is scaled by 17.777779 instead, so 90 gives 1600, and no wrap is applied.
     */
    private static int toDisplayDegrees(float angle, boolean reversed, boolean mils) {
        if (reversed) {
            angle = 360 - angle;
        }
        int rounded = (int) Math.floor(angle);
        if (mils) {
            rounded = (int) Math.floor(angle * 17.777779f);
        } else if (rounded == 360) {
            rounded = 0;
        }

        return rounded;
    }

    /**
     * Moves the previous heading 15% of the way toward the new one along the shorter arc, so
     * crossing north does not swing the value through 180. (dir + 540) % 360 - 180 is the signed
     * gap in [-180, 180). With previous 350 and new 10: dir is 340, b is 160, diff is -20, and the
     * result is (10 + 360 - 17) % 360 = 353. The added 360 keeps the sum positive for new headings
     * down to about -180 from getOrientation.
     */
    private double smoothAzimuth(double newAzimuth) {
        double alpha = 0.85f;
        double dir = previousAzimuth - newAzimuth;
        double b = (dir + 540.0) % 360.0;
        double diff = b - 180.0;
        previousAzimuth = (newAzimuth + 360.0 + (diff * alpha)) % 360.0;
        return previousAzimuth;
    }

    /**
     * Mirrors the angle as toDisplayDegrees does, then rounds to the nearest sector. Each table
     * ends with a second north so that values near 360 wrap. At step 45, 350 gives round(7.78) =
     * 8, the trailing north; at step 22.5, 349 gives index 16.
     */
    private String labelFor(float degrees, boolean reversed) {
        if (reversed) {
            degrees = 360 - degrees;
        }

        int idx = Math.round(degrees / sectorSize);
        return labels[idx];
    }

    /**
     * Parses the step in degrees; a non-numeric string throws NumberFormatException. Each table
     * holds 360 / step + 1 labels, clockwise from north. 90 and 22.5 get their own tables, and any
     * other value gets the 45 table.
     */
    void setDirectionStep(String step) {
        sectorSize = Float.parseFloat(step);
        if (sectorSize == 90.0f) {
            labels = new String[]{
                    labelNorth,
                    labelEast,
                    labelSouth,
                    labelWest,
                    labelNorth};
        } else if (sectorSize == 22.5f) {
            labels = new String[]{
                    labelNorth,
                    labelNorthNorthEast,
                    labelNorthEast,
                    labelEastNorthEast,
                    labelEast,
                    labelEastSouthEast,
                    labelSouthEast,
                    labelSouthSouthEast,
                    labelSouth,
                    labelSouthSouthWest,
                    labelSouthWest,
                    labelWestSouthWest,
                    labelWest,
                    labelWestNorthWest,
                    labelNorthWest,
                    labelNorthNorthWest,
                    labelNorth};
        } else {
            // default setting is 45
            labels = new String[]{
                    labelNorth,
                    labelNorthEast,
                    labelEast,
                    labelSouthEast,
                    labelSouth,
                    labelSouthWest,
                    labelWest,
                    labelNorthWest,
                    labelNorth};
        }
    }

    void setDeclinationEnabled(boolean enabled) {
        applyDeclination = enabled;
    }

    void setHighPrecision(boolean high) {
        highPrecision = high;
    }

    /**
     * Calling again with the same pair does nothing, so repeated starts do not register twice.
     */
    void start(OrientationListener o_listener, AccuracyListener a_listener) {
        if (listener == o_listener && accuracyListener == a_listener) {
            return; // unchanged
        }

        listener = o_listener;
        accuracyListener = a_listener;

        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            if (hasRotationVector) {
                sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
                // The magnetometer is still registered here, at a one-second sampling period and
                // report latency, so its accuracy changes reach onAccuracyChanged; onSensorChanged
                // ignores its readings on this path.
                sensorManager.registerListener(this, magnetometer, 1000000, 1000000);
            } else {
                // On the fusion path the magnetometer feeds the running sums at a 5000-microsecond
                // period.
                sensorManager.registerListener(this, magnetometer, 5000);
            }
        }
    }

    void stop() {
        // Unregisters every sensor and cancels a scheduled accuracy task with its timer thread.
        sensorManager.unregisterListener(this);
        accuracyTimer.cancel();
        // With a null listener, onSensorChanged drops any late events, and a following start
        // registers again.
        listener = null;
        accuracyListener = null;
    }

    void updateRotation() {
        // Must be called after the display rotates, because the axis switch in onSensorChanged
        // reads lastRotation.
        lastRotation = windowManager.getDefaultDisplay().getRotation();
    }

    void setDeclination(float value) {
        declination = value;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is reported; changes for other sensors are dropped.
        if (sensor == magnetometer) {
            // below medium accuracy on older releases, report only after a delay
            if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Each new low reading cancels the pending report and starts a fresh 40-second
                // wait on a new timer.
                accuracyTimer.cancel();
                accuracyTimer = new Timer();
                accuracyTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's background thread. Reading the field at this point
                        // skips the call if stop cleared the listener in the meantime.
                        AccuracyListener current = accuracyListener;
                        if (current != null) {
                            current.onAccuracyChanged(accuracy);
                        }
                    }
                }, resetDelayMs);
            } else {
                accuracyListener.onAccuracyChanged(accuracy);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // ignore if no listener set
        if (listener == null) {
            return;
        }

        // Guards the smoothing arrays, lastAccel and previousAzimuth, which every event both reads
        // and updates.
        synchronized (this) {
            // variables for legacy compass fall back
            float[] rotationMatrix = new float[9];
            boolean success = false;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Kept on both paths, because the axis switch below uses it for tilt even when the
                // rotation vector supplies the matrix.
                lastAccel = event.values;

                if (!hasRotationVector) {
                    /* Smooth over time by adding the new event to the previous values. */
                    smoothedAccel[0] += event.values[0];
                    smoothedAccel[0] *= 0.979f;
                    smoothedAccel[1] += event.values[1];
                    smoothedAccel[1] *= 0.979f;
                    smoothedAccel[2] += event.values[2];
                    smoothedAccel[2] *= 0.979f;
                }
            }

            if (!hasRotationVector) {
                float[] inclination = new float[9];

                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    smoothedMag[0] += event.values[0];
                    smoothedMag[0] *= 0.90f;
                    smoothedMag[1] += event.values[1];
                    smoothedMag[1] *= 0.90f;
                    smoothedMag[2] += event.values[2];
                    smoothedMag[2] *= 0.90f;
                }

                // Recomputed from both running sums on every event from either sensor. success is
                // false when getRotationMatrix cannot build a matrix, for instance in free fall,
                // and then this event produces no heading.
                success = SensorManager.getRotationMatrix(rotationMatrix, inclination, smoothedAccel, smoothedMag);
            }

            // On the rotation-vector path only rotation-vector events pass here; accelerometer
            // events on that path just refresh lastAccel.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || success) {

                if (hasRotationVector) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    smoothedMag = event.values;
                }

                float[] out = new float[9];

                boolean reversed = false;
                int topAxis, rightAxis;
                // Chooses the remap axes from the display rotation and from gravity in lastAccel,
                // in m/s². In portrait, lying face down (y near 0, z near -9.8) sets reversed and
                // flips right to -X. Held upside down with z above 0 (y near -9.8) also flips
                // right. |y| above 6 means the device stands upright, so top becomes Z and the
                // heading comes from the axis normal to the screen. The landscape cases test x
                // instead of y.
                switch (lastRotation) { // device oriented
                    case Surface.ROTATION_90:
                        rightAxis = SensorManager.AXIS_Y;
                        topAxis = SensorManager.AXIS_MINUS_X;
                        reversed = Math.abs(lastAccel[0]) < 6 && lastAccel[2] < 0;

                        if (Math.abs(lastAccel[0]) > 6) {
                            rightAxis = SensorManager.AXIS_Z;
                        }

                        if ((lastAccel[0] < 6 && lastAccel[2] < 0) || (lastAccel[0] < -6 && lastAccel[2] > 0)) {
                            topAxis = SensorManager.AXIS_X;
                        }

                        break;
                    case Surface.ROTATION_270:
                        rightAxis = SensorManager.AXIS_MINUS_Y;
                        topAxis = SensorManager.AXIS_MINUS_X;
                        reversed = Math.abs(lastAccel[0]) < 6 && lastAccel[2] < 0;

                        if (Math.abs(lastAccel[0]) > 6) {
                            rightAxis = SensorManager.AXIS_MINUS_Z;
                        }

                        if ((lastAccel[0] < 6 && lastAccel[2] < 0) || (lastAccel[0] < -6 && lastAccel[2] > 0)) {
                            topAxis = SensorManager.AXIS_X;
                        }

                        break;
                    case Surface.ROTATION_180:
                        rightAxis = SensorManager.AXIS_X;
                        topAxis = SensorManager.AXIS_MINUS_Y;
                        reversed = Math.abs(lastAccel[1]) < 6 && lastAccel[2] < 0;
                        if (lastAccel[1] < 6 && lastAccel[2] < 0 || lastAccel[1] < -6 && lastAccel[2] > 0) {
                            rightAxis = SensorManager.AXIS_MINUS_X;
                        }

                        if (Math.abs(lastAccel[1]) > 6) {
                            topAxis = SensorManager.AXIS_MINUS_Z;
                        }

                        break;
                    default: // portrait
                        rightAxis = SensorManager.AXIS_X;
                        topAxis = SensorManager.AXIS_Y;
                        reversed = Math.abs(lastAccel[1]) < 6 && lastAccel[2] < 0;
                        if (lastAccel[1] < 6 && lastAccel[2] < 0 || lastAccel[1] < -6 && lastAccel[2] > 0) {
                            rightAxis = SensorManager.AXIS_MINUS_X;
                        }

                        if (Math.abs(lastAccel[1]) > 6) {
                            topAxis = SensorManager.AXIS_Z;
                        }

                        break;
                }

                SensorManager.remapCoordinateSystem(rotationMatrix, rightAxis, topAxis, out);

                float[] orientation = new float[3];
                SensorManager.getOrientation(out, orientation);

                double azimuth;

                // Example: a raw heading of 30 with declination 5 gives 35. Reversed, it gives
                // -35, which smoothing holds at 325, and toDisplayDegrees and labelFor mirror that
                // back to 35.
                if (!reversed) {
                    azimuth = Math.toDegrees(orientation[0]);
                    // apply declination when not reversed
                    if (applyDeclination) {
                        azimuth = azimuth + declination;
                    }
                } else {
                    // same thing but inverted
                    azimuth = Math.toDegrees(-orientation[0]);
                    // reapply declination in reversed direction
                    if (applyDeclination) {
                        azimuth = azimuth - declination;
                    }
                }

                // smooth on our own in every case
                azimuth = smoothAzimuth(azimuth);

                float azimuthFloat = (float) azimuth;

                // determine display value
                int displayDegrees = toDisplayDegrees(azimuthFloat, reversed, highPrecision);
                String cardinalLabel = labelFor(azimuthFloat, reversed);

                // fire listener
                listener.onOrientationChanged(azimuthFloat, displayDegrees, cardinalLabel, reversed);
            }
        }
    }
}
