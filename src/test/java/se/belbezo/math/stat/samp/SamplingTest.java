/*
 * Checks the sampling helpers of SampUtil and the Gaussian copula. A fixed seed reproduces a
 * uniform sample, and Latin hypercube rows fall one point per stratum. The LPtau generator gives
 * known points, and copula samples carry the requested correlation while an impossible correlation
 * matrix is flagged. Tests that draw random numbers call the static setSeed first, because the
 * generator state is shared across calls.
 */
package se.belbezo.math.stat.samp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.Descriptive;

class SamplingTest {

    @Test
    void seededRandRepeatsItsSample() {
        // Reseeding with the same value before each draw must make the two 50-by-3 samples equal
        // element by element.
        SampUtil.setSeed(42L);
        double[][] a = SampUtil.rand(50, 3);
        SampUtil.setSeed(42L);
        assertArrayEquals(a, SampUtil.rand(50, 3));
    }

    @Test
    void latinHypercubeHasOnePointPerStratumInEachDimension() {
        int n = 20;
        // The result is indexed by dimension first: three rows of n values each, as the length
        // check shows.
        double[][] x = SampUtil.lhsrand(n, 3);
        assertEquals(3, x.length);
        for (double[] row : x) {
            // A value v in [0,1) lies in stratum floor(v*n), so v=0.37 with n=20 gives stratum 7;
            // the sorted strata of a row must read exactly 0..n-1, so no stratum is empty or
            // doubled.
            int[] strata = Arrays.stream(row).mapToInt(v -> (int) Math.floor(v * n)).sorted().toArray();
            for (int i = 0; i < n; i++) {
                assertEquals(i, strata[i]);
            }
        }
    }

    @Test
    void lptaurandGivesTheSobolSequence() {
        // 2-D Sobol points 1..4 (skip the origin), and with leap 1 every second point
        double[][] x = SampUtil.lptaurand(4, 2, 1L, 0);
        assertArrayEquals(new double[] { 0.5, 0.75, 0.25, 0.375 }, x[0]);
        assertArrayEquals(new double[] { 0.5, 0.25, 0.75, 0.375 }, x[1]);
        // With leap 1 only every second point is kept, so the two points are the first and third
        // of the list above: (0.5, 0.5) and (0.25, 0.75).
        x = SampUtil.lptaurand(2, 2, 1L, 1);
        assertArrayEquals(new double[] { 0.5, 0.25 }, x[0]);
        assertArrayEquals(new double[] { 0.5, 0.75 }, x[1]);
    }

    @Test
    void gaussianCopulaHasTheRequestedCorrelation() {
        SampUtil.setSeed(3L);
        // With rho=-0.8 the expected correlation of the uniforms is 6/pi*asin(-0.4), about -0.786;
        // the 0.03 tolerance allows for sampling error in 5000 draws.
        double[][] rho = { { 1.0, -0.8 }, { -0.8, 1.0 } };
        double[][] c = Descriptive.corrcoef(new Copula(Copula.Family.GAUSSIAN, rho).rand(5000));
        // Pearson correlation of the uniforms is 6/pi asin(rho/2)
        assertEquals(6 / Math.PI * Math.asin(-0.4), c[0][1], 0.03);
        // A matrix with off-diagonal 2 has eigenvalues 3 and -1, so it is not a correlation matrix
        // and isValid must return false.
        assertFalse(new Copula(Copula.Family.GAUSSIAN, new double[][] { { 1, 2 }, { 2, 1 } }).isValid());
    }
}
