package se.belbezo.math.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Norm;

class KsDensityTest {

    /** Each kernel estimates the pdf and cdf of a normal sample at unsorted points. */
    @Test
    void estimatesTheNormalDistribution() throws Exception {
        SampUtil.setSeed(1L);
        Norm norm = new Norm(2, 3);
        double[] y = norm.rand(2000);
        double[] xi = {1, -1, 0, 6};
        for (int k = KsDensity.NORMAL; k <= KsDensity.TRIANGLE; k++) {
            KsDensity d = new KsDensity();
            d.setKernel(k);
            d.pdf(y, xi);
            assertArrayEquals(norm.pdf(xi), d.getF(), 0.01);
            d.cdf(y, xi);
            double[] f = d.getF();
            assertArrayEquals(norm.cdf(xi), f, 0.02);
            d.survivor(y, xi);
            assertEquals(1 - f[3], d.getF()[3], 1e-12);
            d.cumhazard(y, xi);
            assertEquals(-Math.log(1 - f[3]), d.getF()[3], 1e-12);
        }
        // on its own grid the pdf integrates to one
        KsDensity d = new KsDensity();
        d.pdf(y);
        double[] f = d.getF(), x = d.getXi();
        double s = 0;
        for (int i = 1; i < f.length; i++) {
            s += (f[i] + f[i - 1]) / 2 * (x[i] - x[i - 1]);
        }
        assertEquals(1, s, 1e-3);
    }
}
