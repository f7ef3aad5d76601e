package com.oblatix.sports.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.oblatix.sports.common.Logger;

/**
 * Two-axis scroller. Scroll mode moves both axes over one fixed duration along an interpolator;
 * fling mode runs each axis on its own through spline, overscroll and springback phases.
 */
public class FlingScroller {

    /**
     * Computes the scrolling along one axis.
     */
    static class SplineScroller {
        /**
         * Phases: spline fling within bounds, cubic springback toward an edge, constant
         * deceleration past a bound.
         */
        private static final int TYPE_SPLINE_NORMAL = 0;
        private static final int TYPE_CUBIC = 1;
        private static final int TYPE_BALLISTIC = 2;

        // Deceleration when reaching a bound
        private static final float EDGE_ACCEL = 2000.0f;

        private static final int NB_SAMPLES = 100;

        // Deceleration curve
        private static float inflexion;
        private static final float splinePositions[];
        private static final float splineTimes[];

        static {
            // About 2.358; fling distance grows with velocity to the power inflexion / (inflexion
            // - 1), about 1.736.
            inflexion = (float) (Math.log(0.78) / Math.log(0.9));

            float x_min = 0.0f;
            float y_min = 0.0f;
            splinePositions = new float[NB_SAMPLES + 1];
            splineTimes = new float[NB_SAMPLES + 1];
            // Builds two tables by bisection: splinePositions[i] is the distance fraction reached
            // at time fraction i/100, splineTimes[i] the time fraction at which distance fraction
            // i/100 is reached.
            for (int i = 0; i < NB_SAMPLES; i++) {
                final float START_TENSION = 0.5f;
                final float P1 = 0.175f;
                final float P2 = 0.35000002f;

                float alpha = (float) i / NB_SAMPLES;

                // Only the upper bound resets; roots grow with alpha, so the previous lower bound
                // stays valid.
                float x_max = 1.0f;
                float x, tx, coef;
                while (true) {
                    x = x_min + (x_max - x_min) / 2.0f;
                    coef = 3.0f * x * (1.0f - x);
                    tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
                    if (Math.abs(tx - alpha) < 1E-5) break;
                    if (tx > alpha) x_max = x;
                    else x_min = x;
                }
                splinePositions[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;

                float y_max = 1.0f;
                float y, dy;
                while (true) {
                    y = y_min + (y_max - y_min) / 2.0f;
                    coef = 3.0f * y * (1.0f - y);
                    dy = coef * ((1.0f - y) * START_TENSION + y) + y * y * y;
                    if (Math.abs(dy - alpha) < 1E-5) break;
                    if (dy > alpha) y_max = y;
                    else y_min = y;
                }
                splineTimes[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
            }
            // Both curves end at 1, and entry 100 lets index + 1 lookups work up to index 99.
            splineTimes[NB_SAMPLES] = splinePositions[NB_SAMPLES] = 1.0f;
        }

        // Initial position
        private int start;

        // Current position
        private int current;

        // Destination for the current state
        private int finish;

        // Initial velocity
        private int velocity;

        // Current velocity
        private float currVelocity;

        // Deceleration
        private float acceleration;

        // Animation starting time, in milliseconds
        private long startTime;

        // Animation duration, in milliseconds
        private int duration;

        // Fling parameters
        private int splineDuration;
        private int splineDistance;

        // Max distance to travel beyond a bound
        private int distance;

        // Fling friction
        private float friction = ViewConfiguration.getScrollFriction();

        private int state = TYPE_SPLINE_NORMAL;

        // Whether the animation is currently finished
        private boolean finished = true;

        // A context-specific coefficient adjusted to physical values.
        private float physicalCoef;

        SplineScroller(Context context) {
            // Pixels per inch times gravity times a friction factor; density 2.0 gives 320 ppi and
            // a coefficient near 103,780.
            final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
            physicalCoef = ppi
                    * 386.0878f // gravity in inch/s^2
                    * 0.84f;
        }

        /**
         * The sign opposes the velocity; zero velocity gets the positive value.
         */
        private static float getDeceleration(int velocity) {
            // Deceleration value (pixels/s^2) when an edge is reached with the given velocity
            return velocity > 0 ? -EDGE_ACCEL : EDGE_ACCEL;
        }

        private void startAfterEdge(int start, int min, int max, int velocity) {
            // Only for a start outside the bounds; a start strictly inside finishes the axis at
            // once. A start equal to min or max counts as outside.
            if (start > min && start < max) {
                Logger.error("OverScroller", "startAfterEdge called from a valid position");
                finished = true;
                return;
            }
            final boolean positive = start > max;
            final int edge = positive ? max : min;
            final int overDistance = start - edge;
            // True when moving further out or standing still.
            boolean keepIncreasing = overDistance * velocity >= 0;
            if (keepIncreasing) {
                // Will result in a bounce or a to_boundary depending on velocity.
                startOverscroll(start, edge, velocity);
            } else {
                double totalDistance = getSplineFlingDistance(velocity);
                // Moving back in: if the fling would pass the edge, fling with bounds widened to
                // include start; otherwise spring back to the edge.
                if (totalDistance > Math.abs(overDistance)) {
                    startFling(start, velocity, positive ? min : start,
                            positive ? start : max, this.distance);
                } else {
                    startSpringback(start, edge, velocity);
                }
            }
        }

        private double getSplineDeceleration(int velocity) {
            // Velocity 0 gives log(0), negative infinity; startFling skips the spline helpers
            // then.
            return Math.log(0.35f * Math.abs(velocity) / (friction * physicalCoef));
        }

        /**
         * Scales duration by the time fraction for the shortened distance: old 1000, new 250 gives
         * x = 0.25, so splineTimes near index 25. The result falls below splineDuration, which
         * updateScroll reads as a fling cut off by a bound.
         */
        private void adjustDuration(int start, int oldFinal, int newFinal) {
            final int oldDistance = oldFinal - start;
            final int newDistance = newFinal - start;
            final float x = Math.abs((float) newDistance / oldDistance);
            final int index = (int) (NB_SAMPLES * x);
            if (index < NB_SAMPLES) {
                final float x_inf = (float) index / NB_SAMPLES;
                final float x_sup = (float) (index + 1) / NB_SAMPLES;
                final float t_inf = splineTimes[index];
                final float t_sup = splineTimes[index + 1];
                duration *= t_inf + (x - x_inf) / (x_sup - x_inf) * (t_sup - t_inf);
            }
        }

        /*
         * get the total distance covered for a given velocity, due to the natural Android friction
         */
        private double getSplineFlingDistance(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = inflexion - 1.0;
            // Equals friction * physicalCoef * (0.35 * |velocity| / (friction * physicalCoef)) ^
            // 1.736.
            return friction * physicalCoef * Math.exp(inflexion / decelMinusOne * l);
        }

        private void startSpringback(int start, int end, int velocity) {
            finished = false;
            state = TYPE_CUBIC;
            this.start = start;
            finish = end;
            int delta = start - end;
            acceleration = getDeceleration(delta);
            this.velocity = -delta; // only sign is used
            distance = Math.abs(delta);
            // acceleration opposes delta, so the root is real: delta 500 with acceleration -2000
            // gives 1000 * sqrt(0.5), about 707 ms. delta 0 gives 0 ms.
            duration = (int) (1000.0 * Math.sqrt(-2.0 * delta / acceleration));
        }

        private int getSplineFlingDuration(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = inflexion - 1.0;
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

        private void onEdgeReached() {
            // velocity squared
            float distance = (float) velocity * velocity / (2.0f * Math.abs(acceleration));
            final float sign = Math.signum(velocity);
            // Stopping distance v² / (2|a|): velocity 2000 at 2000 px/s² gives 1000 px; with a
            // limit of 100 the deceleration rises to 20000 px/s².
            if (distance > this.distance) {
                // Default deceleration would lead to a distance higher than the maximum.
                // Recompute acceleration to make the distance reach the maximum.
                acceleration = -sign * velocity * velocity / (2.0f * this.distance);
                distance = this.distance;
            }
            this.distance = (int) distance;
            state = TYPE_BALLISTIC;
            // The ballistic phase ends at the turning point, distance pixels beyond start.
            finish = start + (velocity > 0 ? (int) distance : -(int) distance);
            // Duration is the time spent to go the distance at max acceleration
            duration = -(int) (1000.0f * velocity / acceleration);
        }

        /**
         * Treats the motion as one constant deceleration from the edge: startTime moves back by
         * the time already run, start becomes the edge and velocity the speed there.
         */
        private void updateDeceleration(int start, int end, int velocity) {
            final float velocitySquared = velocity * velocity / 2.0f;
            final float totalDistance = velocitySquared / Math.abs(acceleration) + Math.abs(end - start);
            // How long the deceleration will take.
            final float totalDuration = (float) Math.sqrt(totalDistance * 2.0 / Math.abs(acceleration));
            // How long the initial velocity would take to take us to the edge.
            final float edgeDuration = -velocity / acceleration;
            final float durationDelta = totalDuration - edgeDuration;
            startTime -= (int) (durationDelta * 1000.0f);
            // Store the start position from now on
            this.start = end;
            this.velocity = (int) (-acceleration * totalDuration);
        }

        private void startOverscroll(int start, int end, int velocity) {
            // At zero velocity the displacement picks the sign, so deceleration still points back
            // toward the edge.
            acceleration = getDeceleration(velocity == 0 ? start - end : velocity);
            updateDeceleration(start, end, velocity);
            onEdgeReached();
        }

        void finish() {
            current = finish;
            finished = true;
        }

        void interpolate(float fraction) {
            current = start + Math.round(fraction * (finish - start));
        }

        void startScrollAt(int start, int distance, int duration) {
            finished = false;
            this.start = start;
            this.finish = start + distance;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = duration;
            acceleration = 0.0f;
            velocity = 0;
        }

        void startFling(int start, int velocity, int min, int max, int over) {
            distance = over;
            finished = false;
            this.velocity = velocity;
            currVelocity = velocity;
            splineDuration = 0;
            duration = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.start = this.current = start;

            if (start > max || start < min) {
                startAfterEdge(start, min, max, velocity);
                return;
            }

            state = TYPE_SPLINE_NORMAL;
            double totalDistance = 0.0;

            if (velocity != 0) {
                splineDuration = getSplineFlingDuration(velocity);
                duration = splineDuration;
                totalDistance = getSplineFlingDistance(velocity);
            }

            splineDistance = (int) (totalDistance * Math.signum(velocity));
            finish = start + splineDistance;

            // Adjust finish position to be within limits. If it's changed, manually adjust the time
            // to take it all at a constant deceleration.
            if (finish < min) {
                adjustDuration(this.start, finish, min);
                finish = min;
            }
            if (finish > max) {
                adjustDuration(this.start, finish, max);
                finish = max;
            }
        }

        /* Call after computeOffset; returns false when the motion is over */
        boolean updateScroll() {
            switch (state) {
                case TYPE_SPLINE_NORMAL:
                    // duration is only below splineDuration after adjustDuration clipped the fling
                    // at a bound.
                    if (duration < splineDuration) {
                        // The fling was cut short by a bound: continue with a constant deceleration
                        start = finish;
                        velocity = (int) currVelocity;
                        acceleration = getDeceleration(velocity);
                        // startTime moves to the moment the bound was reached, so the next phase
                        // measures time from 0.
                        startTime += duration;
                        // duration is set by onEdgeReached
                        onEdgeReached();
                        break;
                    }
                    return false;
                case TYPE_CUBIC:
                    return false;
                case TYPE_BALLISTIC:
                    // From the turning point beyond the bound, spring back to the bound.
                    startTime += duration;
                    startSpringback(finish, start, 0);
                    break;
                default:
                    break;
            }
            computeOffset();
            return true;
        }

        boolean computeOffset() {
            long time = AnimationUtils.currentAnimationTimeMillis();

            long t = time - startTime;

            // Past the phase's end; updateScroll then starts the next phase or the caller finishes
            // the axis.
            if (t > duration) {
                return false;
            }

            double distance = 0.0;
            switch (state) {
                case TYPE_SPLINE_NORMAL: {
                    // Samples are interpolated linearly; from index 100 on the curve stays at full
                    // distance with zero velocity.
                    float x = (float) t / splineDuration;
                    int index = (int) (NB_SAMPLES * x);
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;
                    if (index < NB_SAMPLES) {
                        final float x_inf = (float) index / NB_SAMPLES;
                        final float x_sup = (float) (index + 1) / NB_SAMPLES;
                        final float d_inf = splinePositions[index];
                        final float d_sup = splinePositions[index + 1];
                        velocityCoef = (d_sup - d_inf) / (x_sup - x_inf);
                        distanceCoef = d_inf + (x - x_inf) * velocityCoef;
                    }
                    distance = distanceCoef * splineDistance;
                    // Table slope times distance over duration in ms, times 1000, gives pixels per
                    // second.
                    currVelocity = velocityCoef * splineDistance / splineDuration * 1000.0f;
                    break;
                }
                case TYPE_CUBIC: {
                    final float t0 = (float) t / duration;
                    final float t0Squared = t0 * t0;
                    final float sign = Math.signum(velocity);
                    // Smoothstep 3t² - 2t³ from start to finish; velocity holds end minus start,
                    // so its sign gives the direction.
                    distance = this.distance * sign * (3.0f * t0Squared - 2.0f * t0 * t0Squared);
                    currVelocity = (-t0 + t0Squared) * (sign * this.distance * 6.0f);
                    break;
                }
                case TYPE_BALLISTIC: {
                    final float seconds = t / 1000.0f;
                    currVelocity = velocity + acceleration * seconds;
                    distance = velocity * seconds + acceleration * seconds * seconds / 2.0f;
                    break;
                }
                default:
                    break;
            }

            current = start + (int) Math.round(distance);

            return true;
        }
    }

    private final SplineScroller xAxis;
    private final SplineScroller yAxis;
    private final boolean flywheel;

    private Interpolator interpolator;

    private static final int TYPE_SCROLL = 0;
    private static final int TYPE_FLING = 1;

    private int mode;

    /**
     * Creates a FlingScroller with the default interpolator
     *
     * @param context
     *            The context
     */
    public FlingScroller(Context context) {
        this(context, null);
    }

    /**
     * Creates a FlingScroller with a provided interpolator
     *
     * @param context
     *            The context
     * @param interpolator The interpolator to use, or null to use the default curve
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    /**
     * Creates a FlingScroller with a provided interpolator and a pinball style
     * flywheel
     *
     * @param context
     *            The context
     * @param interpolator The interpolator to use, or null to use the default curve
     * @param flywheel
     *            true if a new fling in the same direction adds to the current velocity
     */
    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        if (interpolator != null) {
            this.interpolator = interpolator;
        }

        this.flywheel = flywheel;

        xAxis = new SplineScroller(context);
        yAxis = new SplineScroller(context);
    }

    /**
     * Set current state to finished
     *
     * @param finished
     */
    public final void setFinished(boolean finished) {
        xAxis.finished = yAxis.finished = finished;
    }

    /**
     * Check if motion has finished
     *
     * @return true if motion is finished false otherwise
     */
    public final boolean isFinished() {
        return xAxis.finished && yAxis.finished;
    }

    /**
     * @return current X
     */
    public final int getCurrX() {
        return xAxis.current;
    }

    /**
     * @return current Y
     */
    public final int getCurrY() {
        return yAxis.current;
    }

    /**
     * Start scrolling from startX,startY by dx,dy
     *
     * @param startX
     *            X position to start at
     * @param startY
     *            Y position to start at
     * @param dx
     *            X distance to cover
     * @param dy
     *            Y distance to cover
     * @param duration
     *            the duration
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Both axes share start time and duration; computeScrollOffset reads only the x axis for
        // timing.
        mode = TYPE_SCROLL;

        xAxis.startScrollAt(startX, dx, duration);
        yAxis.startScrollAt(startY, dy, duration);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY, int overX, int overY) {
        // Flywheel: if the new fling matches the current direction on both axes, velocities add:
        // 1500 px/s plus 2000 gives 3500. Compound assignment to int drops the fraction; zero
        // matches only zero.
        if (flywheel && !isFinished()) {
            float oldVelocityX = xAxis.currVelocity;
            float oldVelocityY = yAxis.currVelocity;
            if (Math.signum(velocityX) == Math.signum(oldVelocityX) &&
                    Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = TYPE_FLING;
        xAxis.startFling(startX, velocityX, minX, maxX, overX);
        yAxis.startFling(startY, velocityY, minY, maxY, overY);
    }

    public boolean computeScrollOffset() {
        if (isFinished()) {
            return false;
        }
        switch (mode) {
        case TYPE_SCROLL:
            long time = AnimationUtils.currentAnimationTimeMillis();
            // Any scroller can be used for time, since they were started
            // together in scroll mode. We use X here.
            long elapsedTime = time - xAxis.startTime;

            final int duration = xAxis.duration;
            if (elapsedTime < duration) {
                float q;
                float t = (float) elapsedTime / duration;

                if (interpolator == null)
                    q = CurveInterpolator.interpolate(t);
                else
                    q = interpolator.getInterpolation(t);

                xAxis.interpolate(q);
                yAxis.interpolate(q);
            } else {
                // Time is up, at once for a zero duration: both axes jump to their end positions.
                abortAnimation();
            }
            break;
        case TYPE_FLING:
            if (!xAxis.finished) {
                // computeOffset false means the phase's time ran out; the axis finishes only when
                // updateScroll has no next phase.
                if (!xAxis.computeOffset() && !xAxis.updateScroll()) xAxis.finish();
            }
            if (!yAxis.finished) {
                if (!yAxis.computeOffset() && !yAxis.updateScroll()) yAxis.finish();
            }
            break;
        default:
            break;
        }

        // Still true on the call that finishes the motion, so the caller draws the end position;
        // false comes on the next call.
        return true;
    }

    /**
     * Stops the animation, moving both axes to their final positions.
     */
    public void abortAnimation() {
        xAxis.finish();
        yAxis.finish();
    }
}
