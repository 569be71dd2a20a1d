/*
 * Lets the user pick the compass color (white, grey or black) on a live, scaled preview and stores
 * the choice as "1", "2" or "3" under the compass color preference. onCreate themes the window,
 * sets up the task description, wires the three balls and the apply button, and marks the ball
 * matching the stored value. Ball clicks only change the preview and selectedColor. Apply either
 * finishes, if nothing changed, or writes the new value. The preview runs only between onStart and
 * onStop, and it calls back into setTextScale as it scales.
 */
package apps.r.compass;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import apps.r.compass.view.ColorBall;
import apps.r.compass.view.ColorPreview;

import com.google.android.material.button.MaterialButton;

import helper.ReviewHelper;

import java.util.Objects;

public class ColorPickerActivity extends AppCompatActivity implements View.OnClickListener, ColorPreview.ScaleListener {
    /**
     * Created in onCreate and started and stopped in onStart/onStop, so it must exist before those
     * callbacks run.
     */
    private ColorPreview preview;
    private TextView previewText;
    private ColorBall whiteBall;
    private ColorBall greyBall;
    private ColorBall blackBall;
    private MaterialButton applyButton;
    /**
     * Pending choice, one of "1" white, "2" grey, "3" black; it is written to preferences only
     * when Apply is pressed.
     */
    private String selectedColor;

    /**
     * Clears all three balls before checking the given one, so exactly one ball shows as checked
     * afterwards.
     */
    private void selectBall(ColorBall ballView) {
        whiteBall.setChecked(false);
        greyBall.setChecked(false);
        blackBall.setChecked(false);
        ballView.setChecked(true);
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, for the pre-P
     * TaskDescription constructor, which needs a Bitmap rather than a resource id.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    private static void scrollToEnd(HorizontalScrollView scrollView) {
        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    @Override
    public void setTextScale(float scale) {
        // Scales a 42 base size and converts it by density. Example: scale 1 at density 2 gives
        // (42 - 0.5) / 2 = 20.75, applied to both the preview text and the button so they stay the
        // same size.
        float size = ((scale * 42) - 0.5f) / getResources().getDisplayMetrics().density;
        previewText.setTextSize(size);
        applyButton.setTextSize(size);
    }

    @Override
    public void onBackPressed() {
        // Lets ReviewHelper record that the screen is being left before the activity closes; the
        // toolbar home button also comes through here.
        ReviewHelper.onLeaveScreen(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        switch (view.getId()) {
            case R.id.button_apply:
                // Same value as stored (default "1") means nothing changed, so the screen just
                // closes. Otherwise the write alone happens; CompassActivity's preference listener
                // reacts to it by restarting under the new theme with CLEAR_TASK, which also
                // removes this screen.
                if (selectedColor.equals(preferences.getString(AppConstants.PREF_KEY_COMPASS_COLOR, "1"))) {
                    this.finish();
                } else {
                    preferences.edit().putString(AppConstants.PREF_KEY_COMPASS_COLOR, selectedColor).apply();
                }
                break;
            case R.id.ball_black:
                selectBall(blackBall);
                preview.setPrimaryColor(ContextCompat.getColor(this, R.color.black));
                selectedColor = "3";
                break;
            case R.id.ball_white:
                selectBall(whiteBall);
                preview.setPrimaryColor(ContextCompat.getColor(this, R.color.white));
                selectedColor = "1";
                break;
            case R.id.ball_grey:
                selectBall(greyBall);
                preview.setPrimaryColor(ContextCompat.getColor(this, R.color.grey));
                selectedColor = "2";
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so the picker theme applies to the
        // window and the inflated views.
        setTheme(ColorResolver.getPickerTheme(this));
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;
        getTheme().resolveAttribute(R.attr.iconLauncher, typedValue, true);
        int icon = typedValue.resourceId;
        // From P on, TaskDescriptions.create builds the description from the icon resource id;
        // older versions go through a bitmap of the drawable instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTaskDescription(TaskDescriptions.create(getString(R.string.app_name), icon, colorPrimary));
        }
        else {
            String title = getString(R.string.app_name);
            Bitmap iconBmp = drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this, icon)));
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title, iconBmp, colorPrimary);
            setTaskDescription(taskDescription);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);

        Toolbar toolbar = findViewById(R.id.ca_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(colorPrimary);

        // The status bar is recolored only on M or newer, and then only on S or newer or on
        // Samsung devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.MANUFACTURER.equals("samsung"))
        ) {
            getWindow().setStatusBarColor(ColorResolver.getPrimaryColor(this));
        }
        preview = findViewById(R.id.cc_preview);
        preview.setPrimaryColor(ColorResolver.getPrimaryColor(this));

        whiteBall = findViewById(R.id.ball_white);
        greyBall = findViewById(R.id.ball_grey);
        blackBall = findViewById(R.id.ball_black);

        whiteBall.setColor(ContextCompat.getColor(this, R.color.white));
        greyBall.setColor(ContextCompat.getColor(this, R.color.grey));
        blackBall.setColor(ContextCompat.getColor(this, R.color.black));

        whiteBall.setOnClickListener(this);
        greyBall.setOnClickListener(this);
        blackBall.setOnClickListener(this);

        previewText = findViewById(R.id.cc_text);

        applyButton = findViewById(R.id.button_apply);
        applyButton.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Keep-screen-on follows the preference both ways, so turning it off also clears a flag
        // that may have been set earlier.
        if(preferences.getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        selectedColor = preferences.getString(AppConstants.PREF_KEY_COMPASS_COLOR, "1");
        // A stored value other than "1", "2" or "3" leaves every ball unchecked while
        // selectedColor still holds that value.
        switch (selectedColor) {
            case "1": selectBall(whiteBall); break;
            case "2": selectBall(greyBall); break;
            case "3": selectBall(blackBall); break;
        }
        HorizontalScrollView mainContainer = findViewById(R.id.cc_scroll_dummy);
        // Delayed 500 ms so the scroll view has been laid out before it scrolls to its right end.
        mainContainer.postDelayed(() -> scrollToEnd(mainContainer), 500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        preview.startPreview(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        preview.stopPreview();
    }
}
