package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * <p> In probability theory and statistics, the exponential distributions are a
 * class of continuous probability distribution. An exponential distribution
 * arises naturally when modeling the time between independent events that
 * happen at a constant average rate.
 *
 * <ul><li>Parameter list <p><tt>0 &lt; mu</tt></li>
 * <li>Probability density function (pdf)
 * <p><tt>f(x) = exp(-x/mu)/mu</tt></li>
 * <li>Cumulative distribution function (cdf)
 * <p><tt>F(x) = 1 - exp(-x/mu)</tt></li></ul>
 */
public class Exp extends AbstractContinuousDistribution {

    /** Parameter index <tt>mu = 0</tt> */
    public static final int PARAM_MU = 0;
    /*
     * Default parameters
     */
    private static final double DEFAULT_MU = 1.0;
    /**
     * One metadata instance is shared by every Exp object and is what getMetadata returns.
     */
    private static final FunctionDistributionMetadata metadata = new ExpMetadata();

    /**
     * Create a new exponential distribution.
     * <br>Distribution parameters are initialized to the given mean.
     *
     * @param mu Mean
     */
    public Exp(double mu) {
        // The parameter array holds the mean boxed as a Double at index PARAM_MU (0).
        super(new Object[]{Double.valueOf(mu)});
    }

    /**
     * Create a new exponential distribution.
     * <br>Distribution parameters are initialized to default values.
     *
     */
    public Exp() {
    }

    /**
     * Create a new exponential distribution.
     * <br>Distribution parameters are initialized to values in <tt>par</tt>.
     * @param par Parameters
     */
    public Exp(double[] par) {
        // Only par[0] is read, so extra elements are ignored and an empty array throws
        // ArrayIndexOutOfBoundsException.
        this(par[0]);
    }

    /**
     * Get function metadata.
     * @return Function metadata
     */
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Get the probability density of points given the distribution parameters.
     * 
     * @param x An array of points 
     * @return An array of probability densities corresponding to the points
     */
    public double[] pdf(double[] x) {

        // Allocate pdf
        double[] y = new double[x.length];

        // The mean is read once per call rather than once per point.
        double mu = getDouble(PARAM_MU);

        // Compute pdf for each point in x
        for (int i = 0; i < y.length; ++i) {
            // The support starts at zero. Negative points get zero density, while x = 0 gives the
            // peak value 1/mu.
            if (x[i] < 0.0) {
                y[i] = 0.0;
            } else {
                // Example: mu = 2 and x = 2 give exp(-1)/2, about 0.184.
                y[i] = Math.exp(-x[i] / mu) / mu;
            }
        }

        // Return pdf
        return y;
    }

    /**
     * Get the cumulative density of points given the distribution parameters.
     * 
     * @param x An array of points  
     * @return An array of cumulative densities corresponding to the points
     */
    public double[] cdf(double[] x) {

        // Allocate cdf
        double[] p = new double[x.length];

        double mu = getDouble(PARAM_MU);

        // Compute cdf for each point in x
        for (int i = 0; i < p.length; ++i) {
            // Negative points have no probability mass below them, so the cdf is 0 there.
            if (x[i] < 0.0) {
                p[i] = 0.0;
            } else {
                // Example: mu = 2 and x = 2 give 1 - exp(-1), about 0.632.
                p[i] = 1.0 - Math.exp(-x[i] / mu);
            }
        }

        // Return cdf
        return p;
    }

    /**
     * Get the points corresponding to the cumulative densities given the
     * distribution parameters.
     * The function is the inverse cumulative distribution function.
     * 
     * @param p An array of cumulative densities 
     * @return An array of points corresponding to the cumulative densities
     */
    public double[] inv(double[] p) {

        // Allocate points
        double[] r = new double[p.length];

        double mu = getDouble(PARAM_MU);

        // Compute the inverse cdf for each density in p
        for (int i = 0; i < r.length; ++i) {
            // This is the closed-form inverse on [0, 1). p = 0 gives 0 because log(1) = 0, and mu
            // = 2 with p = 0.5 gives 2*ln 2, about 1.386.
            if ((p[i] < 1.0) && (p[i] >= 0.0)) {
                r[i] = -mu * Math.log(1.0 - p[i]);
            } else if (p[i] == 1.0) {
                r[i] = Double.POSITIVE_INFINITY;
            } else {
                // Values outside [0, 1] give NaN. So does NaN input, since it fails every
                // comparison above.
                r[i] = Double.NaN;
            }
        }

        // Return points
        return r;
    }

