/*
 * Tests the Kolmogorov-Smirnov test class. main's printed values are read back by searching the
 * text after "P=" and "Statistic=". Exact two-sided, left and right p-values are checked on a
 * fixed ten-point sample against Unif(0,1), along with a small Cramer-von Mises statistic. A
 * seeded normal sample must reject a normal shifted by 0.5 but not its own distribution.
 */
package se.belbezo.math.stat.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Unif;

class KstestTest {

    @Test
    void mainPrintsTheExpectedValues() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured in a buffer and System.out is restored in the finally block even if
        // main throws.
        System.setOut(new PrintStream(buf));
        try {
            Kstest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        // The output must begin with H=false, meaning the null hypothesis is not rejected.
        assertTrue(s.startsWith("H=false"), s);
        // the last digits differ between machines' floating-point units
        assertEquals(0.182241297397306, number(s, "P="), 1e-12, s);
        assertEquals(0.107750093399723, number(s, "Statistic="), 1e-12, s);
    }

    private static double number(String s, String key) {
        // The value is read from just after the key up to the next space. For "P=0.18 Statistic=…"
        // it gives 0.18, so each printed value must be followed by a space.
        int i = s.indexOf(key) + key.length();
        return Double.parseDouble(s.substring(i, s.indexOf(' ', i)));
    }

    /** Exact one- and two-sided p-values (as scipy.stats.kstest gives them). */
    @Test
    void exactPValues() {
        double[] x = {0.1, 0.25, 0.3, 0.7, 0.72, 0.9, 0.95, 0.97, 0.99, 0.2};
        assertEquals(0.27053557480, new Kstest(x, new Unif(0, 1)).pValue(), 1e-10);
        // With p ≈ 0.2705 below the level 0.3, H(0.3) rejects.
        assertTrue(new Kstest(x, new Unif(0, 1)).H(0.3));
        assertEquals(0.13546355560, new Kstest(x, new Unif(0, 1), Kstest.TAIL.LEFT).pValue(), 1e-10);
        assertEquals(0.76420523090, new Kstest(x, new Unif(0, 1), Kstest.TAIL.RIGHT).pValue(), 1e-10);
        // Cramer-von Mises: 1/36 + (1/6-0.1)^2 + 0 + (5/6-0.9)^2
        assertEquals(0.0366667, new Cvmtest(new double[]{0.9, 0.1, 0.5}, new Unif(0, 1)).CVstatistic(), 1e-6);
    }

    @Test
    void aWrongDistributionIsRejected() {
        SampUtil.setSeed(3L);
        double[] x = new Norm(0, 1).rand(200);
        Kstest ks = new Kstest(x, new Norm(0.5, 1));
        // Both H and H2 must reject, and the p-value must be below 1e-4.
        assertTrue(ks.H() && ks.H2() && ks.pValue() < 1e-4);
        // Against the true N(0,1), H must not reject at its default level.
        assertFalse(new Kstest(x, new Norm(0, 1)).H());
        assertTrue(new Cvmtest(x, new Norm(0.5, 1)).H());
    }
}
