package se.belbezo.math.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

        // with the support [1, inf) the estimate of 1 + an exponential sample follows exp(1 - x)
        double[] e = SampUtil.rand(2000);
        for (int i = 0; i < e.length; i++) {
            e[i] = 1 - Math.log(e[i]);
        }
        d.setSupport(new double[] { 1, Double.POSITIVE_INFINITY });
        double[] at = { 1.5, 2, 3 };
        d.pdf(e, at);
        assertArrayEquals(new double[] { Math.exp(-0.5), Math.exp(-1), Math.exp(-2) }, d.getF(), 0.05);
        d.pdf(e);
        assertTrue(d.getXi()[0] > 1);

        // a given bandwidth of 0.5: one point's normal kernel peaks at 1/(0.5*sqrt(2*pi))
        d = new KsDensity();
        d.setWidth(0.5);
        d.pdf(new double[] { 0 }, new double[] { 0 });
        assertEquals(0.7978845608, d.getF()[0], 1e-9);
    }
}
