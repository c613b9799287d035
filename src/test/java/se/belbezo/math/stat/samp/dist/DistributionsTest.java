/*
 * Checks the package's distributions against numerical identities. Each distribution the parser
 * lists must invert its cdf, and a continuous one's pdf must match a central difference of its
 * cdf. A 10000-draw sample mean must also lie near the stated mean. For a chosen set, mean,
 * variance, skewness, kurtosis, entropy, mode and total mass are compared with sums over a grid
 * built by momentsOfTheDensity. Other tests check that discrete cdfs are running sums of the pmf,
 * that fits recover the parameters of seeded samples, and that truncation and shift bound the
 * samples. SampUtil seeds make the random draws repeatable.
 */
package se.belbezo.math.stat.samp.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.IDiscreteDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.SampUtil;

class DistributionsTest {

    /** The distributions whose default parameters hold no values are given some. */
    private static final Map<String, String> GIVEN = Map.of("general", "general(0;1;2;3,0;1;3;0,0,3)",
            "histogrm", "histogrm(1;2;1,0,3)", "pg", "pg(1;2;3,true,0)");

    /**
     * For each tested p, inv and cdf must undo each other.
     */
    @Test
    void everyListedDistributionInvertsItsCdfAndSamplesItsMean() throws ParseException {
        DistributionParser parser = new DistributionParser();
        SampUtil.setSeed(7L);
        for (FunctionDistributionMetadata m : parser.getAvailableMetadata()) {
            String key = m.getKey();
            // The distributions in GIVEN are parsed from fixed strings. All others are built from
            // their metadata defaults.
            IDistribution d = GIVEN.containsKey(key) ? parser.parse(GIVEN.get(key)) : parser.createDistribution(m);
            for (double p : new double[] { 0.1, 0.3, 0.5, 0.7, 0.9 }) {
                double x = d.inv(p);
                if (d instanceof IDiscreteDistribution) {
                    // A discrete inverse must give back the same integer, checked only below the
                    // distribution's max.
                    if (x < d.max()) {
                        assertEquals(x, d.inv(d.cdf(x)), key + " at " + x);
                    }
                } else {
                    // The tolerance grows with the size of x: at x = 100 it is 1e-6·101 ≈ 1.01e-4.
                    assertEquals(x, d.inv(d.cdf(x)), 1e-6 * (1 + Math.abs(x)), key + " at " + x);
                    // The step also scales with |x|, so at x = 1000 it is about 0.01. The pdf
                    // tolerance is relative, with a 1e-6 floor where the density is near zero.
                    double h = 1e-5 * (1 + Math.abs(x));
                    assertEquals(d.pdf(x), (d.cdf(x + h) - d.cdf(x - h)) / (2 * h), 1e-3 * (1e-3 + d.pdf(x)), key + " pdf at " + x);
                }
            }
            double sd = d.std();
            if (Double.isFinite(d.mean()) && Double.isFinite(sd)) {
                // Since sqrt(10000) = 100, the tolerance 6·sd/100 is six standard errors of the
                // sample mean. The check is skipped when the mean or std is infinite or NaN.
                assertEquals(d.mean(), Arrays.stream(d.rand(10000)).average().getAsDouble(), 6 * sd / 100, key + " mean");
            }
        }
    }

    /** Mean, variance, skewness, kurtosis, entropy, mode and total mass of a density, summed up numerically. */
    private static double[] momentsOfTheDensity(IDistribution d) {
        // Discrete densities use 400 integer points from 0 with step 1. Continuous ones use 100000
        // cells spanning inv(1e-12) to inv(1-1e-9).
        double lo = 0, h = 1;
        double[] x = new double[400];
        if (!(d instanceof IDiscreteDistribution)) {
            lo = d.inv(1e-12);
            h = (d.inv(1 - 1e-9) - lo) / 100000;
            x = new double[100000];
        }
        for (int i = 0; i < x.length; i++) {
            // Continuous points sit at cell midpoints (i + 0.5), discrete points on the integers.
            x[i] = lo + (d instanceof IDiscreteDistribution ? i : i + 0.5) * h;
        }
        double[] f = d.pdf(x), m = new double[5];
        double entropy = 0, mode = x[0];
        for (int i = 0; i < x.length; i++) {
            // The first pass gathers only the mass m[0] and first raw moment m[1]. Their ratio
            // gives the mean that the second pass needs for central moments.
            for (int k = 0; k < 2; k++) {
                m[k] += f[i] * h * Math.pow(x[i], k);
            }
            // Zero densities are skipped, because 0·log 0 would give NaN.
            entropy -= f[i] > 0 ? f[i] * h * Math.log(f[i]) : 0;
            // Mode keeps the grid point with the largest density so far, recomputing pdf(mode)
            // each time.
            mode = f[i] > d.pdf(mode) ? x[i] : mode;
        }
        for (int i = 0; i < x.length; i++) {
            for (int k = 2; k < 5; k++) {
                // Central moments are divided by the mass m[0], which normalises them when the
                // grid misses some probability.
                m[k] += f[i] * h * Math.pow(x[i] - m[1] / m[0], k) / m[0];
            }
        }
        // Skewness is m3/var^1.5 and kurtosis m4/var². Mass is returned last so it can be checked
        // against 1.
        return new double[] { m[1] / m[0], m[2], m[3] / Math.pow(m[2], 1.5), m[4] / (m[2] * m[2]), entropy, mode, m[0] };
    }