    /**
     * Get the smallest value a random variable with this distribution can
     * achieve. If it cannot be computed numerically NaN is returned.
     * 
     * @return Random variable smallest value in the distribution
     */
    public double min() {
        return 0.0;
    }

    /**
     * Get the expected value of the distribution.
     * 
     * @return Value of the expected value
     */
    public double mean() {
        double mu = getDouble(PARAM_MU);
        // The parameter mu is the mean itself.
        return mu;
    }

    /**
     * Get the variance of the distribution.
     * 
     * @return Value of the variance
     */
    public double var() {
        double mu = getDouble(PARAM_MU);
        // Example: mu = 3 gives variance 9.
        return mu * mu;
    }

    /**
     * Get the skewness of the distribution.
     * 
     * @return Value of the skewness
     */
    public double skew() {
        // Skewness does not depend on mu.
        return 2.0;
    }

    /**
     * Get the kurtosis of the distribution.
     * 
     * @return Value of the kurtosis
     */
    public double kurt() {
          // This is the plain kurtosis, not the excess form, which would be 6. It is independent
          // of mu.
          return 9.0;
    }

    /**
     * Get the mode of the distribution.
     * 
     * @return Value of the mode 
     */
    public double mode() {
        return 0.0;
    }

    /**
     * Get the entropy of the distribution.
     * 
     * @return Value of the entropy 
     */
    public double entropy() {
        double mu = getDouble(PARAM_MU);
        // The natural log makes this entropy in nats. Example: mu = 1 gives 1.
        return 1.0 + Math.log(mu);
    }

    /**
     * Fit the distribution to data using maximum likelihood.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mle(double[] x) throws SolverException {
        // The maximum likelihood estimate of the mean is the sample mean. Zeros are accepted, and
        // any negative value rejects the whole sample.
        if (Descriptive.min(x) >= 0.0) {
            return new double[]{Descriptive.mean(x)};
        } else {
            throw new SolverException("Exponential", "Maximum Likelihood", "Negative data cannot be fitted.");
        }
    }

    /**
     * Fit the distribution to data using method of moments.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mom(double[] x) throws SolverException {
        // For this distribution the moment estimate coincides with the maximum likelihood
        // estimate.
        if (Descriptive.min(x) >= 0.0) {
            return new double[]{Descriptive.mean(x)};
        } else {
            throw new SolverException("Exponential", "Method of Moments", "Negative data cannot be fitted.");
        }
    }

    /**
     * Convert percentiles to parameters.
     * 
     * @param args an array of percentiles,
     * e.g. [y1;...;yn;x1;...;xn] where y is percentile in [0,100]
     * and x is the value at the y percentile
     * @return An array of parameters corresponding to the percentiles
     */
    public double[] perc2par(double... args) {

        // first
        double p1 = args[0];
        // Only the first two entries are read, as a percentile in percent and its value.
        double r1 = args[1];

        // This solves F(r1) = p1/100 for mu. Example: p1 = 50 and r1 = 2 give -2/ln(0.5), about
        // 2.885. p1 = 0 divides by log(1) = 0.
        return new double[]{-r1 / Math.log(1.0 - p1 / 100.0)};
    }

    /**
     * Registered under key "exp" with alias "exponential". It has one parameter, "mean" (alias
     * "mu"), with default 1 and bound 0 < x.
     */
    public static class ExpMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "exp";

        public ExpMetadata() {
            super(KEY, new String[]{"exponential"}, "Exponential", "Specifies an exponential distribution with the entered mean.",
                    new FunctionParameterMetadata("mean", new String[]{"mu"}, "Mean", new Double(1), "The mean value", new BoundaryConditions("0<x"), true));
            setInformation("<p>In probability theory and statistics, the exponential distributions are a class of continuous probability distribution. "
                    + "An exponential distribution arises naturally when modeling the time between independent events that happen at a constant average rate.</p>"
                    + "<p><tt>f(x,mu) = exp(-x/mu)/mu</tt></p>"
                    + "<p>support [0 &lt;= x &lt;= Inf]</p><br>");
        }

        /**
         * Adds no checks beyond the superclass parameter test.
         */
        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
