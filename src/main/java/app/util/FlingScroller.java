/*
 * Animates a scroll position over time in two modes that share the start, final and current
 * coordinates. One is a fixed-duration scroll by an offset; the other is a fling whose distance
 * and duration follow from the start velocity and a friction-based deceleration. Callers start one
 * with startScroll or fling, then call update() each frame and read getCurrX until it returns
 * false. Fling positions come from a 101-entry spline table built once in static initializers,
 * while timed scrolls use getSplinePosition or a supplied Interpolator.
 */
package app.util;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    private final float physicalCoeff;
    private boolean flywheelEnabled;
    private float flingDeceleration;
    private float splineVelocity;
    private float decelerationInit;
    private int overscrollRange;
    private Interpolator interpolator;
    private int startX;
    private int startY;
    private int maxY;
    private int finalY;
    private int maxX;
    private int finalX;
    private float deltaX;
    private int minY;
    private float deltaY;
    private int currY;
    private boolean finished;
    private int minX;
    private int duration;
    private int currX;
    private int splineDistance;
    private float currVelocity;
    private float friction;
    private float durationReciprocal;
    private static float decelRatio;
    /**
     * 0 for startScroll and 1 for fling; this selects the branch in update() and
     * getCurrVelocity().
     */
    private int mode;
    private long startTime;

    private float gravityFor(float f) {
        // Turns a friction coefficient into a deceleration proportional to screen density;
        // doubling f doubles the result.
        return physicalCoeff * 386.0878f * f;
    }

    public float getCurrVelocity() {
        // During a fling this is the speed from the last update(); otherwise the start velocity
        // falls linearly by flingDeceleration / 2000 per elapsed millisecond.
        return mode == 1 ? splineVelocity : (currVelocity - (flingDeceleration * timePassed()) / 2000f);
    }

    public final int getCurrX() {
        return currX;
    }

    public final boolean isFinished() {
        return finished;
    }

    private static final float[] splinePositions = new float[101];
    private static final float[] splineTimes = new float[101];

    private double computeLogDecel(float velocity) {
        // A velocity of 0 gives log(0), which is negative infinity, so both duration and distance
        // come out as 0.
        return Math.log(0.35f * Math.abs(velocity) / (friction * decelerationInit));
    }

    static {
        // x_min and y_min are not reset per step: alpha grows with i, so each earlier solution
        // remains a valid lower bound for the next bisection.
        float x_min = 0.0F;
        float y_min = 0.0F;
        int i = 0;
        while (i < 100) {
            float alpha = (float) i / 100;
            float x_max = 1.0F;
            float x, tx, coef;

            // Bisects the increasing cubic until it is within 1e-5 of alpha.
            while (true) {
                x = x_min + (x_max - x_min) / 2.0F;
                coef = 3.0F * x * (1.0F - x);
                tx = ((0.175F * (1.0F - x) + 0.35000002F * x) * coef + x * x * x);
                if (Math.abs(tx - alpha) < 1E-5) {
                    // Found x for time alpha
                    break;
                }
                if (tx > alpha) {
                    x_max = x;
                } else {
                    x_min = x;
                }
            }
            // splinePositions[i] is the distance fraction covered at time fraction i/100.
            splinePositions[i] = coef * ((1.0f - x) * 0.5F + x) + x * x * x;

            float y_max = 1.0F;
            float y;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0F;
                coef = 3.0F * y * (1.0F - y);
                float dy = ((1.0F - y) * 0.5F + y) * coef + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5) {
                    break;
                }
                if (dy > alpha) {
                    y_max = y;
                } else {
                    y_min = y;
                }
            }
            splineTimes[i] = coef * ((1.0F - y) * 0.175F + y * 0.35000002F) + y * y * y;
            i++;
        }

        // The endpoint is pinned to 1 so that a fling covers its full distance at index 100.
        splineTimes[100] = splinePositions[100] = 1.0F;
    }

    private double computeSplineDistance(float f) {
        double d = computeLogDecel(f);
        double d1 = decelRatio;
        // Distance = friction·decelerationInit·exp(decelRatio/(decelRatio−1)·l); with decelRatio
        // about 2.358, that factor is about 1.74.
        d1 = d1 / (d1 - 1.0) * d;
        return (double) (friction * decelerationInit) * Math.exp(d1);
    }

    private int computeDuration(float f) {
        double d = computeLogDecel(f);
        double d1 = decelRatio;
        d1 = d / (d1 - 1.0);
        // Duration in ms = 1000·exp(l/(decelRatio−1)); when l is 0, the fling lasts 1000 ms.
        return (int) (1000D * Math.exp(d1));
    }



    private static float splineScale = 8.0F;
    private static float splineNormalizer = 1.0F;
    static {
        // Must follow the field initializers, which set splineNormalizer to 1 first; dividing by
        // the raw value at x = 1 makes getSplinePosition(1) equal 1.
        splineNormalizer = 1.0F / getSplinePosition(1.0F);
    }

    static float getSplinePosition(float x) {
        float f3;
        float x1;

        x1 = splineScale * x;
        // Both branches give 0.36787945 at x1 = 1, so the curve is continuous; with splineScale 8,
        // the first branch covers only x below 0.125.
        if (x1 < 1.0F) {
            f3 = x1 - (1.0F - (float) Math.exp(-x1));
        } else {
            f3 = 0.36787945F + (1.0F - (float) Math.exp(1.0F - x1)) * 0.63212055F;
        }

        return f3 * splineNormalizer;

    }

    public boolean update() {
        if (this.finished)
            return false;

        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);

        if (timePassed < duration) {
            switch (mode) {
                case 0: {
                    // Example: startScroll(0, 0, 100, 0) with the default 250 ms. At 125 ms x is
                    // 0.5, getSplinePosition gives about 0.969, and currX becomes 97.
                    float x = timePassed * durationReciprocal;
                    float timeCoefficient;
                    if (interpolator == null) {
                        timeCoefficient = getSplinePosition(x);
                    } else {
                        timeCoefficient = interpolator.getInterpolation(x);
                    }

                    currX = startX + Math.round(timeCoefficient * deltaX);
                    currY = startY + Math.round(timeCoefficient * deltaY);

                    break;
                }
                case 1: {
                    float t = (float)timePassed / duration;

                    // At t = 0.257 the index is 25, and distanceCoef lies 70% of the way from
                    // entry 25 to entry 26. Index 100 keeps distanceCoef at 1 and the velocity at
                    // 0.
                    int index = (int) (100.0F * t);

                    float distanceCoef = 1.0f;
                    float velocityCoef = 0.0f;
                    if (index < 100) {
                        float t_inf = (float) index / 100;
                        float t_sup = (float) (index + 1) / 100;
                        float d_inf = splinePositions[index];
                        float d_sup = splinePositions[index + 1];
                        velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                        distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                    }
                    splineVelocity = velocityCoef * splineDistance / duration * 1000.0f;
                    currX = startX + Math.round(distanceCoef * (finalX - startX));
                    // Pin to mMinX <= mCurrX <= mMaxX
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);

                    currY = startY + Math.round(distanceCoef * (finalY - startY));
                    // Pin to mMinY <= mCurrY <= mMaxY
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);

                    // Clamping can bring both axes to the final point before the duration ends,
                    // which finishes the fling early.
                    if (currX == finalX && currY == finalY) {
                        finished = true;
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {

        // A running fling's speed is projected onto its start-to-final direction and added only
        // when both axes keep their sign, so repeated same-way flings build up speed.
        if (flywheelEnabled && !finished) {
            float currVelocity = getCurrVelocity();

            float dx = (float) (finalX - this.startX);
            float dy = (float) (finalY - this.startY);
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);

            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * currVelocity;
            float oldVelocityY = ndy * currVelocity;

            if (Math.signum(velocityX) == Math.signum(oldVelocityX) &&
                    Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = 1;
        finished = false;
        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        currVelocity = velocity;

        duration = computeDuration(velocity);

        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // This avoids a division by zero; the distance is then 0, so the final point stays at the
        // start.
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        double totalDistance = computeSplineDistance(velocity);

        splineDistance = (int) (totalDistance * Math.signum(velocity));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;


        finalX = startX + (int) Math.round(totalDistance * coeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);
        int overscrollRangeX = overscrollRange;
        // finalX snaps to a multiple of the range. With range 300, start 0 and end 450 give 600,
        // while start 600 and end 450 give 300; the result is then capped at maxX.
        if (overscrollRangeX > 0) {
            finalX = (finalX / overscrollRangeX) * overscrollRangeX
                    + overscrollRangeX * (startX >= finalX ? 0 : 1);
            finalX = Math.min(finalX, this.maxX);
            // A fling that starts at or past an edge and pushes further out stays on that edge.
            if (velocityX > 0) {
                if (startX >= maxX) finalX = maxX;
            }
            if (velocityX < 0) {
                if (startX <= minX) finalX = minX;
            }
        }

        // Y is clamped the same way but never snapped, since setOverscroll keeps only rangeX.
        finalY = startY + (int) Math.round(totalDistance * coeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }


    public final void setFinished(boolean isFinished) {
        finished = isFinished;
    }

    public final void setFriction(float friction) {
        flingDeceleration = gravityFor(friction);
        this.friction = friction;
    }
    public final void setOverscroll(int rangeX, int rangeY) {
        overscrollRange = rangeX;
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, 250);
    }

    /**
     * A duration of 0 makes durationReciprocal infinite, and the first update() jumps straight to
     * the end.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        durationReciprocal = 1.0f / duration;
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    public FlingScroller(Context context) {
        this(context, null);
    }

    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator,
                context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        // Starts finished, so update() does nothing until a scroll or fling begins.
        finished = true;
        friction = ViewConfiguration.getScrollFriction();
        overscrollRange = 0;
        this.interpolator = interpolator;
        physicalCoeff = context.getResources().getDisplayMetrics().density * 160F;
        flingDeceleration = gravityFor(ViewConfiguration.getScrollFriction());
        flywheelEnabled = flywheel;
        decelerationInit = gravityFor(0.84f);
    }

    static {
        // ln 0.78 / ln 0.9 is about 2.358; only instance methods read it, so setting it in the
        // last static block is early enough.
        decelRatio = (float) (Math.log(0.78) / Math.log(0.9));
    }
}