    @Test
    void momentsAgreeWithTheDensity() {
        IDistribution[] ds = { new Ald(0, 1, 0.3), new Chi(0, 1, 3), new Gam(2, 3), new Gev(0, 1, 0.1), new Gev(0, 1, -0.2),
            new Logn2(0.5, 0.4), new Logn3(0.5, 0.16), new Logn4(2, 1.5), new Maxwell(1.5), new NormTrunc(0, 1, -1, 2),
            new Pareto(1, 3), new PowFunc(2.5, 0, 1), new Uquad(0, 1), new Wbl(2, 1.5), new Wbl3P(2, 1.5, 0),
            new BetaBino(20, 3, 2), new BetaNegBino(2, 3, 5), new Unid(2, 9), new BetaGeo(200, 30),
            new Polya(new double[] { 300, 0.5 }), new Delaporte(100, 1, 5), new InvHyge(3, 100, 1000), new Pex(1, 1, 5) };
        for (IDistribution d : ds) {
            // The expected mass is 1. Entries whose expected value is not finite are skipped
            // below.
            double[] expected = { d.mean(), d.var(), d.skew(), d.kurt(), d.entropy(), d.mode(), 1 };
            double[] m = momentsOfTheDensity(d);
            for (int k = 0; k < m.length; k++) {
                if (Double.isFinite(expected[k])) {
                    // The tolerance is 1% of 1 + |expected|.
                    assertEquals(expected[k], m[k], 1e-2 * (1 + Math.abs(expected[k])), d.getMetadata().getKey() + " " + k);
                }
            }
        }
        // the symmetric PERT distribution has variance (b-a)^2/(4*(lambda+3))
        assertEquals(100.0 / 36, new Pert(0, 10, 5, 6).var(), 1e-12);
    }

    /**
     * The cdf must equal the running sum of pmf values both at each integer k and at k + 0.5. This
     * means it stays flat between integers.
     */
    @Test
    void discreteCdfsStepAtTheIntegers() {
        for (IDistribution d : new IDistribution[] { new Bino(10, 0.3), new Geo(0.3), new Nbin(3, 0.4), new Poiss(2.5),
            new Hyge(20, 15, 10) }) {
            double sum = 0;
            for (int k = 0; k <= 8; k++) {
                sum += d.pdf((double) k);
                assertEquals(sum, d.cdf((double) k), 1e-9, d.getMetadata().getKey() + " at " + k);
                assertEquals(sum, d.cdf(k + 0.5), 1e-9, d.getMetadata().getKey() + " at " + k + ".5");
            }
        }
        // The median of Hyge(20,15,10) must come out as exactly 7.
        assertEquals(7, new Hyge(20, 15, 10).inv(0.5));
    }

    @Test
    void fitsFindTheParametersOfASample() throws Exception {
        // Each fit must recover its parameters within 0.05 on 2000 seeded draws.
        SampUtil.setSeed(5L);
        double[] x = new Ev(2, 0.5).rand(2000);
        assertArrayEquals(new double[] { 2, 0.5 }, new Ev().mle(x), 0.05);
        x = new Gev(2, 0.5, 0.1).rand(2000);
        assertArrayEquals(new double[] { 2, 0.5, 0.1 }, new Gev().mle(x), 0.05);
        Gnorm gnorm = new Gnorm(1, 1, 5);
        // Gnorm with the third argument 5 must still invert its cdf at p = 0.01.
        assertEquals(0.01, gnorm.cdf(gnorm.inv(0.01)), 1e-9);
        // The sample {1,2,2,3} has mean 2 and variance 2/3, less than its mean. The moment fit
        // must give exactly infinity and 1.
        assertArrayEquals(new double[] { Double.POSITIVE_INFINITY, 1 }, new Nbin().mom(new double[] { 1, 2, 2, 3 }), 0);
        // counts no more spread than their mean have no Polya fit
        SolverException e = assertThrows(SolverException.class, () -> new Polya().mle(new double[] { 1, 2, 2, 3 }));
        assertTrue(e.getMessage().contains("variance"), e.getMessage());
        // the moment fit matches the sample's mean, variance and skewness
        double[] y = { 0.1, 0.3, 0.6, 0.7 };
        // The fitted parameter array is passed straight to the Pex constructor.
        Pex pex = new Pex(new Pex().mle(y));
        assertArrayEquals(new double[] { Descriptive.mean(y), Descriptive.var(y), Descriptive.skew(y) },
            new double[] { pex.mean(), pex.var(), pex.skew() }, 1e-3);
    }

    @Test
    void truncatedAndShiftedSamplesStayInsideTheBounds() {
        // lo and hi are the untruncated 0.3 and 0.6 quantiles, taken before truncation is set.
        for (IDistribution d : new IDistribution[] { new Norm(0, 1), new Invg(), new Logn5() }) {
            double lo = d.inv(0.3);
            double hi = d.inv(0.6);
            d.setTrMin(lo);
            d.setTrMax(hi);
            // The shift moves every draw up by 10, so the allowed range becomes [lo+10, hi+10].
            // Both plain and Latin hypercube draws are checked.
            d.setShift(10);
            for (double[] x : new double[][] { d.rand(2000), d.lhsrand(100) }) {
                for (double v : x) {
                    assertTrue(v >= lo + 10 && v <= hi + 10, d.getMetadata().getKey() + ": " + v);
                }
            }
        }
    }
}
