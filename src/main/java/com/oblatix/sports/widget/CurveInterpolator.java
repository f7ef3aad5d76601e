/*
 * Builds two 101-point lookup tables when the class loads, and provides a scaled exponential
 * easing function. For each of 100 evenly spaced inputs, the static block bisects the parameter of
 * one cubic until that cubic hits the input, then records the other cubic at the same parameter.
 * sampleX and sampleY swap which cubic is solved and which is recorded. The block then calls
 * interpolate itself to derive normalizer, so its order of steps matters.
 */
package com.oblatix.sports.widget;

public class CurveInterpolator {

    private static final float[] sampleX;
    private static final float[] sampleY;
    private static float exponent = (float) (Math.log(0.78) / Math.log(0.9));
    private static float viscousScale;
    private static float normalizer;

    static {
        // Index 100 is filled after the loop, because the loop only covers indices 0 to 99.
        sampleX = new float[(100 + 1)];
        sampleY = new float[(100 + 1)];
        double precision = 1e-05;
        int idx = 0;
        float minX = 0.0f;
        // the lower search bound of both curves carries over from one sample to the next
        float minY = 0f;
        while (idx < 100) {
            float x = (float) idx / 100f;
            float maxX = 1f;
            float guessX;
            while (true) {
                guessX = minX + (maxX - minX) / 2f;
                // The bracket times 3t(1-t), plus t cubed, expands to 3t(1-t)^2·0.175 +
                // 3t^2(1-t)·0.35 + t^3. This cubic rises from 0 at t=0 to 1 at t=1, so bisection
                // can move toward the input.
                float guessXt = 3f * guessX * (1f - guessX);
                float guessXCurve = guessXt * ((1f - guessX) * 0.175f + 0.35000002f * guessX)
                        + guessX * guessX * guessX;
                if (Math.abs(guessXCurve - x) < precision) {
                    sampleX[idx] = guessXt * ((1f - guessX) * 0.5f + guessX)
                            + guessX * guessX * guessX;
                    break;
                }
                if (guessXCurve > x) {
                    maxX = guessX;
                } else {
                    minX = guessX;
                }
            }
            float maxY = 1f;
            while (true) {
                float guessY = minY + (maxY - minY) / 2f;
                float guessYt = 3f * guessY * (1f - guessY);
                float guessYCurve = guessYt * ((1f - guessY) * 0.5f + guessY)
                        + guessY * guessY * guessY;
                if (Math.abs(guessYCurve - x) < precision) {
                    sampleY[idx] = guessYt * ((1f - guessY) * 0.175f + 0.35000002f * guessY)
                            + guessY * guessY * guessY;
                    break;
                }
                if (guessYCurve > x) {
                    maxY = guessY;
                } else {
                    minY = guessY;
                }
            }
            idx++;
        }
        sampleY[100] = 1f;
        sampleX[100] = 1f;

        viscousScale = 8.0F;
        // normalizer must be 1 before the next call, because interpolate multiplies by it. Left at
        // the default 0, interpolate(1) would return 0 and the division would give infinity. With
        // scale 8, interpolate(1) is about 0.9994, so normalizer ends near 1.0006.
        normalizer = 1.0F;
        normalizer = 1.0F / interpolate(1.0F);
    }

    static float interpolate(float x) {
        x *= viscousScale;
        float f;
        if (x < 1.0F) {
            f = x - (1.0F - (float) Math.exp(-x));
        } else {
            // 0.36787945 is the value the first branch reaches at x = 1, so the two pieces meet
            // there and the second one climbs from it toward 1.
            float f1 = 1.0F - 0.36787945F;
            f = (float) Math.exp(1.0F - x);
            f = 0.36787945F + f1 * (1.0F - f);
        }
        return f * normalizer;
    }

}
