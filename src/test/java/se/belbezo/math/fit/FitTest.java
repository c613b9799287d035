/*
 * Fits a normal distribution by maximum likelihood, moments and least squares to a seeded sample,
 * compares information criteria, and checks polynomial fits on exact quadratic data.
 */
package se.belbezo.math.fit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Norm;

class FitTest {

    @Test
    void normFitsGiveTheSampleMeanAndStd() throws Exception {
        // A fixed seed makes the 200 draws, and so the expected mean and std, the same on every
        // run.
        SampUtil.setSeed(1L);
        double[] x = new Norm(2, 3).rand(200);
        double m = Descriptive.mean(x), s = Descriptive.std(x);
        double[] mle = MLE.fit(new Norm(), x);
        // The ML std divides by n while Descriptive.std divides by n - 1, hence the factor
        // sqrt(199/200).
        assertArrayEquals(new double[]{m, s * Math.sqrt(199.0 / 200)}, mle, 1e-3);
        assertArrayEquals(new double[]{m, s}, MoM.fit(new Norm(), x), 1e-3);
        // Least squares is checked only against the true parameters, with a loose tolerance of
        // 0.3.
        assertArrayEquals(new double[]{2, 3}, LSq.fit(new Norm(), x), 0.3);
        // the criteria prefer the ML parameters
        Norm best = new Norm(mle), off = new Norm(m + 0.5, mle[1]);
        assertTrue(MLE.AIC(best, x) < MLE.AIC(off, x) && MLE.SIC(best, x) < MLE.SIC(off, x));
        // corrected AIC and SIC differ by their penalties 2kn/(n-k-1) and k*log(n)
        assertEquals(4 * 200 / 197.0 - 2 * Math.log(200), MLE.AIC(best, x) - MLE.SIC(best, x), 1e-9);
        // With n = 2000 the SIC must stay finite, so large samples must not overflow the
        // likelihood.
        assertTrue(Double.isFinite(MLE.SIC(best, new Norm(2, 3).rand(2000))));
    }

    @Test
    void polynomialFitsRecoverTheCoefficients() {
        // y is 2x^2 - 3x + 1 exactly; coefficients are expected highest power first, and Polydeg
        // must pick degree 2.
        double[] x = {-2, -1, 0, 1, 2, 3, 5}, y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = 2 * x[i] * x[i] - 3 * x[i] + 1;
        }
        assertArrayEquals(new double[]{2, -3, 1}, Polyfit.fit(x, y, 2), 1e-10);
        assertArrayEquals(new double[]{2, -3, 1}, Orthofit.fit(x, y, 2), 1e-10);
        assertEquals(2, Polydeg.deg(x, y));
    }
}
