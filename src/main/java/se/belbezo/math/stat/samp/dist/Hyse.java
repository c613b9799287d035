/*
 * Models the hyperbolic secant distribution with location a and scale b, read from the base
 * class's parameter array. pdf, cdf and inv use closed forms in the scaled variable π(x−a)/(2b),
 * and the moments follow from a and b alone. Both fitting methods start from the sample mean and a
 * scaled sample standard deviation, then hand the work to the shared MLE and MoM fitters.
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

public class Hyse extends AbstractContinuousDistribution {

    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;
    private static final double DEFAULT_A = 0;
    private static final double DEFAULT_B = 1.0;

    /**
     * Hyperbolic secant computed as 1/cosh; for large |x| cosh overflows to infinity and the
     * result is 0.
     */
    private static double sech(double x) {
        return 1 / Math.cosh(x);
    }
    
    public static final FunctionDistributionMetadata metadata = new HyperbolicSecantMetadata();

    public Hyse(double a, double b) {
        super(new Object[]{a,b});
    }

    public Hyse() {
    }

    public Hyse(double[] par) {
        this(par[0], par[1]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Density sech(π(x−a)/(2b))/(2b); at x = a it peaks at 1/(2b), e.g. 0.5 for b = 1.
     */
    public double[] pdf(double[] x) {
        double[] y = new double[x.length];
        double a = getDouble(0);
        double b = getDouble(1);
        for (int i = 0; i < y.length; i++) {
            y[i] = sech(Math.PI * (x[i] - a) / (2 * b)) / (2 * b);
        }
        return y;
    }

    public double[] cdf(double[] x) {
        double[] p = new double[x.length];
        double a = getDouble(0);
        double b = getDouble(1);
        for (int i = 0; i < p.length; i++) {
            // At x = a this is (2/π)·atan(1) = 0.5; as x runs to minus infinity, exp goes to 0 and
            // so does the result.
            p[i] = (2 / Math.PI) * Math.atan(Math.exp(Math.PI * (x[i] - a) / (2 * b)));
        }
        return p;
    }

    public double[] inv(double[] p) {

        double[] r = new double[p.length];
        double a = getDouble(0);
        double b = getDouble(1);
        // Closed-form inverse of cdf: x = a + (2b/π)·log(tan(πp/2)). p = 0.5 gives log(1) = 0 and
        // so a; p = 0 gives log(0), negative infinity; p outside [0,1] gives NaN.
        for (int i = 0; i < r.length; i++) {
            if (p[i] <= 1 && p[i] >= 0) {
                r[i] = a + b * 2 / Math.PI * Math.log(Math.tan(Math.PI * p[i] / 2));
            } else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double mean() {
        double a = getDouble(0);
        return a;
    }

    @Override
    public double var() {
        double b = getDouble(1);
        // With this scaling the variance is b², so b is also the standard deviation.
        return Math.pow(b, 2);
    }

    @Override
    public double skew() {
        return 0;
    }

    @Override
    public double kurt() {
        // Full kurtosis: excess kurtosis 2 plus 3, the same for every a and b.
        return 5;
    }

    @Override
    public double mode() {
        double a = getDouble(0);
        return a;
    }

     /**
      * Starting point: location at the sample mean, scale at the sample standard deviation times
      * 2/π. Location is unbounded below and scale is bounded at 0.
      */
     public double[] mle(double[] x) throws SolverException {
        double mean = Descriptive.mean(x);
        double std = Descriptive.std(x);
        double[] start = new double[]{mean,std*2/Math.PI};
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,0};
        return MLE.fit(this, x, start,lb);
    }

    /**
     * Same start and bounds as mle; only the fitter differs.
     */
    public double[] mom(double[] x) throws SolverException {
        double mean = Descriptive.mean(x);
        double std = Descriptive.std(x);
        double[] start = new double[]{mean,std*2/Math.PI};
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,0};
        return MoM.fit(this, x,
                start,lb);
    }

    /**
     * Registers key "hyse" with its alias; location has no bounds, while scale must satisfy 0<x.
     */
    public static class HyperbolicSecantMetadata
            extends FunctionDistributionMetadata {

        public static final String KEY = "hyse";

        public HyperbolicSecantMetadata() {
            super(KEY,
                    new String[]{"hyperbolicsecant"},
                    "Hyperbolic Secant",
                    "Specifies a hyperbolic-secant distribution with location a and scale b.",
                    new FunctionParameterMetadata(
                    "a",
                    "Location",
                    new Double(DEFAULT_A),
                    "The location parameter"),
                    new FunctionParameterMetadata(
                    "b",
                    "Scale",
                    new Double(DEFAULT_B),
                    "The scale parameter",
                    new BoundaryConditions("0<x"),
                    new Double[]{}));
            setInformation("<p>In probability theory and statistics, the hyperbolic secant distribution "
                    + "is a continuous probability distribution whose probability density function "
                    + "and characteristic function are proportional to the hyperbolic secant function.</p>"
                    + "<p>A random variable follows a hyperbolic secant distribution if its probability "
                    + "density function (pdf) is</p>"
                    + "<p><tt>f(x,a,b) = sech((x-a)/b)/(pi*b)</tt></p>"
                    + "<p>where \"sech\" denotes the hyperbolic secant function.</p>"
                    + "<p>The hyperbolic secant distribution shares many properties with the standard normal "
                    + "distribution: it is symmetric with unit variance and zero mean, median and mode, and "
                    + "its pdf is proportional to its characteristic function. However, the hyperbolic secant "
                    + "distribution is leptokurtic, that is, it has a more acute peak near its mean, compared "
                    + "with the standard normal distribution.</p>"
                    + "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
        }

        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
