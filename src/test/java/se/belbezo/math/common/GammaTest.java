/*
 * Checks gamma, log-gamma and the regularized incomplete gamma and beta functions against
 * reference values on both sides of each method's branch point, including the argument order the
 * Poisson and binomial distributions use.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GammaTest {

    /**
     * The tolerance scales with the expected value's magnitude, so an expected 0 would demand an
     * exact match.
     */
    private static void assertRel(double expected, double actual, double tol) {
        assertEquals(expected, actual, Math.abs(expected) * tol);
    }

    @Test
    void gammaAndLogGammaOnBothSidesOfTheStirlingShift() {
        assertRel(Math.sqrt(Math.PI), Gamma.gamma(0.5), 1e-14);
        assertRel(1.6227771176708766e24, Gamma.gamma(25.3), 1e-14);
        assertRel(-0.94530872048294188, Gamma.gamma(-2.5), 1e-14);
        // Gamma(172) is beyond the double range and is expected to overflow to infinity.
        assertEquals(Double.POSITIVE_INFINITY, Gamma.gamma(172));
        assertRel(2.2527126517342059, Gamma.logGamma(0.1), 1e-14);
        assertRel(359.59427178885679, Gamma.logGamma(100.1), 1e-14);
    }

    @Test
    void incompleteGammaBySeriesAndByContinuedFraction() {
        // x < a+1: series; x >= a+1: continued fraction; shape first, as Ncx2 and Poiss call it
        assertRel(0.34527915398142298, Gamma.incompleteGamma(0.5, 0.1), 1e-12);
        assertRel(0.0027693957155115759, Gamma.incompleteGammaComplement(3, 10), 1e-12);
        // Shape 1000 with x near the mean tests both branches where the series and continued
        // fraction converge slowly.
        assertRel(0.055054686230738034, Gamma.incompleteGamma(1000, 950), 1e-12);
        assertRel(0.0010593232539299773, Gamma.incompleteGammaComplement(1000, 1100), 1e-12);
        // Poisson cdf at 3 for lambda 2.5, as Poiss.cdf computes it
        assertRel(0.75757613313306596, Gamma.incompleteGammaComplement(3 + 1, 2.5), 1e-12);
        // A shape of 0 is expected to give 1 for any positive x.
        assertEquals(1, Gamma.incompleteGamma(0, 2.0));
    }

    @Test
    void incompleteBetaOnBothSidesOfTheSwap() {
        assertRel(0.5248, Gamma.incompleteBeta(2, 3, 0.4), 1e-12);
        assertRel(0.96928582713007927, Gamma.incompleteBeta(10, 20, 0.5), 1e-12);
        assertRel(0.46423529143060363, Gamma.incompleteBeta(50, 60, 0.45), 1e-12);
        // binomial cdf at 4 for n = 10, p = 0.3, as Bino.cdf computes it
        assertRel(0.84973166739999952, Gamma.incompleteBeta(10 - 4, 4 + 1, 1 - 0.3), 1e-12);
    }
}
