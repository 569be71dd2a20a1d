/*
 * Renders the main compass dial: tick marks, numbered marks and cardinal letters rotated by an
 * azimuth, a fixed marker bar at the top, a red needle, direction and angle text in the centre,
 * and optionally a chosen target drawn as a line, a number and an arc. Callers drive it through
 * setDialInfo (azimuth, labels, mirroring), animateNeedle (needle angle and day or night colour),
 * setHeading (toggling the target) and setUnit (degrees or mils). These calls update shared fields
 * and invalidate, and onDraw only reads those fields. Every length comes from onSizeChanged, which
 * scales an 1100-unit layout to the shorter side and reports that scale to a DegreeListener.
 */
package apps.r.compass;

import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class CompassView extends View {
    /**
     * These are the numbers printed in degree mode. Index k is also the angle at which the k-th
     * printed value is placed.
     */
    private final static int[] MAJOR_MARKS = {0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330};
    /**
     * Mil marks are in hundreds of mils (6400 per turn), placed every 400 mils, i.e. every 22.5°.
     */
    private final static int[] MIL_MARKS = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60};
    private final Paint labelPaint, titlePaint, unitPaint;
    private final Paint dialPaint;
    private final Paint arcPaint;
    private final Paint needlePaint;
    private final RectF dialRect;
    private final Rect textBounds;
    private final Path needlePath;
    private final CompassFragment fragment;
    private final String[] cardinalLabels;
    private String angleLabel = "−";
    private String directionLabel = "−";
    private String unitSuffix = "°";
    /**
     * dialOffset is the negated azimuth in degrees. Every rotated layer adds it, so the dial turns
     * opposite to the azimuth. dialOffsetRadians holds the same angle for drawRadialText.
     */
    private float dialOffset;
    private float dialOffsetRadians;
    private float scale;
    /**
     * targetHeading is the latest needle goal. animatedDegree is where the running animation
     * stands and is used as the start of the next one, so a new goal continues from the needle's
     * current place. needleAngle is animatedDegree, negated when mirrored.
     */
    private float targetHeading = 0f;
    private float animatedDegree = 0f;
    private float needleAngle = 0f;
    /**
     * headingValue is the target number as shown: degrees, or hundreds of mils. headingDegrees
     * keeps the same target in degrees for drawing.
     */
    private float headingValue = 0f;
    private float centerX, centerY;
    private float arcHalfWidth;
    private float headingTextSize;
    private float headingTextRadius;
    private float markTextSize;
    private float milMarkTextSize;
    private float degreeTextSize;
    private float milTextSize;
    private float ringLeftX, ringRightX;
    private float tickTopStartY, tickBottomStartY, tickTopEndY, tickBottomEndY;
    private float tickLeftEndX, tickRightEndX;
    private float pointerEndX;
    private float thinStroke, thickStroke;
    private float upperLabelY;
    private float lowerLabelY;
    private float cardinalTextSize;
    private float cardinalRadius;
    private float numberRadius;
    private float headingDegrees = 0f;
    /**
     * This is a copy of the mark values to print, possibly reversed. An entry of −1 marks a hidden
     * mark whose place the target number takes.
     */
    private int[] markAngles;
    /**
     * These are the tick-loop indices drawn thick; setUnit chooses them per unit.
     */
    private int[] highlightedTicks;
    private int dialColor;
    private boolean mirrored = false, milUnit = false, showHeading = false, nightMode = false;
    private DegreeListener degreeListener;
    /**
     * Static, so every CompassView shares these values and setUnit on one changes them all. Each
     * step draws four ticks a quarter turn apart. 45 × 2° = 90°, and in mils 40 × 2.25° = 90°, so
     * either way the whole circle is covered.
     */
    private static int tickCount = 45;
    private static float tickDegree = 2f;
    /**
     * This is true on API 26 and up, where clipOutRect exists. Older releases reach the same clip
     * with clipRect and Region.Op.DIFFERENCE.
     */
    private final boolean supportsClipOut;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        dialColor = ColorResolver.resolve(context);
        supportsClipOut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        Typeface textTF = ResourcesCompat.getFont(context, R.font.sfns_regular);
        Typeface degreeTF = ResourcesCompat.getFont(context, R.font.sfns_thin);
        Typeface titleTF = ResourcesCompat.getFont(context, R.font.sfns_medium);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTypeface(titleTF);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(degreeTF);
        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTypeface(textTF);
        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setStyle(Paint.Style.FILL);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xfff44336);
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(0xfff44336);
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePath = new Path();
        dialRect = new RectF();
        textBounds = new Rect();
        // The context must be a CompassActivity, or this cast throws. The fragment is only read
        // for night mode in animateNeedle.
        fragment = ((CompassActivity)getContext()).compassFragment;
        cardinalLabels = new String[]{
                getResources().getString(R.string.north),
                getResources().getString(R.string.east),
                getResources().getString(R.string.south),
                getResources().getString(R.string.west)
        };

        // This starts in degree mode, which fills markAngles, highlightedTicks and the static tick
        // step before any draw.
        initDefaults();
    }

    /**
     * Places text on a circle of the given radius. Subtracting 90 makes angle 0 point to the top,
     * and the dial rotation is added. The baseline shifts by half the text bounds so the glyphs
     * are centred, e.g. bounds top −40 and bottom 0 move it 20 down. The halving uses integer
     * arithmetic.
     */
    private void drawRadialText(Canvas canvas, int degree, String text, float radius) {
        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        double theta = dialOffsetRadians + Math.toRadians(degree - 90);

        float textCenterX = (float) Math.cos(theta) * radius + centerX;
        float textCenterY = (float) Math.sin(theta) * radius + centerY;

        canvas.drawText(text,
                textCenterX,
                textCenterY - (textBounds.bottom + textBounds.top) / 2,
                labelPaint);
    }

    private void initDefaults() {
        setUnit(false);
    }

    /**
     * Runs on each animator frame. It copies the animated degree to the needle, flipping its sign
     * when mirrored, and applies the colour only when the animation was started with changeColor
     * set.
     */
    private void applyAnimation(boolean changeColor, ValueAnimator valueAnimator) {
        float animatedValue = (float) valueAnimator.getAnimatedValue("DEGREE");
        if (!mirrored) needleAngle = animatedValue;
        else needleAngle = -animatedValue;
        animatedDegree = animatedValue;
        if (changeColor) needlePaint.setColor((int) valueAnimator.getAnimatedValue("COLOR"));
        invalidate();
    }

    /**
     * Reverses the mark order around index 0 by swapping i with length − i, which leaves index 0
     * and the middle entry in place. For example, the 12 degree marks become 0, 330, 300 … 30.
     * Applying it twice restores the order, which setDialInfo relies on when mirroring turns off
     * without a target.
     */
    private void reverseMarks() {
        if (markAngles == null) return;
        for (int i = 1; i < markAngles.length / 2; i++) {
            int temp = markAngles[i];
            markAngles[i] = markAngles[markAngles.length - i];
            markAngles[markAngles.length - i] = temp;
        }
    }

    /**
     * Maps any angle into [−180, 180). For example, 200 → 200 − 360 × floor(380 / 360) = −160,
     * while 170 stays 170.
     */
    private float wrapHeading(float degrees) {
        return (float) (degrees - 360 * (Math.floor((degrees + 180) / 360)));
    }

    private void updateTargetState(float absDegree) {
        // The marks are rebuilt from the constants on every call, so hides and reversals from
        // earlier calls never pile up.
        markAngles = milUnit ? MIL_MARKS.clone() : MAJOR_MARKS.clone();

        float d = absDegree;
        if (mirrored) {
            reverseMarks();
            // When mirrored, the target is measured the other way round, so a target of 30 is
            // compared as 330.
            d = 360 - d;
        }

        if (!showHeading) return;

        int i = 0;
        if (!milUnit) {
            while (i < markAngles.length) {
                // The first mark within 10° of the target is hidden, e.g. d 95 hides 90. A d of
                // 350 or more hides the first entry, the 0 mark, which is then nearest.
                if (Math.abs(d - markAngles[i]) <= 10 || d >= 350) {
                    markAngles[i] = -1;
                    break;
                }
                i++;
            }
        } else {
            while (i < markAngles.length) {
                // Same rule in mils: the target goes onto the 6400-per-turn scale and is
                // compared with mark × 100 within 150. 6250 or more hides the first entry.
                if (Math.abs((int) Math.floor(d * 17.7777778) - markAngles[i] * 100) <= 150 || (int) Math.floor(d * 17.7777778) >= 6250) {
                    markAngles[i] = -1;
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Updates the status of showHeading and draws the arc identifying
     * the target to the given {@code degree}
     *
     * @param degree the integer exact value of the degree
     */
    void setHeading(int degree) {
        // Each call flips the target on or off. When it turns off, updateTargetState still
        // rebuilds the marks but returns before hiding any.
        showHeading = !showHeading;

        // Target
        float newHeading = (milUnit ? degree / 100f : degree);
        headingValue = newHeading;
        // In mils, degree 3200 shows as 32 and becomes 32 × 100 / 17.777779 = 180°.
        headingDegrees = (milUnit ? newHeading * 100f / 17.777779f : newHeading);
        updateTargetState(headingDegrees);
        invalidate();
    }

    void setDegreeListener(DegreeListener degreeListener) {
        // Passing the listener already set does nothing. A new listener hears the current scale at
        // once if layout has run (scale is non-zero), because onSizeChanged only reports changes.
        if (this.degreeListener == degreeListener) return;
        this.degreeListener = degreeListener;
        if (scale != 0) this.degreeListener.onDegreeChanged(scale);
    }

    void removeDegreeListener() {
        this.degreeListener = null;
    }

    void setDialInfo(float azimuth, int heading, String direction, boolean reversed) {
        // When the azimuth is unchanged, this returns before touching the labels or the mirroring.
        if (dialOffset == -azimuth) return;
        dialOffset = -azimuth;
        dialOffsetRadians = (float) Math.toRadians(-azimuth);
        // The label reads, for example, "45°" in degrees but a bare number in mils, because
        // unitSuffix is empty there.
        angleLabel = heading + unitSuffix;
        directionLabel = direction;
        if (mirrored != reversed) {
            mirrored = reversed;
            // Without a target, toggling the order is enough. With one, the hidden mark has to be
            // recomputed against the mirrored target.
            if (!showHeading) reverseMarks();
            else updateTargetState(headingDegrees);
            // Restarting toward the same goal makes applyAnimation apply the new sign to
            // needleAngle.
            animateNeedle(targetHeading);
        }
        invalidate();
    }

    /**
     * Animates from the current animatedDegree to degree over 750 ms, together with the needle
     * colour: red by day, orange at night.
     */
    void animateNeedle(float degree) {
        targetHeading = degree;

        int newColor = 0xfff44336;
        boolean onColorChange = false;

        if (nightMode != fragment.isNightMode()) {
            onColorChange = true;
            nightMode = fragment.isNightMode();
        }
        if (nightMode) newColor = 0xfff57c00;

        PropertyValuesHolder degreeProperty = PropertyValuesHolder.ofFloat("DEGREE", animatedDegree, degree);
        PropertyValuesHolder colorProperty = PropertyValuesHolder.ofObject("COLOR", new ArgbEvaluator(), needlePaint.getColor(), newColor);

        // The colour only changes when night mode has just flipped or the paint differs from the
        // wanted colour. Otherwise the COLOR values run but are ignored.
        boolean changeColor = onColorChange || needlePaint.getColor() != newColor;

        ValueAnimator animation = ValueAnimator.ofPropertyValuesHolder(degreeProperty, colorProperty);
        animation.setDuration(750);
        animation.addUpdateListener(v -> applyAnimation(changeColor, v));
        animation.start();
    }

    /**
     * The layers are drawn in order: centre texts, fixed marker, target line, number and arc,
     * ticks, needle, mark numbers, then cardinal letters. Later layers cover earlier ones.
     */
    @Override
    @TargetApi(26)
    protected void onDraw(Canvas canvas) {
        // Drawing title texts
        canvas.drawText(directionLabel, centerX, upperLabelY, titlePaint);
        unitPaint.setTextSize(!milUnit ? degreeTextSize : milTextSize);
        canvas.drawText(angleLabel, centerX, lowerLabelY, unitPaint);

        // Fixed top marker
        dialPaint.setColor(Color.WHITE);
        // dialRect is a narrow bar above the ring top, 10.6 units wide and spanning radius 340 to
        // 510.
        canvas.drawRect(dialRect, dialPaint);
        labelPaint.setColor(Color.WHITE);

        if (showHeading) {
            dialPaint.setStrokeWidth(thickStroke);
            // The target angle is truncated to whole degrees. A mirrored target is placed at 360
            // minus that angle.
            int mDeg = (int) headingDegrees;
            if (mirrored) mDeg = 360 - mDeg;
            canvas.save();
            // The target line is drawn twice: inside the bar in dialColor and outside it in white,
            // so it stays visible where it crosses the white bar.
            canvas.clipRect(dialRect);
            // The line points left from the ring (180°). Adding 90 turns it to the top, so mDeg
            // then counts clockwise from the top, plus the dial rotation.
            canvas.rotate(mDeg + 90 + dialOffset, centerX, centerY);
            dialPaint.setColor(dialColor);
            canvas.drawLine(ringLeftX, centerY, pointerEndX, centerY, dialPaint);
            canvas.restore();
            canvas.save();
            if (supportsClipOut) canvas.clipOutRect(dialRect);
            else canvas.clipRect(dialRect, Region.Op.DIFFERENCE);
            canvas.rotate(mDeg + 90 + dialOffset, centerX, centerY);
            dialPaint.setColor(Color.WHITE);
            canvas.drawLine(ringLeftX, centerY, pointerEndX, centerY, dialPaint);
            canvas.restore();
            // Target degree legend and arc
            labelPaint.setTextSize(headingTextSize);
            drawRadialText(canvas, mDeg, String.valueOf((int) (headingValue)), headingTextRadius);
            // The arc sweeps from the top (−90) to the target the shorter way, since wrapHeading
            // keeps the sweep within ±180. Its rect is inset 50 units from the ring and stroked
            // 100 wide, so it fills the band from radius 240 to 340.
            canvas.drawArc(ringLeftX + arcHalfWidth, tickTopStartY + arcHalfWidth,
                    ringRightX - arcHalfWidth, tickBottomStartY - arcHalfWidth,
                    -90, wrapHeading(mDeg + dialOffset), false, arcPaint);
        }

        // Tick marks
        canvas.save();
        // This pass is clipped to the bar, so it paints only the tick parts lying under the bar,
        // in dialColor. The pass after the needle paints everything else.
        canvas.clipRect(dialRect);
        canvas.rotate(dialOffset, centerX, centerY);
        dialPaint.setColor(dialColor);
        for (int i = 0; i < tickCount; i++) {
            dialPaint.setStrokeWidth(thinStroke);
            // Width is reset every tick. Highlighted indices 0, 15, 30 at 2° fall every 30°. In
            // mils, 0, 10, 20, 30 at 2.25° fall every 22.5°, i.e. 400 units. Both match the
            // numbered marks.
            for (int highlighted : highlightedTicks) {
                if (highlighted == i) {
                    dialPaint.setStrokeWidth(thickStroke);
                    break;
                }
            }
            canvas.drawLine(ringLeftX, centerY, tickLeftEndX, centerY, dialPaint);
            canvas.drawLine(ringRightX, centerY, tickRightEndX, centerY, dialPaint);
            canvas.drawLine(centerX, tickTopStartY, centerX, tickTopEndY, dialPaint);
            canvas.drawLine(centerX, tickBottomStartY, centerX, tickBottomEndY, dialPaint);
            canvas.rotate(tickDegree, centerX, centerY);
        }
        canvas.restore();

        // Draw compass needle
        canvas.save();
        canvas.rotate(needleAngle + dialOffset, centerX, centerY);
        canvas.drawPath(needlePath, needlePaint);
        // Rotating back instead of restoring keeps this save open. The clip-out and the light
        // ticks below share it, and the single restore undoes them all.
        canvas.rotate(-(needleAngle + dialOffset), centerX, centerY);
        // Light tick marks
        if (supportsClipOut) canvas.clipOutRect(dialRect);
        else canvas.clipRect(dialRect, Region.Op.DIFFERENCE);
        canvas.rotate(dialOffset, centerX, centerY);
        for (int i = 0; i < tickCount; i++) {
            dialPaint.setStrokeWidth(thinStroke);
            // Plain ticks are slightly translucent, while highlighted ones are opaque and thick.
            dialPaint.setColor(0xe1ffffff);
            for (int highlighted : highlightedTicks) {
                if (highlighted == i) {
                    dialPaint.setStrokeWidth(thickStroke);
                    dialPaint.setColor(0xffffffff);
                    break;
                }
            }
            canvas.drawLine(ringLeftX, centerY, tickLeftEndX, centerY, dialPaint);
            canvas.drawLine(ringRightX, centerY, tickRightEndX, centerY, dialPaint);
            canvas.drawLine(centerX, tickTopStartY, centerX, tickTopEndY, dialPaint);
            canvas.drawLine(centerX, tickBottomStartY, centerX, tickBottomEndY, dialPaint);
            canvas.rotate(tickDegree, centerX, centerY);
        }
        canvas.restore();

        // Mark numbers and cardinal labels
        if (showHeading) labelPaint.setColor(0xbfffffff);
        labelPaint.setTextSize(!milUnit ? markTextSize : milMarkTextSize);
        for (int k = 0; k < markAngles.length; k++) {
            int i = markAngles[k];
            // A −1 entry is the mark hidden for the target number.
            if (i == -1) continue;
            // Each mark stands where the constant at its index does, so reversed marks swap sides:
            // mirrored, 330 stands where 30 would.
            int at = !milUnit ? MAJOR_MARKS[k] : MIL_MARKS[k];
            // Mil marks map to degrees, e.g. 4 → 2 × 11.25 = 22.5° and 60 → 337.5°. at / 2 is
            // exact because marks are multiples of 4.
            drawRadialText(canvas, !milUnit ? at : (int) ((at / 2) * 11.25f), String.valueOf(i), numberRadius);
        }
        labelPaint.setTextSize(cardinalTextSize);
        if (showHeading) labelPaint.setColor(Color.WHITE);
        // Mirroring swaps east and west, while north and south keep their places.
        drawRadialText(canvas, !mirrored ? 90 : 270, cardinalLabels[1], cardinalRadius);
        drawRadialText(canvas, 180, cardinalLabels[2], cardinalRadius);
        drawRadialText(canvas, !mirrored ? 270 : 90, cardinalLabels[3], cardinalRadius);
        drawRadialText(canvas, 0, cardinalLabels[0], cardinalRadius);
    }

    /**
     * Scale maps an 1100-unit design square to the shorter side, e.g. 1080×2340 gives about 0.982.
     * The listener is only called when the value actually changes.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (height > width) {
            if (scale != width / 1100f) {
                scale = width / 1100f;
                if (degreeListener != null) degreeListener.onDegreeChanged(scale);
            }
        } else {
            if (scale != height / 1100f) {
                scale = height / 1100f;
                if (degreeListener != null) degreeListener.onDegreeChanged(scale);
            }
        }

        // figure out the center
        centerX = 1f * width / 2;
        centerY = 1f * height / 2;

        titlePaint.setTextSize(85 * scale);
        upperLabelY = centerY - 95 * scale;

        degreeTextSize = 183 * scale;
        milTextSize = 163 * scale;

        lowerLabelY = centerY + 80 * scale;

        dialRect.set(centerX - 5.3f * scale, centerY - 510 * scale,
                centerX + 5.3f * scale, centerY - 340 * scale);

        // The needle is a trapezoid: half-base 22 at radius 403 narrowing to half-tip 0.9 at
        // radius 443. It therefore sits just outside the ticks, which end at radius 393.
        final float kL = 22 * scale, kA = 403 * scale, kT = 0.9f * scale, kB = 443 * scale, ringRadius = 340 * scale;
        ringLeftX = centerX - ringRadius;
        ringRightX = centerX + ringRadius;
        tickTopStartY = centerY - ringRadius;
        tickBottomStartY = centerY + ringRadius;
        float tickLength = 53 * scale;

        tickLeftEndX = ringLeftX - tickLength;
        tickRightEndX = ringRightX + tickLength;
        tickTopEndY = tickTopStartY - tickLength;
        tickBottomEndY = tickBottomStartY + tickLength;
        // pointerEndX reaches 102 units past the ring, so the target line crosses the ticks and
        // reaches into the marker bar.
        pointerEndX = ringLeftX - 102 * scale;
        thinStroke = 3f * scale;
        thickStroke = 7.6f * scale;
        markTextSize = 44 * scale;
        milMarkTextSize = 46 * scale;
        headingTextSize = 54 * scale;
        numberRadius = 470 * scale;
        headingTextRadius = 497 * scale;
        cardinalTextSize = 70 * scale;
        cardinalRadius = 280 * scale;
        arcHalfWidth = 50 * scale;
        arcPaint.setStrokeWidth(2 * arcHalfWidth);
        // Angle pointer
        needlePath.rewind();
        needlePath.moveTo(centerX - kL, centerY - kA);
        needlePath.lineTo(centerX + kL, centerY - kA);
        needlePath.lineTo(centerX + kT, centerY - kB);
        needlePath.lineTo(centerX - kT, centerY - kB);
        needlePath.close();
    }

    /**
     * Switches all unit-dependent state together. tickCount and tickDegree are static, so the
     * switch affects every instance.
     */
    void setUnit(boolean mils) {
        milUnit = mils;
        // A copy, so reverseMarks never alters the constant arrays.
        markAngles = (!milUnit ? MAJOR_MARKS : MIL_MARKS).clone();
        unitSuffix = !milUnit ? "°" : "";
        highlightedTicks = !milUnit ? new int[]{0, 15, 30} : new int[]{0, 10, 20, 30};
        tickCount = !milUnit ? 45 : 40;
        tickDegree = !milUnit ? 2f : 2.25f;
        if (showHeading) {
            // In mils, 180° becomes 180 × 17.777779 / 100 = 32.
            headingValue = !milUnit ? headingDegrees : headingDegrees * 17.777779f / 100f;
            // The hidden mark is recomputed because the mark values differ between the two units.
            updateTargetState(headingDegrees);
        }
    }

    /**
     * The listener receives the scale whenever onSizeChanged changes it, and once on registration
     * if the scale is already known.
     */
    interface DegreeListener {
        void onDegreeChanged(float scale);
    }
}
