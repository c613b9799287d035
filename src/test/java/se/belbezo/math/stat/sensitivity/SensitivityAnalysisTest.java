/*
 * Runs the sensitivity-analysis classes on outputs whose indices are known. The Ishigami function
 * is used for the Fourier and Sobol-type designs, and linear models for Morris, regression, the
 * correlation-based measures and the Smirnov measure. The local design and a bootstrap interval
 * are also covered. The design objects create their own sample, the test evaluates the model on
 * it, and the outputs go back to the same object. For that reason each output array must follow
 * the run order of the sample.
 */
package se.belbezo.math.stat.sensitivity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.belbezo.math.common.ESamplingType;
import se.belbezo.math.stat.boot.Bootci;
import se.belbezo.math.stat.boot.fun.Easi;
import se.belbezo.math.stat.samp.SampUtil;

/**
 * Sample designs and indices as a caller uses them: the Ishigami function, whose first-order indices are 0.3139,
 * 0.4424, 0 and total indices 0.5576, 0.4424, 0.2437 (interaction of x1 and x3: 0.2437), and linear models.
 */
class SensitivityAnalysisTest {

    /** Ishigami function of a sample of the unit cube mapped onto [-pi, pi]^3 */
    private static double[] ishigami(double[][] x) {
        // Samples are indexed by input first: x[j][i] is input j of run i, so the number of runs
        // is the length of a row.
        double[] y = new double[x[0].length];
        for (int i = 0; i < y.length; i++) {
            // Each unit value u maps to pi*(2u-1), so 0 goes to -pi, 0.5 to 0 and 1 to pi.
            double x1 = Math.PI * (2 * x[0][i] - 1), x2 = Math.PI * (2 * x[1][i] - 1), x3 = Math.PI * (2 * x[2][i] - 1);
            y[i] = Math.sin(x1) + 7 * Math.pow(Math.sin(x2), 2) + 0.1 * Math.pow(x3, 4) * Math.sin(x1);
        }
        return y;
    }

    @Test
    void fourierMethodsEstimateIshigamiIndices() {
        Fast fast = new Fast(105, 3);
        double[] y = ishigami(fast.getSample());
        double[] s1 = fast.getS1(y);
        assertEquals(0.3139, s1[0], 0.01);
        // x3 acts only through its interaction with x1, so its first-order index must be zero to
        // 0.001.
        assertEquals(0.0, s1[2], 0.001);
        // the frequencies 1, 9, 13 alias part of the x1-x3 interaction onto x2
        assertEquals(0.50, s1[1], 0.01);
        // the indices do not move when a constant is added to the output
        for (int i = 0; i < y.length; i++) {
            y[i] += 5;
        }
        // The same design object is reused on the shifted output, and the indices must match the
        // first call to 1e-9.
        assertArrayEquals(s1, fast.getS1(y), 1e-9);

        Efast efast = new Efast(1000, 3, 4, 1, 7L);
        y = ishigami(efast.getSample());
        assertArrayEquals(new double[] { 0.3139, 0.4424, 0.0 }, efast.getS1(y), 0.03);
        // x3 has first-order index 0 but total index 0.2437, all from the x1-x3 interaction; the
        // total index of x1 is 0.3139+0.2437=0.5576.
        assertArrayEquals(new double[] { 0.5576, 0.4424, 0.2437 }, efast.getSt(y), 0.05);
    }

    @Test
    void sobolTypeMethodsOnLptauDesigns() {
        Sobol sobol = new Sobol(4096, 3, 2, ESamplingType.LPTAU);
        double[][] x = sobol.getSample();
        // getSampleSize reports the number of runs, which must equal the length of each sample
        // row.
        assertEquals(sobol.getSampleSize(), x[0].length);
        double[] y = ishigami(x);
        assertArrayEquals(new double[] { 0.3139, 0.4424, 0.0 }, sobol.getS1(y), 0.02);
        assertArrayEquals(new double[] { 0.5576, 0.4424, 0.2437 }, sobol.getSt(y), 0.02);
        // getSi gives second-order indices keyed by input pair; the values are read in the map's
        // iteration order, which the assertion takes to be pairs 12, 13 and 23.
        Map<Object[], Double> si = sobol.getSi(y);
        double[] s2 = si.values().stream().mapToDouble(Double::doubleValue).toArray();
        assertArrayEquals(new double[] { 0.0, 0.2437, 0.0 }, s2, 0.02); // pairs 12, 13, 23

        // winding stairs on a scrambled LPTAU design
        Jansen jansen = new Jansen(4000, 3, ESamplingType.LPTAU, 5L);
        y = ishigami(jansen.getSample());
        // This design gets a looser 0.05 tolerance on both index sets than the Sobol design above.
        assertArrayEquals(new double[] { 0.3139, 0.4424, 0.0 }, jansen.getS1(y), 0.05);
        assertArrayEquals(new double[] { 0.5576, 0.4424, 0.2437 }, jansen.getSt(y), 0.05);
    }

