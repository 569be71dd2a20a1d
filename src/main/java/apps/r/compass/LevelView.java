/*
 * Draws a level display that shows how far the device is from flat or upright and animates its
 * colors when it reaches a level position. onTilt takes each pitch and roll reading, negates them,
 * and decides whether to snap, blend or store them. It also starts color animations toward the
 * leveled or default color. draw reads the same fields and chooses one of two pictures: a pair of
 * offset circles with a pitch readout, or a tilted band with a roll readout. switchMode changes
 * the lock mode and the stored reference angles. onSizeChanged must run before the first draw,
 * because it creates the corner points and sizes that draw uses.
 */
package apps.r.compass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.text.DecimalFormat;

import utils.UnitFormatter;

public class LevelView extends View {

    /**
     * Size factor equal to the shorter view side divided by 1100; every radius, text size, stroke
     * width and marker length is multiplied by it.
     */
    private float scale;
    private int width;
    private int height;
    /**
     * View diagonal rounded up, used as the band width so the band still covers the view when it
     * is rotated to any angle.
     */
    private int diagonal;
    /**
     * Half the extra width the diagonal adds over the view width, so the band spans from -overscan
     * to diagonal-overscan and stays centred horizontally.
     */
    private int overscan;
    private float centerX;
    private float centerY;
    /**
     * Untransformed corners of the band: the top edge lies on the centre line and the bottom edge
     * at twice the diagonal; draw maps them through the current pitch and roll transform.
     */
    private Point pointLeft;
    private Point pointRight;
    private Point pointBottomRight;
    private Point pointBottomLeft;
    private float smallTextSize;
    private float largeTextSize;
    private float textBaseline;
    private float innerRadius;
    private float outerRadius;
    /**
     * Degrees as stored by onTilt, meaning the sensor values negated and, near flat, possibly
     * blended or animated.
     */
    private float pitch = 0;
    private float roll = 0;
    /**
     * Reference angles captured when vertical lock is entered and zeroed when it is left; the roll
     * readout and level test are measured relative to storedRoll.
     */
    private float storedPitch = 0;
    private float storedRoll = 0;
    private boolean vertical;
    private boolean useAltColor;
    private LockMode lockMode = LockMode.DYNAMIC;
    /**
     * The TO_ values mark a running color animation; each animator callback cancels itself once
     * the state no longer matches its target, so the latest request wins.
     */
    private LevelState levelState = LevelState.DEFAULT;
    /**
     * Set by animateToLeveled and cleared only by its animators' end listeners; while it is set,
     * onTilt will not start another leveled animation.
     */
    private boolean animating = false;
    /**
     * True while a snap animation runs; clearing it makes onTiltAnimated cancel that animator on
     * its next frame, and it also stops onTilt from starting a second snap.
     */
    private boolean tiltActive = false;
    /**
     * API 26 and above use clipOutPath; older versions get the same exclusion from clipPath with
     * Region.Op.DIFFERENCE.
     */
    private final boolean canClipOutPath;
    private final CompassController controller;
    private final Paint backgroundPaint;
    /**
     * Main color used in dynamic mode; currentAltColor plays the same role in the two lock modes,
     * and both are animated between their default and leveledColor.
     */
    private int currentColor;
    private final int defaultColor;
    private int currentAltColor;
    private final int defaultAltColor;
    private final int leveledColor;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint linePaint;
    private final Matrix matrix;
    /**
     * Scratch buffer for one point at a time, reused for every corner mapping so draw allocates
     * nothing.
     */
    private final float[] mapPoints;
    private final Path boxPath;
    private final Path innerCirclePath;
    private final Path outerCirclePath;
    /**
     * Formats to one decimal place, for example 12.34 becomes "12.3".
     */
    private final DecimalFormat decimalFormat;

