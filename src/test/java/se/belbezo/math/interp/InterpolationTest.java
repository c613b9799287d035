/*
 * Checks the spline interpolant on three points and that the cubic interpolant keeps monotone data
 * monotone without overshoot.
 */
package se.belbezo.math.interp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InterpolationTest {

    @Test
    void splineThroughThreePointsIsTheParabola() {
        // not-a-knot spline on three points: the parabola through them
        Spline spline = new Spline(new double[]{1, 2, 5}, new double[]{0.2, 4, 2});
        // Newton form of the parabola: 0.2 + 3.8(x-1) + c(x-1)(x-2) with c = ((2-4)/3 - 3.8)/4 =
        // -67/60; at 2.1 the factors are 1.1 and 0.1.
        assertEquals(0.2 + 3.8 * 1.1 - 67.0 / 60 * 1.1 * 0.1, spline.val(2.1), 1e-12);
        assertEquals(4.0, spline.val(2), 1e-12);
    }

    @Test
    void cubicKeepsMonotoneDataMonotone() {
        double[] x = {0, 1, 2, 3};
        double[] y = {0, 0, 1, 1};
        Cubic cubic = new Cubic(x, y);
        assertEquals(1.0, cubic.val(2), 1e-12);
        double prev = 0;
        // Samples every 0.05 across the whole range; each value must not fall below the previous
        // one nor rise above 1.
        for (double xx = 0; xx <= 3; xx += 0.05) {
            double v = cubic.val(xx);
            assertEquals(true, v >= prev - 1e-12 && v <= 1 + 1e-12, "at " + xx);
            prev = v;
        }
        // Data are flat on the first interval, so the interpolant must stay exactly 0 there.
        assertEquals(0.0, cubic.val(0.5), 1e-12);
    }
}
