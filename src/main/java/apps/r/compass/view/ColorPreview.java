/*
 * Paints the chosen colour over the whole view, a ring of white ticks and a red dot that circles
 * the centre. Every length is a fixed figure times scale, which onSizeChanged sets from the
 * shorter side. startPreview and stopPreview start and stop the turning dot and the scale reports.
 */
package apps.r.compass.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The compass as it will look in the picked colour: the dial's ring of ticks on the colour and a
 * red needle that turns slowly while the preview runs.
 */
public class ColorPreview extends View {

    /**
     * Told the text scale (the shorter side / 1100, as on the compass) when the size changes.
     */
    public interface ScaleListener {
        void setTextScale(float scale);
    }

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int primaryColor = Color.BLACK;
    private float scale;
    private float needleAngle;
    private ScaleListener scaleListener;
    private ValueAnimator animator;

    public ColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.WHITE);
        needlePaint.setColor(0xfff44336);
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        invalidate();
    }

    public void startPreview(ScaleListener listener) {
        scaleListener = listener;
        // If the size is already known the listener gets the scale now; otherwise it gets it from
        // onSizeChanged.
        if (scale != 0) listener.setTextScale(scale);
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(20000);
        // The dot turns 360 degrees every 20 seconds at a constant rate, 18 degrees a second,
        // until stopPreview cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            needleAngle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopPreview() {
        if (animator != null) animator.cancel();
        scaleListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A 550 px shorter side gives a scale of 0.5. Until the first size change scale is 0, so
        // everything is drawn with zero size.
        scale = Math.min(w, h) / 1100f;
        if (scaleListener != null) scaleListener.setTextScale(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawColor(primaryColor);
        tickPaint.setStrokeWidth(3 * scale);
        canvas.save();
        // 180 ticks two degrees apart make a full circle. Each runs from 340 to 393 units left of
        // the centre; at scale 0.5 that is 170 to 196.5 px.
        for (int i = 0; i < 180; i++) {
            canvas.drawLine(cx - 340 * scale, cy, cx - 393 * scale, cy, tickPaint);
            canvas.rotate(2, cx, cy);
        }
        canvas.restore();
        canvas.save();
        // The rotation sits between save and restore, so it turns only the dot and leaves the next
        // frame's ticks unaffected.
        canvas.rotate(needleAngle, cx, cy);
        canvas.drawCircle(cx, cy - 420 * scale, 22 * scale, needlePaint);
        canvas.restore();
    }
}
