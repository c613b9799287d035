/*
 * Evaluates a four-parameter Burr-type distribution with location a, scale b and shapes c and d,
 * and fits it to samples. Each method reads the parameters by index from the inherited store. pdf,
 * cdf and inv all work in z = (x − a)/b and are zero below a. The moment methods share one gamma
 * expression through varianceFactor. mle and mom pass starting values and bounds to the generic
 * MLE and MoM fitters, which receive this object itself. The nested metadata supplies the key, the
 * defaults and the positivity rules for b, c and d.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Burr extends AbstractContinuousDistribution
{

    private static final int    PARAM_A         = 0;
    private static final int    PARAM_B         = 1;
    private static final int    PARAM_C         = 2;
    private static final int    PARAM_D         = 3;

    private static final double DEFAULT_A       = 0;
    private static final double DEFAULT_B       = 1;
    private static final double DEFAULT_C       = 5;
    private static final double DEFAULT_D       = 5;

    /**
     * Common factor of the variance, skewness and kurtosis.
     */
    private double varianceFactor()
    {
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        // Equals Γ(d)Γ(1−2/c)Γ(2/c+d) − (Γ(1−1/c)Γ(1/c+d))². var divides it by Γ(d)² and scales by
        // b². skew and kurt use its 1.5 and 2 powers as denominators. Its argument 1 − 2/c is
        // positive only for c > 2.
        return gamma(d) * gamma(1 - 2 / c) * gamma(2 / c + d) - Math.pow(gamma(1 - 1 / c), 2) * Math.pow(gamma(1 / c + d), 2);
    }

    private double gamma(double x)
    {
        // Every gamma value in this class goes through DistUtil.gamma_cody, so all moment formulas
        // share its accuracy and domain.
        return DistUtil.gamma_cody(x);
    }

    private static final FunctionDistributionMetadata metadata = new BurrMetadata();

    public Burr(double a, double b, double c, double d)
    {
        super(new Object[] { a, b, c, d });
    }

    public Burr()
    {

    }

    public Burr(double[] par)
    {
        this(par[0], par[1], par[2], par[3]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata()
    {
        return metadata;
    }

    @Override
    public double[] pdf(double[] x)
    {
        double[] y = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        for (int i = 0; i < y.length; i++)
        {
            if (x[i] > a)
            {
                double z = (x[i] - a) / b;

                // Density c·d/b · z^−(c+1) · (1 + z^−c)^−(d+1), the derivative of the cdf below.
                // Example: a = 0, b = 1, c = d = 1, x = 1 gives z = 1 and 1 · 1 · 2^−2 = 0.25.
                y[i] = c * d / b * 1 / Math.pow(z, c + 1) * 1 / Math.pow(1 + Math.pow(z, -c), d + 1);
            }
            else
            {
                // Support is strictly above a, so x equal to a also gets 0 and the z = 0 power
                // terms are never evaluated.
                y[i] = 0;
            }
        }
        return y;
    }

    @Override
    public double[] cdf(double[] x)
    {
        double[] p = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        for (int i = 0; i < p.length; i++)
        {
            if (x[i] == Double.POSITIVE_INFINITY)
            {
                // Positive infinity maps straight to probability 1.
                p[i] = 1.0d;
            }
            else if (x[i] > a)
            {
                // (1 + (b/(x−a))^c)^−d, which is (1 + z^−c)^−d. With a = 0, b = 1, c = d = 1 and x
                // = 1 this gives 2^−1 = 0.5.
                p[i] = Math.pow(1 + Math.pow(b / (x[i] - a), c), -d);
            }
            else
            {

                p[i] = 0.0d;
            }
        }
        return p;
    }

    @Override
    public double[] inv(double[] p)
    {
        double[] r = new double[p.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        for (int i = 0; i < r.length; i++)
        {
            // Only p in [0, 1] is inverted. p = 0 makes p^−1/d infinite, so r = a. p = 1 makes the
            // inner term 0, and 0^−1/c is +∞.
            if (p[i] <= 1.0d && p[i] >= 0.0d)
            {
                // Solves p = (1 + z^−c)^−d for z = (p^−1/d − 1)^−1/c. With c = d = 1 and p = 0.5
                // this is (2 − 1)^−1 = 1, so r = a + b, matching the cdf example.
                r[i] = a + b * Math.pow(Math.pow(p[i], -1.0d / d) - 1, -1.0d / c);
            }
            else
            {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double min()
    {
        double a = getDouble(PARAM_A);

        return a;
    }

    @Override
    public double mean()
    {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        // The argument 1 − 1/c is positive only for c > 1. For smaller c the formula evaluates
        // gamma at zero or negative points.
        return a + b * gamma(1 - 1 / c) * gamma(1 / c + d) / gamma(d);
    }

    @Override
    public double var()
    {
        double b = getDouble(PARAM_B);
        double d = getDouble(PARAM_D);

        // b² · varianceFactor / Γ(d)²; the location a drops out.
        return varianceFactor() * Math.pow(b, 2) / Math.pow(gamma(d), 2);
    }

    @Override
    public double skew()
    {
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        // The bracket equals Γ(d) times the third central moment of z, built from the terms Γ(1 −
        // k/c)Γ(k/c + d) for k = 1 to 3. Multiplying by Γ(d)²/varianceFactor^1.5 gives μ3/σ³. The
        // argument 1 − 3/c needs c > 3.
        return Math.pow(gamma(d), 2) / Math.pow(varianceFactor(), 1.5d)
                * (2 * Math.pow(gamma(1 - 1 / c), 3) * Math.pow(gamma(1 / c + d), 3) / Math.pow(gamma(d), 2) - 3 * gamma(1 - 2 / c)
                        * gamma(1 - 1 / c) * gamma(1 / c + d) * gamma(2 / c + d) / gamma(d) + gamma(1 - 3 / c) * gamma(3 / c + d));
    }

    @Override
    public double kurt()
    {
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        // The bracket equals Γ(d) times the fourth central moment of z, using the terms up to k =
        // 4. After the Γ(d)³/varianceFactor² factor the result is the full fourth standardised
        // moment, not the excess. The argument 1 − 4/c needs c > 4.
        return Math.pow(gamma(d), 3) / Math.pow(varianceFactor(), 2)
                * (6 * gamma(1 - 2 / c) * Math.pow(gamma(1 - 1 / c), 2) * Math.pow(gamma(1 / c + d), 2) * gamma(2 / c + d) / Math.pow(gamma(d), 2)
                        - 3 * Math.pow(gamma(1 - 1 / c), 4) * Math.pow(gamma(1 / c + d), 4) / Math.pow(gamma(d), 3) - 4 * gamma(1 - 3 / c)
                        * gamma(1 - 1 / c) * gamma(1 / c + d) * gamma(3 / c + d) / gamma(d) + gamma(1 - 4 / c) * gamma(4 / c + d));

    }

    @Override
    public double mode()
    {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);

        // Needs c·d > 1; otherwise the base is negative and Math.pow with a fractional exponent
        // returns NaN. The defaults a = 0, b = 1, c = d = 5 give (24/6)^0.2 ≈ 1.32.
        return a + b * Math.pow((c * d - 1) / (c + 1), 1.0d / c);
    }

    @Override
    public double[] mle(double[] x) throws SolverException
    {
        double min = Descriptive.min(x);
        // The location starts one unit below the sample minimum, so every sample lies where the
        // density is non-zero.
        double[] start = new double[] { min - 1, 1, 1, 5 };
        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0, 0, 0 };
        // The location is capped at the sample minimum because the density is zero at and below a.
        // The lower bounds keep b, c and d non-negative.
        double[] ub = new double[] { min, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };

        return MLE.fit(this, x, start, lb, ub);
    }

    @Override
    public double[] mom(double[] x) throws SolverException
    {
        // Same start as mle, but the moment fitter receives only lower bounds, so the location is
        // not capped by the data.
        double[] start = new double[] { Descriptive.min(x) - 1, 1, 1, 5 };
        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0, 0, 0 };

        return MoM.fit(this, x, start, lb);
    }

    public static class BurrMetadata extends FunctionDistributionMetadata
    {
        public final static String KEY = "burr";

        public BurrMetadata()
        {
            // Registers key "burr" with no aliases and one parameter entry per index, in a, b, c,
            // d order. b, c and d carry the rule 0 < x.
            super(KEY, null, "Burr", "Specifies a burr distribution with location a, scale b and shape c and d.", new FunctionParameterMetadata(
                    "a", "Location", new Double(DEFAULT_A), "Location"), new FunctionParameterMetadata("b", "First shape",
                    new Double(DEFAULT_B), "Scale", new BoundaryConditions("0<x"), new Double[0]), new FunctionParameterMetadata("c",
                    "Second shape", new Double(5), "Shape", new BoundaryConditions("0<x"), new Double[0]), new FunctionParameterMetadata("d",
                    "Third shape", new Double(5), "Shape", new BoundaryConditions("0<x"), new Double[0]));
        }

        @Override
        public void test(Object... parameterValues) throws java.lang.IllegalArgumentException
        {
            // Adds no checks beyond the inherited parameter test.
            super.test(parameterValues);
        }

    }
}
