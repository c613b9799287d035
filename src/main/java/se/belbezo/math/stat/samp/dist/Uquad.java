/*
 * Models the U-quadratic distribution on [a,b]. Its density is a parabola alpha*(x-beta)^2 centred
 * at the midpoint beta, and alpha = 12/(b-a)^3 scales the total area to 1. The pdf, cdf and inv
 * methods each rebuild alpha and beta from the current bounds. inv inverts the cubic cdf with a
 * sign-preserving cube root. The mle and mom fits delegate to the shared MLE and MoM solvers,
 * starting one unit outside the sample range. The nested metadata class supplies the registry key
 * and requires max above min.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

///
/// Class: Uquad
///
/// The U-quadratic probability distribution.
///
/// Parameters are:
///  a = Min value
///  b = Max value
///
/// Support: [a <= x <= b]
///
public class Uquad extends AbstractContinuousDistribution {

    /* Enums of parameters */
    public static final int PARAM_A = 0;
    public static final int PARAM_B = 1;

    /* Enums of default parameter values */
    private static final double DEFAULT_A = 0d;
    private static final double DEFAULT_B = 1d;

    /* Metadata */
    private static final FunctionDistributionMetadata metadata = new UquadMetadata();

    /**
     * Creates a new instance of Uquad with the specified minimum and
     * maximum values. The maximum value must be larger than the minimum
     * value.
     *
     * @param min The minimum parameter value.
     * @param max The maximum parameter value.
     */
    public Uquad(double min, double max) {
        super(new Object[]{Double.valueOf(min), Double.valueOf(max)});
    }

    /**
     * Creates a new instance of Uquad with default parameter values.
     */
    public Uquad() {
    }

    /**
     * Creates a new instance of Uquad.
     *
     * @param par Vector of parameters given in the default order.
     */
    public Uquad(double[] par) {
        this(par[0], par[1]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {

        double[] y = new double[x.length];
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        // For a=0, b=1 this gives alpha=12 and beta=0.5, so the density is 3 at either end and 0
        // at the midpoint.
        double alpha = 12/Math.pow(b-a, 3);
        double beta  = (a+b)/2;

        for (int i = 0; i < y.length; i++) {

            if (x[i] <= b && x[i] >= a) {
                y[i] = alpha * Math.pow(x[i] - beta, 2);
            } else {
                y[i] = 0;
            }
        }
        return y;
    }

    public double[] cdf(double[] x) {

        double[] p  = new double[x.length];
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        double alpha = 12/Math.pow(b-a, 3);
        double beta   = (a+b)/2;
        // (beta-a)^3 is the offset that makes the cdf 0 at x=a. Since beta-a is half the width,
        // the cdf reaches exactly 1 at x=b.
        double betaapow = Math.pow(beta-a, 3);

        for (int i = 0; i < p.length; i++) {

            if (x[i] > b) {
                p[i] = 1;
            } else if (x[i] < a) {
                p[i] = 0;
            } else {
                // Integrates the parabola from a to x. For a=0, b=1 and x=0.5 the result is
                // 4*(0+0.125) = 0.5.
                p[i] = alpha/3 * (Math.pow(x[i]-beta, 3) + betaapow);
            }
        }
        return p;
    }

    public double[] inv(double[] p) {

        double[] r  = new double[p.length];

        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        double alpha = 12/Math.pow(b-a, 3);
        double beta   = (a+b)/2;
        double betaapow = Math.pow(beta-a, 3);
        double threepialphanegbetaapow;

        for (int i = 0; i < r.length; i++) {
            if (p[i] <= 1 && p[i] >= 0) {
                // Solves (x-beta)^3 = 3p/alpha - (beta-a)^3 for x. Math.pow returns NaN for a
                // negative base with exponent 1/3, so the code takes the root of the absolute
                // value and restores the sign. For a=0, b=1 and p=0 the right side is -0.125,
                // which gives x = -0.5 + 0.5 = 0.
                threepialphanegbetaapow = 3*p[i]/alpha-betaapow;
                r[i] = Math.signum(threepialphanegbetaapow) *
                    Math.pow(Math.abs(threepialphanegbetaapow), 1.0/3)+beta;
            } else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    public double max() {
        double b    = getDouble(PARAM_B);
        return b;
    }

    public double min() {
        double a    = getDouble(PARAM_A);
        return a;
    }

    public double mean() {
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        return (a+b)/2;
    }

    public double var() {
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        // The variance is 3(b-a)^2/20. For a=0, b=1 this is 0.15.
        return Math.pow(b-a, 2) * 3/20;
    }

    public double skew() {
        return 0;
    }

    public double kurt() {
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        // 25/21 is a constant that does not depend on the bounds.
        return 25.0/21;
    }

    public double[] mle(double[] x) throws SolverException {

        double min  = Descriptive.min(x);
        double max  = Descriptive.max(x);

        // The bounds keep a at or below the sample minimum and b at or above the sample maximum,
        // so every sample stays inside the support and keeps a nonzero density during the search.
        double[] lb = {Double.NEGATIVE_INFINITY, max};
        double[] ub = {min, Double.POSITIVE_INFINITY};

        return MLE.fit(this, x, new double[]{Descriptive.min(x) - 1,
            Descriptive.max(x) + 1}, lb, ub);
    }

    public double[] mom(double[] x) throws SolverException {
        // No bounds are passed here, and the starting point again lies one unit outside the sample
        // range on each side.
        return MoM.fit(this, x, new double[]{Descriptive.min(x) - 1, Descriptive.max(x) + 1});
    }

    /**
     * The inherited checks plus a strictly below b, since alpha divides by (b-a)^3.
     */
    public boolean isValidPars(double[] x) {
        // check maximum
        return super.isValidPars(x) && x[0] < x[1];
    }

    public static class UquadMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "uquad";

        public UquadMetadata() {

            super(
            	KEY,
                new String[]{"uqudratic"},
                "U-quadratic",
                "Specifies a U-quadratic probability distribution with the entered " +
                "minimum and maximum values.",
                new FunctionParameterMetadata[]{
            	    new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_A), "The minimum value", true,
            	        new Double[0]),
            	    new FunctionParameterMetadata("max", "Max", new Double(DEFAULT_B), "The maximum value", true,
            	        new Double[0])
            	}
            );

            setInformation(
                "<p>support [min &lt;= x &lt;= max]" +
                "</p><br>");
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // max must be larger than min
            if ((Double)parameterValues[1] <= (Double)parameterValues[0]) {
                // Equal bounds are rejected too, because the width (b-a) becomes a divisor.
                throw new IllegalArgumentException("The maximum value must be larger than the " +
                    "minimum value");
            }
        }
    }
}
