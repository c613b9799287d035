package se.belbezo.math.stat.samp.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.stat.samp.IDiscreteDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.SampUtil;

class DistributionsTest {

    /** The distributions whose default parameters hold no values are given some. */
    private static final Map<String, String> GIVEN = Map.of("general", "general(0;1;2;3,0;1;3;0,0,3)",
            "histogrm", "histogrm(1;2;1,0,3)", "pg", "pg(1;2;3,true,0)");

    @Test
    void everyListedDistributionInvertsItsCdfAndSamplesItsMean() throws ParseException {
        DistributionParser parser = new DistributionParser();
        SampUtil.setSeed(7L);
        for (FunctionDistributionMetadata m : parser.getAvailableMetadata()) {
            String key = m.getKey();
            IDistribution d = GIVEN.containsKey(key) ? parser.parse(GIVEN.get(key)) : parser.createDistribution(m);
            for (double p : new double[] { 0.1, 0.3, 0.5, 0.7, 0.9 }) {
                double x = d.inv(p);
                if (d instanceof IDiscreteDistribution) {
                    if (x < d.max()) {
                        assertEquals(x, d.inv(d.cdf(x)), key + " at " + x);
                    }
                } else {
                    assertEquals(x, d.inv(d.cdf(x)), 1e-6 * (1 + Math.abs(x)), key + " at " + x);
                    double h = 1e-5 * (1 + Math.abs(x));
                    assertEquals(d.pdf(x), (d.cdf(x + h) - d.cdf(x - h)) / (2 * h), 1e-3 * (1e-3 + d.pdf(x)), key + " pdf at " + x);
                }
            }
            double sd = d.std();
            if (Double.isFinite(d.mean()) && Double.isFinite(sd)) {
                assertEquals(d.mean(), Arrays.stream(d.rand(10000)).average().getAsDouble(), 6 * sd / 100, key + " mean");
            }
        }
    }

    @Test
    void truncatedAndShiftedSamplesStayInsideTheBounds() {
        for (IDistribution d : new IDistribution[] { new Norm(0, 1), new Invg(), new Logn5() }) {
            double lo = d.inv(0.3);
            double hi = d.inv(0.6);
            d.setTrMin(lo);
            d.setTrMax(hi);
            d.setShift(10);
            for (double[] x : new double[][] { d.rand(2000), d.lhsrand(100) }) {
                for (double v : x) {
                    assertTrue(v >= lo + 10 && v <= hi + 10, d.getMetadata().getKey() + ": " + v);
                }
            }
        }
    }
}
