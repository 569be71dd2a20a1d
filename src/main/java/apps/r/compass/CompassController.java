package apps.r.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import utils.UnitFormatter;

/**
 * The level page: feeds the accelerometer's attitude to its LevelView. A tap switches the
 * horizontal lock, a long press stores or releases the reference attitude.
 */
public class CompassController extends Fragment implements SensorEventListener {

    private LevelView levelView;
    private SensorManager sensorManager;
    private int rotation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_level, container, false);
        levelView = view.findViewById(R.id.level_view);
        levelView.setOnClickListener(v -> levelView.switchMode(false, false));
        levelView.setOnLongClickListener(v -> levelView.switchMode(true, false));
        sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
        refreshLayout();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        UnitFormatter.setDecimalMode(PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("accuracy", false));
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorManager.unregisterListener(this);
    }

    /**
     * Reads the display rotation again, so the attitude stays relative to the screen.
     */
    void refreshLayout() {
        if (getActivity() != null) {
            rotation = ((WindowManager) requireActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }
    }

    void onLeveled() {
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
    }

    /**
     * Pitch is the screen's angle to the vertical (about 90 lying flat face up, 0 standing
     * upright); roll is the clockwise turn of the screen from upright, in screen coordinates.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        switch (rotation) {
            case Surface.ROTATION_90: { float t = x; x = -y; y = t; break; }
            case Surface.ROTATION_180: { x = -x; y = -y; break; }
            case Surface.ROTATION_270: { float t = x; x = y; y = -t; break; }
        }
        float pitch = (float) Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
        float roll = (float) Math.toDegrees(Math.atan2(-x, y));
        levelView.onTilt(pitch, roll);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
