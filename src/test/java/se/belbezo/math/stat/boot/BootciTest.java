/*
 * Checks the bootstrap tools on the mean of a seeded normal sample. The BCa and percentile
 * intervals are compared with the normal interval, the bootstrap spread with s/sqrt(n), and one
 * jackknife value with the leave-one-out mean. A constant sample and the Src and Srrc functions
 * against Sensitivity are checked as well.
 */
package se.belbezo.math.stat.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.boot.fun.Mean;
import se.belbezo.math.stat.boot.fun.Src;
import se.belbezo.math.stat.boot.fun.Srrc;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.sensitivity.Sensitivity;

class BootciTest {

    /** The intervals of the mean of a normal sample are near mean -+ 1.96 s/sqrt(n). */
    @Test
    void intervalsOfTheMeanAreTheNormalInterval() {
        SampUtil.setSeed(1L);
        double[] x = new Norm(2, 3).rand(200);
        // h is the half width of the 95% normal interval. With s near 3 it is about
        // 1.96*3/sqrt(200), roughly 0.42.
        double m = Descriptive.mean(x), h = 1.96 * Descriptive.std(x) / Math.sqrt(200);
        // The statistic functions take a two-dimensional sample, and the data is its only row.
        double[][] sample = {x};
        assertArrayEquals(new double[]{m - h, m + h}, Bootci.bca_ci(2000, new Mean(sample), 0.05)[0], 0.06);
        assertArrayEquals(new double[]{m - h, m + h}, Bootci.cper_ci(2000, new Mean(sample), 0.05)[0], 0.06);
        // bootstrap spread of the mean is s/sqrt(n); jackknife means are the leave-one-out means
        assertEquals(h / 1.96, Descriptive.std(Bootstrp.bootstat(2000, new Mean(sample))[0]), 0.015);
        // Leaving out x[7] removes it from the total 200m and divides by the remaining 199 values.
        assertEquals((200 * m - x[7]) / 199, Jackknife.jackstat(new Mean(sample))[0][7], 1e-12);
    }

    @Test
    void constantSampleGivesAPointInterval() {
        double[][] c = {{4, 4, 4, 4, 4}};
        // With no spread both bounds must be exactly 4, so the tolerance is zero.
        assertArrayEquals(new double[]{4, 4}, Bootci.bca_ci(100, new Mean(c), 0.05)[0], 0);
    }

    @Test
    void regressionBootfunsComputeTheirOwnMeasure() {
        double[] y = {1, 3, 2, 5, 4, 7, 9};
        double[][] X = {{1, 2, 3, 4, 5, 6, 7}, {2, 1, 4, 3, 6, 5, 9}};
        // Each bootstrap function must compute the same measure as Sensitivity on the same y and
        // X.
        assertArrayEquals(Sensitivity.src(y, X), new Src(y, X).feval(), 1e-12);
        assertArrayEquals(Sensitivity.srrc(y, X), new Srrc(y, X).feval(), 1e-12);
    }
}
