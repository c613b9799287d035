/*
 * Models a discrete uniform distribution over the integers a..b, each with probability 1/(b-a+1).
 * The parameters are stored as Integer objects through the superclass constructor and read back as
 * doubles by index with getDouble. The array methods pdf, cdf and inv map each input element
 * independently of the others. The moments and entropy are closed forms, except kurtosis, which
 * sums over the support. The nested metadata class describes the two parameters with defaults 0
 * and 1, and it checks a parameter set with test.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

///
/// Class: Unid
///
/// The discrete uniform probability distribution.
///
/// Parameters are:
///  a = Min integer
///  b = Max integer
///
/// Support: [a <= x <= b]
///
public class Unid extends AbstractDiscreteDistribution {

    /* Enums of parameters */
    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;

    /* Enums of default parameter values */
    private static final int DEFAULT_A = 0;
    private static final int DEFAULT_B = 1;

    /* Metadata */
    private static final FunctionDistributionMetadata metadata = new UnidMetadata();

    /**
     * Creates a new instance of Unid with the specified minimum and
     * maximum integers.
     *
     * @param min The minimum parameter value.
     * @param max The maximum parameter value.
     */
    public Unid(int min, int max) {
        // The values are boxed in PARAM_A, PARAM_B order, so getDouble(PARAM_A) returns the
        // minimum and getDouble(PARAM_B) returns the maximum.
        super(new Object[]{Integer.valueOf(min), Integer.valueOf(max)});
    }

    /**
     * Creates a new instance of Unid with default parameter values.
     */
    public Unid() {
    }

    /**
     * Creates a new instance of Unid.
     *
     * @param par Vector of parameters given in the default order.
     */
    public Unid(double[] par) {
        // Only the first two elements are used, and the int cast truncates toward zero, so {1.9,
        // 6.7} gives Unid(1, 6).
        this((int)par[0], (int)par[1]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {
        double  a       = getDouble(PARAM_A);
        double  b       = getDouble(PARAM_B);
        // a and b are doubles, so the division is not integer division; for a=1, b=6 it gives 1/6.
        double  prob    = 1 / (b-a+1);
        double  y[]     = new double[x.length];

        for (int i = 0; i < y.length; i++) {
            // A point counts only if it lies in range and is integral, so x=2.5 gives 0 even
            // though it is inside [1, 6].
            if (x[i] >= a && x[i] <= b && x[i] == Math.round(x[i])) {
                y[i] = prob;
            } else {
                y[i] = 0;
            }
        }

        return y;
    }

    public double[] cdf(double[] x) {

        double[] p = new double[x.length];
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);

        for (int i = 0; i < p.length; i++) {
            if (x[i] < a) {
                p[i] = 0;
            } else if (x[i] < b) {
                // The floor counts the support points at or below x; for a=1, b=6, x=3.7 this is
                // (3-1+1)/6 = 0.5. Any x at or above b falls through to 1.
                p[i] = (Math.floor(x[i]) - a + 1)/(b-a+1);
            } else {
                p[i] = 1;
            }
        }

        return p;
    }

    public double[] inv(double[] p) {
        double[] r = new double[p.length];

        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);

        for (int i = 0; i < p.length; i++) {
            if (p[i] <= 1 && p[i] >= 0) {
                // For a=1, b=6, p=0.5 this is ceil(6*0.5+1)-1 = 3, and cdf(3) is 0.5. A
                // probability outside [0, 1] gives NaN.
                r[i] = Math.ceil((b - a + 1) * p[i] + a) - 1;
            } else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    public double min() {
        double a       = getDouble(PARAM_A);
        return a;
    }

    public double max() {
        double b       = getDouble(PARAM_B);
        return b;
    }

    public double mean() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        return (a + b)/2;
    }

    public double var() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        // For a=1, b=6 this is (36-1)/12, about 2.917.
        return (Math.pow(b - a + 1, 2) - 1)/12;
    }

    public double skew() {
        return 0.0;
    }

    public double kurt() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        // n is the number of integers in the support.
        double n       = b - a + 1;
        double k       = 0;

        double m       = mean();

        // The fourth central moment is summed over each integer of the support, so the cost grows
        // linearly with b-a. Dividing by n times var squared gives plain (not excess) kurtosis;
        // for a=1, b=6 this is 88.375/6/8.507, about 1.731.
        for (int i = (int)a; i <= b; i++) {
            k += Math.pow(i - m, 4);
        }

        return k/ (n * Math.pow(var(), 2.0));
    }

    public double entropy() {
        double a       = getDouble(PARAM_A);
        double b       = getDouble(PARAM_B);
        // This is the natural log of the number of support points; for a=1, b=6 it is ln 6, about
        // 1.792.
        return Math.log(b - a + 1);
    }

    public double[] mle(double[] x) throws SolverException {
        // Data with non-integer values throw a SolverException before any fitting is done.
        if (!isdiscrete(x)) {
            throw new SolverException("Discrete uniform", "Maximum Likelihood",
                "Only integer data can be fitted.");
        }

        // The likelihood (b-a+1)^-n is largest for the narrowest range that covers every sample,
        // which is the sample minimum and maximum.
        return new double[]{Descriptive.min(x), Descriptive.max(x)};
    }

    public static class UnidMetadata extends FunctionDistributionMetadata{

        /**
         * KEY is the primary name, and the constructor's string array gives alternate names.
         */
        public static final String KEY = "unid";

        public UnidMetadata() {

            super(
            	KEY,
                new String[]{"discreteuniform", "dunif"},
                "Discrete uniform",
                "Specifies an discrete uniform distribution with the entered minimum and maximum " +
                "values.",
                new FunctionParameterMetadata[]{
            	    new FunctionParameterMetadata("mini", "Min integer", new Integer(DEFAULT_A), "Minimum")
            	    	.altKeys("min"),
            	    new FunctionParameterMetadata("maxi", "Max integer", new Integer(DEFAULT_B), "Maximum")
            	    	.altKeys("max")
            	}
            );

            setInformation(
                "<p>In probability theory and statistics, the discrete uniform " +
                "distribution is a discrete probability distribution that can be " +
                "characterized by saying that all values of a finite set of possible values " +
                "are equally probable.</p><p>If a random variable has any of n possible values" +
                " k_1,k_2,...,k_n that are equally probable, then it has a discrete uniform " +
                "distribution. The probability of any outcome ki  is 1/n. A simple example " +
                "of the discrete uniform distribution is throwing a fair die. The possible " +
                "values of k are 1, 2, 3, 4, 5, 6; and each time the die is thrown, "+
                "the probability of a given score is 1/6.</p><p>The probability mass function " +
                "of the discrete uniform distribution is:</p><p><tt>f(x,min,max) = <br>"+
                "&nbsp;&nbsp;1/(max-min+1) for a&lt;=x&lt;=max<br>"+
                "&nbsp;&nbsp;0 otherwise<tt></p>" +
                "<p>support [min &lt;= x &lt;= max]" +
                "</p><br>");
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // After the superclass checks, the first value must be strictly less than the second,
            // so (3,3) throws. The casts require both values to be Integer, in min, max order.
            if (((Integer)parameterValues[0]).intValue() >= ((Integer)parameterValues[1]).intValue()) {
                throw new IllegalArgumentException("Parameter A must be less or equal to " +
                    "parameter B");
            }
        }
    }
}
