/*
 * Compares DistUtil's special functions with known values at fixed arguments: gamma, log gamma,
 * digamma, beta, incomplete beta and gamma, the error functions and the inverse normal cdf.
 */
package se.belbezo.math.stat.samp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DistUtilTest {

    @Test
    void specialFunctionsMatchKnownValues() {
        // Gamma(1/2) = sqrt(pi), and below Gamma(10) = 9! = 362880.
        assertEquals(Math.sqrt(Math.PI), DistUtil.gamma_cody(0.5), 1e-15);
        assertEquals(-1.4471073942559181, DistUtil.gamma_cody(-2.3), 1e-14);
        assertEquals(362880.0, DistUtil.gamma_cody(10), 1e-8);
        assertEquals(359.1342053695754, DistUtil.lgammafn(100), 1e-12);
        assertEquals(-0.5772156649015329, DistUtil.digamma(1), 1e-14);
        assertEquals(-5.289039896592188, DistUtil.digamma(0.2), 1e-14);
        // B(2,3) = 1!2!/4! = 2/24 = 1/12.
        assertEquals(1.0 / 12, DistUtil.beta(2, 3), 1e-15);
        // I_0.3(2,3) is the chance of at least 2 successes in 4 trials with p = 0.3: 1 - 0.2401 -
        // 0.4116 = 0.3483.
        assertEquals(0.3483, DistUtil.betainc(0.3, 2, 3), 1e-14);
        assertEquals(0.29516723530086656, DistUtil.betainc(0.2, 0.5, 0.5), 1e-14);
        // third argument of gammainc is the scale: P(3, 5/2)
        assertEquals(0.45618688411667048, DistUtil.gammainc(5, 3, 2), 1e-14);
        assertEquals(0.5204998778130465, DistUtil.erf(0.5), 1e-15);
        assertEquals(-0.5204998778130465, DistUtil.erf(-0.5), 1e-15);
        assertEquals(1.5374597944280349e-12, DistUtil.erfc(5), 1e-25);
        assertEquals(1.3859038243496777, DistUtil.erfcinv(0.05), 1e-14);
        // The 0.975 quantile of the standard normal, the familiar 1.96.
        assertEquals(1.959963984540054, DistUtil.getInvCDF(0.975, true), 1e-14);
        assertEquals(-6.361340902404056, DistUtil.getInvCDF(1e-10, true), 1e-13);
        // without refinement only the rational approximation's accuracy
        assertEquals(1.959963984540054, DistUtil.getInvCDF(0.975, false), 1e-8);
        // Probability zero maps to minus infinity.
        assertEquals(Double.NEGATIVE_INFINITY, DistUtil.getInvCDF(0, true));
    }
}
