/*
 * Draws a calibration dial with a title in the centre, a ring of 180 grey ticks at 2° steps, and a
 * red knob turned by the current azimuth. It also draws white marks at each even heading reached
 * while the device is tilted. updateHeading records those headings in two lists, one for moderate
 * tilt and one for stronger tilt, then invalidates. onDraw paints the ring, then the knob, then
 * the recorded marks. Every length is a multiple of scale, so the geometry is only real after
 * onSizeChanged has run. clear() empties both lists, and the two count getters report how many
 * headings each list holds.
 */
package apps.r.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class CompassCalibrationView extends View {
    private final Paint textPaint;
    private final Paint tickPaint;
    private final Paint needlePaint;
    /**
     * Both lists hold canvas rotation angles (rounded heading minus 90), each stored at most once.
     * fullTicks is always a subset of halfTicks, because a full mark is only added inside the
     * branch that adds the half mark.
     */
    private final ArrayList<Integer> halfTicks;
    private final ArrayList<Integer> fullTicks;
    private float scale;
    private float centerX, centerY;
    private float outerX;
    private float innerX;
    private float shortTickLength;
    private float textY;
    private float midX;
    private float farX;
    private float azimuth = 0.0f;
    private float knobRadius;
    private float knobY;

    public CompassCalibrationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        Typeface defaultTF = ResourcesCompat.getFont(context, R.font.sfns_regular);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(defaultTF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.FILL);
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(0xfff44336);
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setAntiAlias(true);
        halfTicks = new ArrayList<>();
        fullTicks = new ArrayList<>();
    }

    private void drawTicks(Canvas canvas) {
        tickPaint.setColor(Color.WHITE);
        // halfTicks reach half the tick length (midX) and fullTicks the full length (farX),
        // so a heading shows a half tick first and a full one later.
        for (int i = 0; i < halfTicks.size(); i++) {
            canvas.save();
            canvas.rotate(halfTicks.get(i), centerX, centerY);
            canvas.drawLine(innerX, centerY, midX, centerY, tickPaint);
            canvas.restore();
        }
        for (int i = 0; i < fullTicks.size(); i++) {
            canvas.save();
            canvas.rotate(fullTicks.get(i), centerX, centerY);
            canvas.drawLine(innerX, centerY, farX, centerY, tickPaint);
            canvas.restore();
        }
    }

    void clear() {
        halfTicks.clear();
        fullTicks.clear();
    }

    public void updateHeading(float vertDegree, float degree) {
        this.azimuth = degree;
        // Subtracting 90 lines a recorded tick up with the knob. A line drawn left of center and
        // turned by degree − 90 points where the knob sits, e.g. degree 0 gives −90, straight
        // down. A heading that rounds to 360 counts as 0.
        int df = Math.round(degree) % 360 - 90;
        // This is the tilt away from upright: vertDegree ±90 gives 0 and 0 gives 90. For example,
        // vertDegree 40 gives 50, which is enough for a half mark but not a full one, since that
        // needs more than 50.
        float vert = Math.abs(Math.abs(vertDegree) - 90);
        // Only even headings are kept, matching the ring's 2° spacing, so an odd rounded heading
        // records nothing.
        if(vert > 25 && df % 2 == 0) {
            if(!halfTicks.contains(df)) {
                halfTicks.add(df);
            }
            if(vert > 50 && !fullTicks.contains(df)) {
                fullTicks.add(df);
            }
        }
        invalidate();
    }

    int getHalfTickCount() {
        return halfTicks.size();
    }

    int getFullTickCount() {
        return fullTicks.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(this.getResources().getString(R.string.compass_calibration_title), centerX, textY, textPaint);
        tickPaint.setStyle(Paint.Style.FILL);
        canvas.save();
        // The 180 steps of 2° cover the full circle. Each step draws a short white stub just
        // beyond radius outerX and a grey tick out to 53 design units past it, then rotates the
        // canvas for the next pair.
        for(int i = 0; i < 180; i++) {
            tickPaint.setColor(Color.WHITE);
            canvas.drawLine(outerX, centerY, innerX, centerY, tickPaint);
            tickPaint.setColor(0xff555658);
            canvas.drawLine(innerX, centerY, outerX - shortTickLength, centerY, tickPaint);
            canvas.rotate(2.0f, centerX, centerY);
        }
        // One restore undoes all 180 rotations at once.
        canvas.restore();
        // Needle
        canvas.save();
        // knobY lies below the centre, so at azimuth 0 the knob sits at the bottom and moves
        // clockwise as azimuth grows.
        canvas.rotate(azimuth, centerX, centerY);
        canvas.drawCircle(centerX, knobY, knobRadius, needlePaint);
        canvas.restore();
        // The recorded marks are drawn last so they cover the grey ring ticks at the same angles.
        drawTicks(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Scale maps an 1100-unit design square onto the shorter side, e.g. 1080×1920 gives 1080 /
        // 1100 ≈ 0.982.
        if(h > w) {
            if(scale != w / 1100f) {
                scale = w / 1100f;
            }
        } else {
            if(scale != h / 1100f) {
                scale = h / 1100f;
            }
        }

        centerX = 1f * w / 2;
        centerY = 1f * h / 2;
        textPaint.setTextSize(70f * scale);
        textY = centerY + 27f * scale;
        tickPaint.setStrokeWidth(3f * scale);
        shortTickLength = 53f * scale;
        outerX = centerX - 340f * scale;
        // outerX is left of centre, so subtracting moves farther out. innerX lies 5% of a tick
        // (2.65 design units) beyond the ring, and midX and farX lie half and a full tick beyond
        // it.
        innerX = (float)(outerX - (shortTickLength * 0.05));
        midX = outerX - shortTickLength / 2;
        farX = outerX - shortTickLength;
        needlePaint.setStrokeWidth(3.9f * scale);
        // The knob centre is 312 design units below the centre with radius 28, so it rides inside
        // the 340-unit ring.
        knobY = centerY + 312f * scale;
        knobRadius = 28f * scale;
    }
}