    @Test
    void morrisElementaryEffectsOfALinearModelAreItsSlopes() {
        Morris morris = new Morris(10, 3, 4, 11L);
        double[][] x = morris.getSample();
        double[] y = new double[x[0].length];
        for (int i = 0; i < y.length; i++) {
            // A linear model has the same elementary effect at every step, so mu equals the
            // slopes, mu* their absolute values and sigma is zero.
            y[i] = x[0][i] - 2 * x[1][i] + 3 * x[2][i];
        }
        assertArrayEquals(new double[] { 1, -2, 3 }, morris.getMu(y), 1e-12);
        assertArrayEquals(new double[] { 1, 2, 3 }, morris.getMuStar(y), 1e-12);
        assertArrayEquals(new double[3], morris.getSigma(y), 1e-12);
    }

    @Test
    void regressionsRecoverKnownCoefficients() {
        SampUtil.setSeed(2L);
        int n = 40;
        double[][] x = SampUtil.rand(n, 3);
        double[] e = SampUtil.rand(n);
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // The noise 0.01*(e-0.5) stays within ±0.005, so the coefficients can be recovered to
            // 0.01.
            y[i] = 1 + 2 * x[0][i] + 3 * x[1][i] + 0.01 * (e[i] - 0.5);
        }
        Regress reg = new Regress(y, x);
        double[] b = reg.b();
        // The intercept comes first, then one slope per input; x3 has no effect, so its slope must
        // be near 0.
        assertArrayEquals(new double[] { 1, 2, 3, 0 }, b, 0.01);
        double[][] bint = reg.bint();
        for (int i = 0; i < 4; i++) {
            // bint[0] holds the lower and bint[1] the upper bound of each coefficient, and each
            // estimate must lie strictly inside its interval.
            assertTrue(bint[0][i] < b[i] && b[i] < bint[1][i]);
        }
        // stepwise takes in x1 and x2 with their slopes and leaves out x3
        Stepwise step = new Stepwise(y, x);
        double[] bs = step.fit();
        assertEquals(2, bs[0], 0.01);
        assertEquals(3, bs[1], 0.01);
        // PVAL is indexed by input; x3 must not be significant at 0.05.
        assertTrue(step.PVAL[2] > 0.05);
    }

    @Test
    void sensitivityMeasuresOfALinearModel() {
        SampUtil.setSeed(1L);
        int n = 2000;
        double[][] x = SampUtil.rand(n, 3);
        double[] e = SampUtil.rand(n);
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // Var(x1)=1/12 and Var(2*x2)=4/12, so x1 and x2 explain 1/5 and 4/5 of the model
            // variance.
            y[i] = x[0][i] + 2 * x[1][i] + 0.05 * e[i];
        }
        // variance shares 1/5 and 4/5: correlation coefficients are their roots, partial ones near 1
        assertArrayEquals(new double[] { 1, 2, 0 }, Sensitivity.rc(y, x), 0.01);
        // The standardised coefficients come out near sqrt(0.2)=0.447 and sqrt(0.8)=0.894, and
        // their squares sum to 1 because the inputs are independent.
        double[] src = Sensitivity.src(y, x);
        assertEquals(1.0, src[0] * src[0] + src[1] * src[1], 0.02);
        assertArrayEquals(src, Sensitivity.pearson(y, x), 0.07);
        assertArrayEquals(new double[] { Math.sqrt(0.2), Math.sqrt(0.8), 0 }, Sensitivity.spearman(y, x), 0.07);
        // With noise of only 0.05, removing the other inputs leaves partial correlations near 1
        // for x1 and x2.
        assertArrayEquals(new double[] { 1, 1, 0 }, Sensitivity.pcc(y, x), 0.07);
        assertTrue(Sensitivity.prcc(y, x)[1] > 0.95);
        // The first-order indices from easi must equal the variance shares 0.2 and 0.8.
        assertArrayEquals(new double[] { 0.2, 0.8, 0 }, Sensitivity.easi(y, x), 0.05);
        // The empirical CDFs differ most at x=3 (3/4 against 0) and again at x=4 (1 against 1/4),
        // giving 0.75.
        assertEquals(0.75, Sensitivity.smirnov(new double[] { 1, 2, 3, 4 }, new double[] { 3.5, 5, 6, 7 }), 1e-12);
        // the largest 5 % of y come from large x2, whatever x3
        double[] sm = Sensitivity.smirnov(y, x);
        assertTrue(sm[1] > 0.8 && sm[2] < 0.3);

        // Each of the two inputs is moved up and down by 10 % in turn, giving 1+2*2 runs; row 0
        // reads base 10, then 11 and 9, then 10 twice while the second input moves.
        double[][] local = new Local(new double[] { 10, 20 }, 10, Local.LocalMode.STANDARD).getSample();
        assertArrayEquals(new double[] { 10, 11, 9, 10, 10 }, local[0], 1e-12);

        // Bootstrap with 100 resamples at level 0.05; ci[i] is [lower, upper] for input i, and
        // each interval must contain the true share.
        double[][] ci = Bootci.cper_ci(100, new Easi(y, x), 0.05);
        assertTrue(ci[0][0] < 0.2 && 0.2 < ci[0][1] && ci[1][0] < 0.8 && 0.8 < ci[1][1]);
    }
}
