/*
 * Models the continuous uniform distribution on [a,b]. The density, cdf, inverse and moment
 * methods all read both bounds on each call and use closed forms with a constant density of
 * 1/(b-a). The mle and mom fits return the parameters directly from sample statistics without a
 * solver. perc2par recovers the bounds from two percentile points. The nested metadata class
 * supplies the registry key, the alias and the parameter descriptions. Its test method, like
 * isValidPars, insists that max be strictly greater than min.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

///
/// Class: Unif
///
/// The continuous uniform probability distribution.
///
/// Parameters are:
///  a = Min value
///  b = Max value
///
/// Support: [a <= x <= b]
///
public class Unif extends AbstractContinuousDistribution {

    /* Enums of parameters */
    public static final int PARAM_A = 0;
    public static final int PARAM_B = 1;

    /* Enums of default parameter values */
    private static final double DEFAULT_A = 0d;
    private static final double DEFAULT_B = 1d;

    /* Metadata */
    private static final FunctionDistributionMetadata metadata = new UnifMetadata();

    /**
     * Creates a new instance of Unif with the specified minimum and
     * maximum values. The maximum value must be larger than the minimum
     * value.
     *
     * @param min The minimum parameter value.
     * @param max The maximum parameter value.
     */
    public Unif(double min, double max) {
        super(new Object[]{Double.valueOf(min), Double.valueOf(max)});
    }

    /**
     * Creates a new instance of Unif with default parameter values.
     */
    public Unif() {
    }

    /**
     * Creates a new instance of Unif.
     *
     * @param par Vector of parameters given in the default order.
     */
    public Unif(double[] par) {
        this(par[0], par[1]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {

        double[] y  = new double[x.length];
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);
        // The height 1/(b-a) makes the area over the support equal 1. For a=0, b=4 the height is
        // 0.25.
        double probability   = 1 / (b - a);

        for (int i = 0; i < y.length; i++) {
            // Both ends are included, so x=a and x=b get the full height.
            if (x[i] <= b && x[i] >= a) {
                y[i]    = probability;
            } else {
                y[i]    = 0;
            }
        }
        return y;
    }

    public double[] cdf(double[] x) {

        double[] p = new double[x.length];
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);

        for (int i = 0; i < p.length; i++) {
            if (x[i] <= b && x[i] >= a) {
                // A linear ramp from 0 at a to 1 at b. For a=0, b=4 and x=1 the result is 0.25.
                p[i]    = (x[i] - a) / (b - a);
            } else if (x[i] > b) {
                p[i]    = 1;
            } else {
                p[i]    = 0;
            }
        }

        return p;
    }

    public double[] inv(double[] p) {

        double[] r  = new double[p.length];
        double a    = getDouble(PARAM_A);
        double b    = getDouble(PARAM_B);

        for (int i = 0; i < r.length; i++) {
            if (p[i] <= 1 && p[i] >= 0) {
                // The exact inverse of the linear cdf. For a=0, b=4 and p=0.25 this gives 1.
                // Probabilities outside [0,1] get NaN.
                r[i]    = a + (b - a) * p[i];
            } else {
                r[i]    = Double.NaN;
            }
        }

        return r;
    }

    public double max() {
        double b       = getDouble(PARAM_B);
        return b;
    }

    public double min() {
        double a       = getDouble(PARAM_A);
        return a;
    }

    public double mean() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        return (a + b)/2;
    }

    public double var() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        // Squaring makes the order of a and b irrelevant. For a=0, b=4 the variance is 16/12.
        return Math.pow(a - b, 2)/12;
    }

    public double skew() {
        return 0;
    }

    public double kurt() {
        // This is the plain fourth standardized moment of a uniform distribution, 9/5, not reduced
        // by 3.
        return 1.8;
    }

    public double[] mle(double[] x) {
        // The likelihood (b-a)^-k is largest for the narrowest interval that still holds every
        // sample, which is the sample minimum and maximum.
        return new double[]{Descriptive.min(x), Descriptive.max(x)};
    }

    public double[] mom(double[] x) {
        double mean     = Descriptive.mean(x);
        double std      = Descriptive.std(x);

        // The variance is (b-a)^2/12, so the half-width equals sqrt(3) times the standard
        // deviation. For mean 5 and std 1 the bounds are about 3.27 and 6.73.
        return new double[]{
            mean - Math.sqrt(3)*std,
            mean + Math.sqrt(3)*std
        };
    }

    public double entropy() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        // The entropy is ln(b-a), which is negative when the width is below 1.
        return Math.log(b - a);
    }

    /**
     * The arguments are two (percent, value) pairs, with percents given on a 0..100 scale.
     */
    public double[] perc2par(double ... args){
        double p1   = args[0];
        double r1   = args[1];
        double p2   = args[2];
        double r2   = args[3];

        // These lines solve r = a + (b-a)*p/100 for both pairs. For (25, 2) and (75, 4) they give
        // a = 1 and b = 5. Equal percents make the denominator zero.
        double a    = (-r2*p1/100 + p2/100 * r1) / (-p1/100 + p2/100);
        double b    = (-r1 - r2*p1/100 + p2/100 * r1 + r2) / (-p1/100 + p2/100);

        return new double[]{a, b};
    }

    /**
     * Requires a strictly below b on top of the inherited checks, because a zero width would make
     * 1/(b-a) infinite.
     */
    public boolean isValidPars(double[] x) {
        // check maximum
        return super.isValidPars(x) && x[0] < x[1];
    }

    ///
    /// Class: UnifMetadata
    ///
    public static class UnifMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "unif";

        public UnifMetadata() {

            super(
            	KEY,
                new String[]{"uniform"},
                "Uniform",
                "Specifies a uniform probability distribution with the entered minimum " +
                "and maximum values.",
                new FunctionParameterMetadata[]{
            	    new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_A), "The minimum value", true,
            	        new Double[0]),
            	    new FunctionParameterMetadata("max", "Max", new Double(DEFAULT_B), "The maximum value", true,
            	        new Double[0])
            	}
            );

            setInformation(
                "<p>In probability theory and statistics, the continuous " +
                "uniform distribution is a family of probability distributions such " +
                "that for each member of the family, all intervals of the same length " +
                "on the distribution's support are equally probable. The support is " +
                "defined by the two parameters, a and b, which are its minimum and " +
                "maximum values.</p><p>The probability density function of the " +
                "continuous uniform distribution is:</p><p><tt>f(x,a,b) = <br>"+
                "&nbsp;&nbsp;1/(b-a) for a&lt;=x&lt;=b<br>"+
                "&nbsp;&nbsp;0 otherwise<tt></p>" +
                "<p>support [a &lt;= x &lt;= b]" +
                "</p><br>");
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // max must be larger than min
            if ((Double)parameterValues[1] <= (Double)parameterValues[0]) {
                throw new IllegalArgumentException("The maximum value must be larger than the " +
                    "minimum value");
            }
        }
    }
}