    public LevelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        canClipOutPath = (Build.VERSION.SDK_INT >= 26);
        // The context must be a CompassActivity, or the cast throws ClassCastException while the
        // view is inflated.
        controller = ((CompassActivity)getContext()).levelFragment;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Current and default colors start out equal, so resetColors' no-animation shortcut
        // applies from the first reading.
        defaultColor = currentColor = ColorResolver.resolve(context);
        currentAltColor = defaultAltColor = 0xFFF44336; // Material Red 500
        leveledColor = 0xFF84D660; // Leveled green
        backgroundPaint.setColor(defaultColor);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        final Typeface robotoMonoMedium = ResourcesCompat.getFont(context, R.font.roboto_mono_medium);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setDither(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(robotoMonoMedium);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        matrix = new Matrix();
        mapPoints = new float[2];
        boxPath = new Path();
        innerCirclePath = new Path();
        outerCirclePath = new Path();
        decimalFormat = new DecimalFormat("0.0");
    }

    /**
     * Animates pitch and roll together over 500 ms through the named holders read back in
     * onTiltAnimated; tiltActive is set first so that later readings in the snap band do not start
     * another snap.
     */
    private void animateTilt(final float fromPitch, final float toPitch, final float fromRoll, final float toRoll) {
        tiltActive = true;
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("PITCH", fromPitch, toPitch), PropertyValuesHolder.ofFloat("ROLL", fromRoll, toRoll));
        animator.setDuration(500);
        animator.addUpdateListener(this::onTiltAnimated);
        animator.setRepeatCount(0);
        animator.start();
    }

    /**
     * Returns to the default color: in dynamic mode with the color already default it only sets
     * DEFAULT. Otherwise it animates the main color over 100 ms, and in a lock mode also the alt
     * color. If the alt color is already default, setting DEFAULT makes the main animator cancel
     * itself on its first frame.
     */
    private void resetColors() {
        levelState = LevelState.TO_DEFAULT;
        if (lockMode == LockMode.DYNAMIC && currentColor == defaultColor) {
            levelState = LevelState.DEFAULT;
        }
        else {
            final ValueAnimator animator = ValueAnimator.ofArgb(currentColor, defaultColor);
            animator.setDuration(100);
            animator.addUpdateListener(this::onDefaultColorAnimated);
            animator.setRepeatCount(0);
            animator.start();
            if (lockMode != LockMode.DYNAMIC) {
                if (currentAltColor == defaultAltColor) {
                    levelState = LevelState.DEFAULT;
                }
                else {
                    final ValueAnimator altAnimator = ValueAnimator.ofArgb(currentAltColor, defaultAltColor);
                    altAnimator.setDuration(100);
                    altAnimator.addUpdateListener(this::onDefaultAltColorAnimated);
                    altAnimator.setRepeatCount(0);
                    altAnimator.start();
                }
            }
        }
    }

    /**
     * Applies this frame's values even when it cancels, so the frame already delivered is still
     * drawn.
     */
    private void onTiltAnimated(final ValueAnimator animation) {
        if (!tiltActive) {
            animation.cancel();
        }
        pitch = (float)animation.getAnimatedValue("PITCH");
        roll = (float)animation.getAnimatedValue("ROLL");
        invalidate();
    }

    /**
     * Stale animators stop here; currentColor is tracked in every mode, but the background only
     * repaints in dynamic mode, where the main color is the visible one.
     */
    private void onDefaultColorAnimated(final ValueAnimator animation) {
        if (levelState != LevelState.TO_DEFAULT) {
            animation.cancel();
            return;
        }
        currentColor = (int)animation.getAnimatedValue();
        if (currentColor == defaultColor) {
            levelState = LevelState.DEFAULT;
        }
        if (lockMode == LockMode.DYNAMIC) {
            backgroundPaint.setColor(currentColor);
            invalidate();
        }
    }

    /**
     * If the mode switched back to dynamic mid-animation, resetColors is called again so the main
     * color is the one animated.
     */
    private void onDefaultAltColorAnimated(final ValueAnimator animation) {
        if (levelState != LevelState.TO_DEFAULT) {
            animation.cancel();
            return;
        }
        if (lockMode != LockMode.DYNAMIC) {
            currentAltColor = (int)animation.getAnimatedValue();
            if (currentAltColor == defaultAltColor) {
                levelState = LevelState.DEFAULT;
            }
            backgroundPaint.setColor(currentAltColor);
            invalidate();
        }
        else {
            resetColors();
        }
    }

    /**
     * Only this callback calls controller.onLeveled; the alt-color callback reaches LEVELED
     * without notifying the controller.
     */
    private void onLeveledColorAnimated(final ValueAnimator animation) {
        if (levelState != LevelState.TO_LEVELED) {
            animation.cancel();
            return;
        }
        currentColor = (int)animation.getAnimatedValue();
        if (currentColor == leveledColor) {
            levelState = LevelState.LEVELED;
            controller.onLeveled();
        }
        if (lockMode == LockMode.DYNAMIC) {
            backgroundPaint.setColor(currentColor);
            invalidate();
        }
    }

    private void onLeveledAltColorAnimated(final ValueAnimator animation) {
        if (levelState != LevelState.TO_LEVELED) {
            animation.cancel();
            return;
        }
        if (lockMode != LockMode.DYNAMIC) {
            currentAltColor = (int)animation.getAnimatedValue();
            if (currentAltColor == leveledColor) {
                levelState = LevelState.LEVELED;
            }
            backgroundPaint.setColor(currentAltColor);
            invalidate();
        }
        else {
            animateToLeveled(0);
        }
    }

    /**
     * offset is the start delay in milliseconds; onTilt passes 500, the snap duration, so the
     * color change starts as a snap started in the same call ends. The animator logic mirrors
     * resetColors, with 200 ms animators toward leveledColor.
     */
    private void animateToLeveled(final int offset) {
        levelState = LevelState.TO_LEVELED;
        animating = true;
        if (lockMode == LockMode.DYNAMIC && currentColor == leveledColor) {
            levelState = LevelState.LEVELED;
        }
        else {
            final ValueAnimator animator = ValueAnimator.ofArgb(currentColor, leveledColor);
            animator.setDuration(200);
            animator.addUpdateListener(this::onLeveledColorAnimated);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                }
            });
            animator.setRepeatCount(0);
            animator.setStartDelay(offset);
            animator.start();
            if (lockMode != LockMode.DYNAMIC) {
                if (currentAltColor == leveledColor) {
                    levelState = LevelState.LEVELED;
                }
                else {
                    final ValueAnimator altAnimator = ValueAnimator.ofArgb(currentAltColor, leveledColor);
                    altAnimator.setDuration(200);
                    altAnimator.addUpdateListener(this::onLeveledAltColorAnimated);
                    altAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            animating = false;
                        }
                    });
                    altAnimator.setRepeatCount(0);
                    altAnimator.setStartDelay(offset);
                    altAnimator.start();
                }
            }
        }
    }

    /**
     * Chooses the flat-circle picture when |pitch| is over 45 and vertical lock is off, and
     * otherwise the tilted-band picture; each branch leaves one save open, closed by the final
     * restore.
     */
    @TargetApi(26)
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final float absPitch = Math.abs(pitch);
        textPaint.setTextSize(UnitFormatter.isDecimalMode() ? smallTextSize : largeTextSize);
        final int color = useAltColor ? currentAltColor : currentColor;
        boolean reverse = false;
        if (!(absPitch <= 45) && !vertical) {
            // A pitch at or below -45 means the other face is up; reverse then swaps the roles of
            // white and the mode color in every fill and text color below.
            if (pitch <= -45) {
                reverse = true;
            }
            // Moves the circles apart in proportion to the distance from 90 degrees: for height
            // 2000 and pitch 80, 2000/60*(80-90) is about -333, so the inner circle moves up 333
            // px and the outer circle down; at ±90 they are concentric.
            final float innerCircleAdjuster = height / 60f * (reverse ? -pitch - 90 : pitch - 90);
            if (reverse) {
                canvas.drawColor(color);
            }
            else {
                canvas.drawColor(0xFFFFFFFF);
            }
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            if (canClipOutPath) {
                // outerCirclePath still holds the previous frame's circle here, and is empty on
                // the first draw; it is rebuilt only after the inner circle is drawn.
                canvas.clipOutPath(outerCirclePath);
            }
            else {
                canvas.clipPath(outerCirclePath, Region.Op.DIFFERENCE);
            }
            innerCirclePath.rewind();
            innerCirclePath.addCircle(centerX, centerY + innerCircleAdjuster, innerRadius, Path.Direction.CW);
            fillPaint.setColor(reverse ? Color.WHITE : color);
            canvas.drawPath(innerCirclePath, fillPaint);
            // Clipping to the inner circle means the outer fill below only paints the overlap of
            // the two circles, which gets the opposite color.
            canvas.clipPath(innerCirclePath);
            outerCirclePath.rewind();
            outerCirclePath.addCircle(centerX, centerY - innerCircleAdjuster, outerRadius, Path.Direction.CW);
            fillPaint.setColor(reverse ? color : 0xFFFFFFFF);
            canvas.drawPath(outerCirclePath, fillPaint);
            canvas.restore();
            String pitchDisplayText;
            if (!UnitFormatter.isDecimalMode()) {
                // Shows the distance from flat, for example a pitch of 87.4 rounds to 87 and shows
                // "3", or "−3" when reversed; above 89 the display is "0".
                pitchDisplayText = ((absPitch > 89) ? "0" : (reverse ? String.valueOf(-(90 - Math.abs(Math.round(pitch)))) : String.valueOf(90 - Math.abs(Math.round(pitch)))));
            }
            else {
                // Works in tenths: for a pitch of 87.46, 10 times it rounds to 875, and 900-875=25
                // shows "2.5".
                final float absPitchDeg = (900 - Math.abs(Math.round(10 * pitch)));
                pitchDisplayText = ((absPitch > 89.9) ? decimalFormat.format(0) : (reverse ? decimalFormat.format(-absPitchDeg / 10) : decimalFormat.format(absPitchDeg / 10)));
            }
            // Appends a degree sign and swaps the ASCII hyphen for the Unicode minus sign.
            final String pitchDisplayTextFinal = (pitchDisplayText + '°').replace('-', '\u2212');
            canvas.save();
            // Fills the part of the outer circle outside the inner circle with the circle color,
            // so both circles show the color except where they overlap.
            canvas.rotate(roll, centerX, centerY);
            if (canClipOutPath) {
                canvas.clipOutPath(innerCirclePath);
            }
            else {
                canvas.clipPath(innerCirclePath, Region.Op.DIFFERENCE);
            }
            fillPaint.setColor(reverse ? Color.WHITE : color);
            canvas.drawPath(outerCirclePath, fillPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            // Draws the text three times with different clips so each region gets a contrasting
            // color. The first draw is unclipped, for inside a single circle; the second paints
            // over it outside both circles; the third paints over it inside the overlap.
            textPaint.setColor(reverse ? color : Color.WHITE);
            canvas.drawText(pitchDisplayTextFinal, centerX, textBaseline, textPaint);
            textPaint.setColor(reverse ? Color.WHITE : color);
            if (canClipOutPath) {
                canvas.clipOutPath(innerCirclePath);
                canvas.clipOutPath(outerCirclePath);
            }
            else {
                canvas.clipPath(innerCirclePath, Region.Op.DIFFERENCE);
                canvas.clipPath(outerCirclePath, Region.Op.DIFFERENCE);
            }
            canvas.drawText(pitchDisplayTextFinal, centerX, textBaseline, textPaint);
            canvas.restore();
            // This save is deliberately left open and is closed by the restore at the end of draw.
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            canvas.clipPath(innerCirclePath);
            canvas.clipPath(outerCirclePath);
            canvas.drawText(pitchDisplayTextFinal, centerX, textBaseline, textPaint);
        }
        else {
            canvas.drawColor(Color.WHITE);
            matrix.reset();
            // Translates by pitch/78 of the height, so a pitch of 39 moves the band down half the
            // view, then rotates by roll about the centre; boxPath is the band in screen
            // coordinates for the clipping below.
            matrix.postTranslate(0, pitch / 78f * getMeasuredHeight());
            matrix.postRotate(roll, centerX, centerY);
            boxPath.rewind();
            mapPoints[0] = pointLeft.x;
            mapPoints[1] = pointLeft.y;
            matrix.mapPoints(mapPoints);
            boxPath.moveTo(mapPoints[0], mapPoints[1]);
            mapPoints[0] = pointRight.x;
            mapPoints[1] = pointRight.y;
            matrix.mapPoints(mapPoints);
            boxPath.lineTo(mapPoints[0], mapPoints[1]);
            mapPoints[0] = pointBottomRight.x;
            mapPoints[1] = pointBottomRight.y;
            matrix.mapPoints(mapPoints);
            boxPath.lineTo(mapPoints[0], mapPoints[1]);
            mapPoints[0] = pointBottomLeft.x;
            mapPoints[1] = pointBottomLeft.y;
            matrix.mapPoints(mapPoints);
            boxPath.lineTo(mapPoints[0], mapPoints[1]);
            boxPath.close();
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            // Applies the same transform as the matrix directly to the canvas, so the band painted
            // here matches boxPath.
            canvas.translate(0, pitch / 78f * height);
            if (vertical) {
                backgroundPaint.setColor(currentAltColor);
            }
            canvas.drawRect(-overscan, centerY, diagonal - overscan, height * 3, backgroundPaint);
            // Paints the overlap of the current band and the stored reference band in the default
            // color and the parts covered by only one of them in the alt color. Each clip is set
            // in the current band's frame before that transform is undone and the stored one
            // applied.
            if (vertical) {
                canvas.clipRect(-overscan, centerY, diagonal - overscan, height * 3);
                canvas.translate(0, -pitch / 78f * height);
                canvas.rotate(-roll, centerX, centerY);
                canvas.rotate(storedRoll, centerX, centerY);
                canvas.translate(0, storedPitch / 78f * height);
                backgroundPaint.setColor(defaultColor);
                canvas.drawRect(-overscan, centerY, diagonal - overscan, height * 3, backgroundPaint);
                canvas.translate(0, -storedPitch / 78f * height);
                canvas.rotate(-storedRoll, centerX, centerY);
                canvas.restore();
                canvas.save();
                canvas.rotate(roll, centerX, centerY);
                canvas.translate(0, pitch / 78f * height);
                if (canClipOutPath) {
                    canvas.clipOutRect(-overscan, centerY, diagonal - overscan, height * 3);
                }
                else {
                    canvas.clipRect(-overscan, centerY, diagonal - overscan, height * 3, Region.Op.DIFFERENCE);
                }
                canvas.translate(0, -pitch / 78f * height);
                canvas.rotate(-roll, centerX, centerY);
                canvas.rotate(storedRoll, centerX, centerY);
                canvas.translate(0, storedPitch / 78f * height);
                backgroundPaint.setColor(currentAltColor);
                canvas.drawRect(-overscan, centerY, diagonal - overscan, height * 3, backgroundPaint);
            }
            canvas.restore();
            // Distance of the roll from 180 degrees; a roll of 90 gives 90 and switches to
            // tracking mode, while a roll of 10 gives 170 and does not.
            final float absRoll = 180 - Math.abs(roll);
            linePaint.setStrokeWidth(4 * scale);
            // Offset that places the top and bottom markers at the edges of a centred
            // width-by-width square; a 1080×1920 view gives 420.
            final float indicatorRadius = (height - width) / 2f;
            final float indicatorLength = 140 * scale;
            final boolean inTrackingMode = absRoll <= 135.0f && absRoll >= 45.0f;
            String rollDisplayText;
            if (!UnitFormatter.isDecimalMode()) {
                // The relative roll is wrapped when the gap exceeds 180 degrees. For storedRoll
                // 170 and roll -175 the difference is -345, and -345 % 180 + 180 = 15, shown
                // negated as "−15".
                rollDisplayText = ((Math.abs(roll - storedRoll) > 180) ? ((storedRoll > 0) ? String.valueOf(-Math.round((roll - storedRoll) % 180 + 180)) : String.valueOf(-Math.round((roll - storedRoll) % 180 - 180))) : String.valueOf(-Math.round(roll - storedRoll)));
            }
            else {
                // The same wrap in tenths: -3450 % 1800 + 1800 = 150, which shows "−15.0".
                final float rollDeg10 = Math.round((roll - storedRoll) * 10);
                rollDisplayText = ((Math.abs(roll - storedRoll) > 180) ? ((storedRoll > 0) ? decimalFormat.format(-(rollDeg10 % 1800 + 1800) / 10) : decimalFormat.format(-(rollDeg10 % 1800 - 1800) / 10)) : decimalFormat.format(-rollDeg10 / 10));
            }
            final String rollDisplayTextFinal = (rollDisplayText + '°').replace('-', '\u2212');
            // The markers and readout are drawn white everywhere first, then redrawn in the mode
            // color with the band clipped out. They stay white over the colored band and become
            // colored over the white background.
            linePaint.setColor(Color.WHITE);
            if (vertical) {
                canvas.save();
                canvas.rotate(storedRoll, centerX, centerY);
                canvas.drawLine(0, centerY, indicatorLength, centerY, linePaint);
                canvas.drawLine(width - indicatorLength, centerY, width, centerY, linePaint);
                canvas.restore();
            }
            else if (inTrackingMode) {
                canvas.drawLine(centerX, indicatorRadius, centerX, indicatorRadius + indicatorLength, linePaint);
                canvas.drawLine(centerX, height - indicatorRadius, centerX, height - indicatorRadius - indicatorLength, linePaint);
            }
            else {
                canvas.drawLine(0, centerY, indicatorLength, centerY, linePaint);
                canvas.drawLine(width - indicatorLength, centerY, width, centerY, linePaint);
            }
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(rollDisplayTextFinal, centerX, textBaseline, textPaint);
            canvas.restore();
            if (canClipOutPath) {
                canvas.clipOutPath(boxPath);
            }
            else {
                canvas.clipPath(boxPath, Region.Op.DIFFERENCE);
            }
            // In vertical lock the stored band is rebuilt with the stored transform and clipped
            // out too, so the colored overdraw appears only where neither band covers.
            if (vertical) {
                matrix.reset();
                matrix.postTranslate(0, storedPitch / 78f * getMeasuredHeight());
                matrix.postRotate(storedRoll, centerX, centerY);
                boxPath.rewind();
                mapPoints[0] = pointLeft.x;
                mapPoints[1] = pointLeft.y;
                matrix.mapPoints(mapPoints);
                boxPath.moveTo(mapPoints[0], mapPoints[1]);
                mapPoints[0] = pointRight.x;
                mapPoints[1] = pointRight.y;
                matrix.mapPoints(mapPoints);
                boxPath.lineTo(mapPoints[0], mapPoints[1]);
                mapPoints[0] = pointBottomRight.x;
                mapPoints[1] = pointBottomRight.y;
                matrix.mapPoints(mapPoints);
                boxPath.lineTo(mapPoints[0], mapPoints[1]);
                mapPoints[0] = pointBottomLeft.x;
                mapPoints[1] = pointBottomLeft.y;
                matrix.mapPoints(mapPoints);
                boxPath.lineTo(mapPoints[0], mapPoints[1]);
                boxPath.close();
                if (canClipOutPath) {
                    canvas.clipOutPath(boxPath);
                }
                else {
                    canvas.clipPath(boxPath, Region.Op.DIFFERENCE);
                }
            }
            // Second, colored pass of the same markers and text under the band exclusion clip.
            linePaint.setColor(color);
            if (vertical) {
                canvas.save();
                canvas.rotate(storedRoll, centerX, centerY);
                canvas.drawLine(0, centerY, indicatorLength, centerY, linePaint);
                canvas.drawLine(width - indicatorLength, centerY, width, centerY, linePaint);
                canvas.restore();
            }
            else if (inTrackingMode) {
                canvas.drawLine(centerX, indicatorRadius, centerX, indicatorRadius + indicatorLength, linePaint);
                canvas.drawLine(centerX, height - indicatorRadius, centerX, height - indicatorRadius - indicatorLength, linePaint);
            }
            else {
                canvas.drawLine(0, centerY, indicatorLength, centerY, linePaint);
                canvas.drawLine(width - indicatorLength, centerY, width, centerY, linePaint);
            }
            // Left open like the flat branch, so the final restore pairs with it.
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            textPaint.setColor(color);
            canvas.drawText(rollDisplayTextFinal, centerX, textBaseline, textPaint);
        }
        canvas.restore();
    }

    /**
     * Toggles DYNAMIC and VERTICAL when reset is set outside horizontal lock, and always when
     * leaving VERTICAL. Otherwise it toggles DYNAMIC and HORIZONTAL unless resetVert is set. It
     * returns whether the vertical toggle ran, and always reapplies the colors and redraws.
     */
    boolean switchMode(final boolean reset, final boolean resetVert) {
        final boolean resetting = (reset && lockMode != LockMode.HORIZONTAL) || (lockMode == LockMode.VERTICAL);
        if (resetting) {
            lockMode = ((lockMode == LockMode.DYNAMIC) ? LockMode.VERTICAL : LockMode.DYNAMIC);
            final float absRoll = Math.abs(roll);
            // LEVELED survives only if the state was already LEVELED and the roll is within 0.5
            // degrees of 0, 90 or 180; otherwise it drops to DEFAULT.
            levelState = (((absRoll < 0.5f) || (absRoll > 89.5f && absRoll < 90.5f) || (absRoll > 179.5f)) ? ((levelState != LevelState.LEVELED) ? LevelState.DEFAULT : LevelState.LEVELED) : LevelState.DEFAULT);
            if (lockMode == LockMode.VERTICAL) {
                // Entering vertical lock captures the current angles as the reference, so the
                // relative roll reads 0 at that moment.
                storedPitch = pitch;
                storedRoll = roll;
            }
            else {
                storedPitch = 0;
                storedRoll = 0;
            }
        }
        else if (!resetVert) {
            lockMode = ((lockMode == LockMode.DYNAMIC) ? LockMode.HORIZONTAL : LockMode.DYNAMIC);
            // In horizontal switching, LEVELED survives only when |pitch| is at least 89.
            levelState = ((pitch >= 89 || pitch <= -89) ? ((levelState != LevelState.LEVELED) ? LevelState.DEFAULT : LevelState.LEVELED) : LevelState.DEFAULT);
            // Clears tiltActive, which makes any running snap animator cancel on its next frame.
            if (tiltActive) {
                tiltActive = false;
            }
        }
        // Sets the new mode's color at once with no animation, either leveledColor or that mode's
        // default.
        if (lockMode == LockMode.DYNAMIC) {
            backgroundPaint.setColor(currentColor = ((levelState == LevelState.LEVELED) ? leveledColor : defaultColor));
        }
        else {
            backgroundPaint.setColor(currentAltColor = ((levelState == LevelState.LEVELED) ? leveledColor : defaultAltColor));
        }
        vertical = (lockMode == LockMode.VERTICAL);
        useAltColor = (lockMode == LockMode.HORIZONTAL);
        invalidate();
        return resetting;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        width = w;
        height = h;
        if (h > w) {
            final float newScale = w / 1100f;
            if (scale != newScale) {
                scale = newScale;
            }
        }
        else {
            final float newScale = h / 1100f;
            if (scale != newScale) {
                scale = newScale;
            }
        }
        diagonal = (int)Math.ceil(Math.sqrt(w * w + h * h));
        overscan = (int)Math.ceil((diagonal - width) / 2f);
        centerX = w / 2f;
        centerY = h / 2f;
        pointLeft = new Point(0, (int)centerY);
        pointRight = new Point(width, (int)centerY);
        // The bottom corners sit at twice the diagonal, so after a translation and any rotation
        // the band still reaches past the view edges.
        pointBottomRight = new Point(width, Math.round(diagonal * 2f));
        pointBottomLeft = new Point(0, Math.round(diagonal * 2f));
        innerRadius = 322 * scale;
        outerRadius = 332 * scale;
        smallTextSize = 230 * scale;
        largeTextSize = 240 * scale;
        textBaseline = centerY + 60 * scale;
    }

    /**
     * Negates the sensor angles and then handles three pitch ranges. At 89 or more it snaps to
     * flat; from 87 to 89 it blends the roll toward the nearest right angle; below 87 it stores
     * the readings and checks for a level roll. It redraws after every reading.
     */
    void onTilt(final float pitch, final float roll) {
        final float adjustedPitch = -pitch;
        final float absPitch = Math.abs(adjustedPitch);
        if (absPitch >= 87) {
            // In the snap band the fields are changed only by the animation, so readings that
            // arrive while a snap is running are ignored.
            if (adjustedPitch >= 89 || adjustedPitch <= -89) {
                if (!tiltActive) {
                    final float finalPitch = (adjustedPitch >= 0) ? 90 : -90;
                    // Animates pitch to ±90 and the roll to the nearest multiple of 90; for
                    // example a roll of 130 rounds 1.44 to 1, giving 90.
                    animateTilt(adjustedPitch, finalPitch, this.roll, Math.round(this.roll / 90) * 90);
                    if (levelState != LevelState.LEVELED && levelState != LevelState.TO_LEVELED && !animating) {
                        animateToLeveled(500);
                    }
                }
            }
            else {
                if (tiltActive) {
                    tiltActive = false;
                }
                // Inside the 87 to 89 band the display never counts as leveled, so any leveled or
                // leveling color is reset.
                if (levelState != LevelState.DEFAULT && levelState != LevelState.TO_DEFAULT) {
                    resetColors();
                }
                this.pitch = adjustedPitch;
                final float adjustedRoll = -roll;
                // Near flat, blend the roll toward the closest right angle
                if (-45 < adjustedRoll && adjustedRoll < 45) {
                    this.roll = adjustedRoll * (1 - (absPitch - 87) / 3f);
                }
                else if (45 < adjustedRoll && adjustedRoll < 135) {
                    // The weight rises from 0 at 87 to 2/3 at 89; at a pitch of 88.5 the weight is
                    // 0.5, so a roll of 60 becomes 60*0.5+90*0.5=75.
                    final float weight = (absPitch - 87) / 3f;
                    this.roll = adjustedRoll * (1 - weight) + 90 * weight;
                }
                else if ((135 < adjustedRoll && adjustedRoll < 180) || (-180 < adjustedRoll && adjustedRoll < -135)) {
                    final float weight = (absPitch - 87) / 3f;
                    // Towards 180 or -180, whichever side the roll is on.
                    this.roll = adjustedRoll * (1 - weight) + Math.signum(adjustedRoll) * 180 * weight;
                }
                else {
                    // Covers -135 to -45 and any roll the ranges above exclude, blending toward
                    // -90.
                    final float weight = (absPitch - 87) / 3f;
                    this.roll = adjustedRoll * (1 - weight) - 90 * weight;
                }
            }
        }
        else {
            // Leaving flat without a reading in the 87-89 band must still re-arm the snap.
            if (tiltActive) {
                tiltActive = false;
            }
            // Uses the same wrap as the roll readout, so the level test matches the displayed
            // value.
            final float rollRef = this.roll - storedRoll;
            final float absRoll = Math.abs((Math.abs(this.roll - storedRoll) > 180) ? ((storedRoll > 0) ? (rollRef % 180 + 180) : (rollRef % 180 - 180)) : rollRef);
            // A roll within 0.5 degrees of 0, 90 or 180 relative to storedRoll counts as level.
            if ((absRoll < 0.5f) || (absRoll > 89.5f && absRoll < 90.5f) || (absRoll > 179.5f)) {
                // The leveled color applies only when the device is roughly upright or vertical
                // lock is on; near flat outside vertical lock, the color is reset instead.
                if (absPitch <= 45 || vertical) {
                    if (levelState != LevelState.LEVELED && levelState != LevelState.TO_LEVELED && !animating) {
                        animateToLeveled(500);
                    }
                }
                else if (levelState != LevelState.DEFAULT && levelState != LevelState.TO_DEFAULT) {
                    resetColors();
                }
            }
            else if (levelState != LevelState.DEFAULT && levelState != LevelState.TO_DEFAULT) {
                resetColors();
            }
            this.pitch = adjustedPitch;
            this.roll = -roll;
        }
        invalidate();
    }

    /**
     * DYNAMIC draws with the main color, HORIZONTAL with the alt color, and VERTICAL with the alt
     * color plus the stored reference band.
     */
    private enum LockMode {
        VERTICAL, HORIZONTAL, DYNAMIC
    }

    /**
     * The TO_ values mark an animation in progress toward the matching end state.
     */
    private enum LevelState {
        DEFAULT, LEVELED, TO_DEFAULT, TO_LEVELED
    }
}
