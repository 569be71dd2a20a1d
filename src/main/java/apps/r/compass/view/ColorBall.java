/*
 * Draws one filled circle centred in the view. When checked, the fill shrinks and an accent stroke
 * ring is drawn around it with a gap between them. Both setters redraw at once.
 */
package apps.r.compass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import apps.r.compass.R;

/**
 * A ball in one colour for the colour picker; a checked ball wears a ring in the accent colour.
 */
public class ColorBall extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public ColorBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float ring = radius / 6;
        // radius is half the shorter side and ring a sixth of it. With a 120 px view, radius is 60
        // and ring 10, so a checked fill has radius 40. The stroke, 10 wide and centred at 55,
        // covers 50 to 60, which leaves a 10 px gap and keeps the ring inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, checked ? radius - 2 * ring : radius, fillPaint);
        if (checked) {
            ringPaint.setStrokeWidth(ring);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ring / 2, ringPaint);
        }
    }
}
