/*
 * Models a distribution on [a, b] whose density is proportional to 1/x. The pdf, cdf and inv
 * methods work elementwise on arrays, and each reads a and b from parameter slots 0 and 1 of the
 * inherited parameter store on every call. Moments, mode and bounds come from closed forms. The
 * fitting methods first reject non-positive data, then pass starting points and bounds built from
 * the sample extremes to the MLE and MoM fitters.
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

/**
 * Reciprocal distribution with shape parameters a and b, where 0 &lt; a &lt; b.
 */
public class Recipr extends AbstractContinuousDistribution {

    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;
    private static final double DEFAULT_A = 1;
    private static final double DEFAULT_B = 5;
    /**
     * A single static instance is returned by getMetadata for every Recipr object.
     */
    private static final FunctionDistributionMetadata metadata = new Recipr.ReciprocalMetadata();

    public Recipr(double a, double b) {
        super(new Object[]{a, b});
    }

    /**
     * Nothing is passed to the superclass here, so DEFAULT_A and DEFAULT_B are not applied by this
     * constructor.
     */
    public Recipr() {
    }

    public Recipr(double[] par) {
        this(par[0], par[1]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(double[] x) {
        double[] y = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        // The integral of 1/x over [a, b] is log(b/a), so dividing by it makes the density
        // integrate to 1. For example, with a=1 and b=5, pdf(1) = 1/ln 5 ≈ 0.621 and pdf(5) ≈
        // 0.124.
        double logba = Math.log(b / a);
        for (int i = 0; i < y.length; i++) {
            if (x[i] >= a && x[i] <= b) {
                y[i] = 1 / (x[i] * logba);
            } else {
                y[i] = 0;
            }
        }
        return y;
    }

    @Override
    public double[] cdf(double[] x) {
        double[] p = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        // Both log(a/b) and log(a/x) are non-positive inside the support, so their ratio lies in
        // [0, 1]. It is 0 at x=a and 1 at x=b. For example, with a=1, b=5 and x=√5, the ratio is
        // log(1/√5)/log(1/5) = 0.5.
        double logab = Math.log(a / b);
        for (int i = 0; i < p.length; i++) {
            if (x[i] >= a && x[i] <= b) {
                p[i] = Math.log(a / x[i]) / logab;
            } else if (x[i] > b) {
                p[i] = 1;
            } else {
                p[i] = 0;
            }
        }
        return p;
    }

    @Override
    public double[] inv(double[] p) {
        double[] r = new double[p.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        for (int i = 0; i < r.length; i++) {
            if (p[i] <= 1 && p[i] >= 0) {
                // This inverts the cdf as a geometric interpolation between a and b. With a=1, b=5
                // and p=0.5 it gives √5 ≈ 2.236, matching the cdf example. Any p outside [0, 1]
                // falls through to NaN.
                r[i] = Math.pow(a, 1 - p[i]) * Math.pow(b, p[i]);
            } else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double min() {
        double a = getDouble(PARAM_A);
        return a;
    }

    @Override
    public double max() {
        double b = getDouble(PARAM_B);
        return b;
    }

    @Override
    public double mean() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        // This equals (b−a)/ln(b/a), with numerator and denominator both negated. For a=1 and b=5
        // it gives 4/1.609 ≈ 2.485.
        return (a - b) / Math.log(a / b);
    }

    @Override
    public double var() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double d = Math.log(a / b);
        // Here d = log(a/b) is negative whenever a < b, which the variance formula assumes.
        return (a - b) * (a * (d - 2) + b * (d + 2)) / (2 * Math.pow(d, 2.0));
    }

    @Override
    public double skew() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double B = Math.log(b);
        double A = Math.log(a);
        // q = ln(b/a) is positive for valid parameters. The skewness formula is written in terms
        // of q.
        double q = B - A;
        return Math.sqrt(2.0) * (12 * q * Math.pow(b - a, 2.0) + q * q * (b * b * (2 * q - 9) + 2 * a * b * q + a * a * (2 * q + 9))) / (3 * q * Math.sqrt(b - a) * Math.pow(b * (q - 2) + a * (q + 2), 3 / 2.0));
    }

    @Override
    public double kurt() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double d = Math.log(a / b);
        return (-36 * Math.pow(a - b, 3.0) + 36 * d * Math.pow(a - b, 2.0) * (a + b) - 16 * Math.pow(d, 2.0) * (Math.pow(a, 3.0) - Math.pow(b, 3.0)) + 3 * Math.pow(d, 3.0) * (Math.pow(a, 2.0) + Math.pow(b, 2.0)) * (a + b)) / (3 * (a - b) * Math.pow(a * (d - 2) + b * (d + 2), 2.0));
    }

    @Override
    public double mode() {
        // The density 1/x decreases over the support, so its maximum sits at the left end a.
        double a = getDouble(PARAM_A);
        return a;
    }

    @Override
    public double[] mle(double[] x) throws SolverException {
        // The support needs a > 0, so any zero or negative sample aborts the fit before any bounds
        // are built.
        if (Descriptive.min(x) <= 0) {
            throw new SolverException("Reciprocal", "Maximum Likelihood", "Non-positive data cannot be fitted.");
        }
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        // The start for a is the larger of min−1 and min(max/1e6, 1e-6); the start for b is max+1.
        // With data in [2, 10] this gives {1, 11}. The bounds keep a in [0, min] and b in [max,
        // ∞), so every sample stays inside the fitted support.
        double[] start = {Math.max(Math.min(max / 1000000, 1E-6), min - 1), max + 1};
        double[] lb = {0, max};
        double[] ub = {min, Double.POSITIVE_INFINITY};
        return (MLE.fit(this, x, start, lb, ub));
    }

    @Override
    public double[] mom(double[] x) throws SolverException {
        if (Descriptive.min(x) <= 0) {
            throw new SolverException("Reciprocal", "Method of Moments", "Non-positive data cannot be fitted.");
        }
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        // Math.ulp(0.0) is the smallest positive double, which keeps the starting a strictly above
        // 0. Unlike mle, the bounds here only keep both parameters non-negative.
        double[] start = {Math.max(Math.ulp(0.0), min - 1), max + 1};
        double[] lb = {0, 0};
        double[] ub = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        return (MoM.fit(this, x, start, lb, ub));
    }

    @Override
    public boolean isValidPars(double[] x) {
        // This adds the requirement 0 < a < b on top of the superclass check. Equal values are
        // rejected.
        return super.isValidPars(x) && 0 < x[PARAM_A] && x[PARAM_A] < x[PARAM_B];
    }

    /**
     * The metadata registers the key "recipr" with the alias "reciprocal". Parameter a defaults to
     * 1 with the bound 0<x, and b defaults to 5 with no bound of its own. The ordering of a and b
     * is enforced in test.
     */
    public static class ReciprocalMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "recipr";

        public ReciprocalMetadata() {
            super(KEY, new String[]{"reciprocal"}, "Reciprocal", "Specifies a reciprocal distribution with shape parameters a and b.",
                     new FunctionParameterMetadata("a", "First shape",
                                              new Double(1), "The first shape",
                                              new BoundaryConditions("0<x"),
                                              new Double[]{}),
                    new FunctionParameterMetadata("b", "Second shape",
                                              new Double(5), "The second shape"));
        }

       @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // Both values are cast to Double, so the parameters must arrive as Double objects. Any
            // b ≤ a is refused.
            if (((Double) parameterValues[1]).doubleValue() <= ((Double) parameterValues[0]).doubleValue()) {
                throw new IllegalArgumentException("Param a must be less than param b");
            }

        }
    }

    public static void main(String[] args) {
        // These lines print the sample skewness and kurtosis of 100000 lhsrand draws with a=1 and
        // b=7, for comparison with skew() and kurt().
        System.out.println("" + Descriptive.skew(new Recipr(1, 7).lhsrand(100000)));
        System.out.println("" + Descriptive.kurt(new Recipr(1, 7).lhsrand(100000)));
    }
}
