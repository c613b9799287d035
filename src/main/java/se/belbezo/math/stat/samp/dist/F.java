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

/**
 * <p> In probability theory and statistics, the F-distribution is a continuous
 * probability distribution. It is also known as Snedecor's F distribution or
 * the Fisher-Snedecor distribution (after R.A. Fisher and George W. Snedecor).
 *
 * <ul><li>Parameter list <p>0 &lt; v1 degrees of freedom, 0 &lt; v2 degrees
 * of freedom</li>
 * <li>Probability density function (pdf)
 * <p><tt>see Wikipedia</tt></li>
 * <li>Cumulative distribution function (cdf)
 * <p><tt>see Wikipedia</tt></li></ul>
 *
 *
 * <p><b>Note</b> that the computation of the inverse cdf will use the
 * inverse cdf of the Beta distribution.
 *
 * @see Beta distribution
 * 
 */
public class F extends AbstractContinuousDistribution {

    /**
     * Indices into the parameter array: v1 is first, v2 second.
     */
    private static final int PARAM_V1 = 0;
    private static final int PARAM_V2 = 1;
    /**
     * Defaults used by the no-argument constructor.
     */
    private static final double DEFAULT_V1 = 5;
    private static final double DEFAULT_V2 = 10;
    /**
     * Created lazily by getBeta. setPar keeps its shapes at (v2/2, v1/2), and inv uses it.
     */
    Beta beta;
    private static final FunctionDistributionMetadata metadata = new FMetadata();

    /**
     * Create a new F distribution object given degrees of freedom.
     * 
     * @param v1 degrees of freedom 1
     * @param v2 degrees of freedom 2
     */
    public F(double v1, double v2) {
        // The explicit setPar calls after the superclass constructor route both values through the
        // override, which configures the Beta used by inv.
        super(new Object[]{Double.valueOf(v1), Double.valueOf(v2)});
        setPar(Double.valueOf(v1), PARAM_V1);
        setPar(Double.valueOf(v2), PARAM_V2);
    }

    /**
     * Create a new F distribution object with default parameters.
     */
    public F() {
        this(DEFAULT_V1, DEFAULT_V2);
    }

    /**
     * Create a new F distribution object given a parameter array.
     * The parameters in <tt>par</tt> are 
     * the degrees of freedom v1 and v2.
     * 
     * @param par Parameters
     */
    public F(double[] par) {
        // par must hold at least two elements.
        this(par[PARAM_V1], par[PARAM_V2]);
    }

    /**
     * Get the beta distribution used by the inverse cdf.
     * @return Beta distribution
     */
    public Beta getBeta() {
        // The initial shapes are placeholders. setPar replaces them as soon as both degrees of
        // freedom are present.
        if (beta == null) {
            beta = new Beta(5.0, 5.0 / 2);
        }
        return beta;
    }

    /**
     * Set distribution parameters
     * 
     * @param par Value to set
     * @param i Parameter index
     */
    @Override
    public void setPar(Object par, int i) {
        super.setPar(par, i);
        // The guard skips the Beta update while either parameter is still unset.
        Double v1 = getDouble(PARAM_V1);
        Double v2 = getDouble(PARAM_V2);
        if (v1 != null && v2 != null) {
            // The shapes are swapped relative to v1/2 and v2/2 because inv queries the Beta
            // quantile at 1 - p.
            getBeta().setPars(new Object[]{ v2 / 2.0, v1 / 2.0 });
        }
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

        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);

        // The constant factor (v1/v2)^(v1/2) / B(v1/2, v2/2) is computed once per call. Example:
        // v1 = v2 = 2 gives 1, so the pdf is (1+x)^-2.
        double tmp1 = Math.pow(v1 / v2, v1 / 2.0);
        double tmp2 = DistUtil.beta(v1 / 2.0, v2 / 2.0);
        
        double tmp = tmp1 / tmp2;

        // Compute pdf for each point in x
        for (int i = 0; i < y.length; ++i) {
            // Points at or below zero are outside the support and get zero density.
            if (x[i] > 0.0) {
                y[i] = tmp * Math.pow(x[i], (v1 - 2.0) / 2.0) * Math.pow(1.0 + v1 / v2 * x[i], -(v1 + v2) / 2.0);
            } else {
                y[i] = 0.0;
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

        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);

        // Compute cdf for each point in x
         for (int i = 0; i < x.length; ++i) {
            // Infinity is handled first, because x/(x + v2/v1) would be inf/inf = NaN.
            if (x[i] == Double.POSITIVE_INFINITY) {
                p[i] = 1.0;
            } else if (x[i] > 0.0) {
                // The argument equals v1*x / (v1*x + v2), which lies in (0, 1). Example: v1 = v2 =
                // 2 and x = 1 give 0.5.
                p[i] = DistUtil.betainc(x[i] / (x[i] + v2 / v1), v1 / 2.0, v2 / 2.0);
            } else {
                p[i] = 0.0;
            }
        }

        // Return cdf
        return p;
    }

    /**
     * Get the points corresponding to the cumulative densities given the
     * distribution parameters.
     * The points are computed using the inverse cumulative distribution
     * function.
     * 
     * @param p An array of cumulative densities 
     * @return An array of points corresponding to the cumulative densities
     */
    public double[] inv(double[] p) {

        // Allocate points
        double[] r = new double[p.length];

        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);

        // compute the inverse cdf for each density in p
        for (int i = 0; i < r.length; ++i) {
            if ((p[i] < 1.0) && (p[i] > 0.0)) {
                // With q the Beta(v2/2, v1/2) quantile at 1 - p, the point is (v2/q - v2)/v1.
                // Example: v1 = v2 = 2 and q = 0.5 give 1.
                r[i] = (v2 / getBeta().inv(1.0 - p[i]) - v2) / v1;
            } else if (p[i] == 0.0) {
                r[i] = 0.0;
            }else if (p[i] == 1.0) {
                r[i] = Double.POSITIVE_INFINITY;
            } else {
                r[i] = Double.NaN;
            }
        }

        // return points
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
        double v2 = getDouble(PARAM_V2);
        // The mean exists only for v2 > 2. Otherwise the superclass value is returned. Example: v2
        // = 10 gives 1.25.
        if (v2 > 2.0) {
            return v2 / (v2 - 2.0);
        } else {
            return super.mean();
        }
    }

    /**
     * Get the variance of the distribution.
     * 
     * @return Value of the variance
     */
    public double var() {
        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);
        // The variance needs v2 > 4. Example: v1 = 5 and v2 = 10 give 2600/1920, about 1.354.
        if (v2 > 4.0) {
            return 2.0 * v2 * v2 * (v1 + v2 - 2.0) / (v1 * Math.pow(v2 - 2.0, 2.0) * (v2 - 4.0));
        } else {
            return super.var();
        }
    }

    /**
     * Get the skewness of the distribution.
     * 
     * @return Value of the skewness
     */
    public double skew() {
        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);
        // The skewness formula is valid only for v2 > 6.
        if (v2 > 6.0) {
            return (2.0 * v1 + v2 - 2.0) * Math.sqrt(8.0 * (v2 - 4.0)) / ((v2 - 6.0) * Math.sqrt(v1 * (v1 + v2 - 2.0)));
        } else {
            return super.skew();
        }
    }

    /**
     * Get the kurtosis of the distribution.
     * 
     * @return Value of the kurtosis
     */
    public double kurt() {
        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);
        // Valid only for v2 > 8. The trailing +3 makes this plain rather than excess kurtosis.
        if (v2 > 8.0) {
            return 12.0 * (20.0 * v2 - 8.0 * v2 * v2 + Math.pow(v2, 3.0) + 44 * v1 - 32 * v1 * v2 + 5.0 * v2 * v2 * v1 - 22 * v1 * v1 + 5 * v2 * v1 * v1 - 16) / (v1 * (v2 - 6) * (v2 - 8) * (v1 + v2 - 2)) + 3.0;
        } else {
            return super.kurt();
        }
    }

    /**
     * Get the mode of the distribution.
     * 
     * @return Value of the mode 
     */
    public double mode() {
        double v1 = getDouble(PARAM_V1);
        double v2 = getDouble(PARAM_V2);
        // The mode is interior only for v1 > 2. Example: v1 = 5 and v2 = 10 give 0.6*10/12 = 0.5.
        if (v1 > 2.0) {
            return (v1 - 2.0) / v1 * v2 / (v2 + 2.0);
        } else {
            return super.mode();
        }
    }

    /**
     * Fit the distribution to data using maximum likelihood.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mle(double[] x) throws SolverException {
        if (Descriptive.min(x) >= 0.0) {
            double[] start;
            // The v2 start solves mean = v2/(v2-2), giving v2 = 2m/(m-1). It is applied only for m
            // > 1, because otherwise v2 would be non-positive or infinite. Example: m = 1.25 gives
            // 10.
            double m = Descriptive.mean(x);
            double v2 = 10.0;
            if (m > 1) {
                v2 = m * 2.0 / (m - 1.0);
            }
            // The v1 start is fixed at the default 5, and both degrees of freedom are bounded
            // below by zero.
            start = new double[]{5.0, v2};
            double[] lb = {0.0, 0.0};
            return MLE.fit(this, x, start, lb);
        } else {
            throw new SolverException("F", "Maximum Likelihood", "Negative data cannot be fitted.");
        }
    }

    /**
     * Fit the distribution to data using method of moments.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mom(double[] x) throws SolverException {
        if (Descriptive.min(x) >= 0.0) {
            // The moment fit always starts from the defaults (5, 10).
            double[] start = new double[]{5.0, 10.0};
            double[] lb = {0.0, 0.0};
            return MoM.fit(this, x, start, lb);
        } else {
            throw new SolverException("F", "Method of Moments", "Negative data cannot be fitted.");
        }
    }

    /**
     * Registered under key "f" with alias "fdistribution". Both degrees of freedom must satisfy 0
     * < x.
     */
    public static class FMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "f";

        public FMetadata() {
            super(KEY, new String[]{"fdistribution"}, "Fisher-Snedecor", "Specifies a F distribution with v1 and v2 degrees of freedom.",
                    new FunctionParameterMetadata("v1", "V1", new Double(5), "The degrees of freedom", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("v2", "V2", new Double(10), "The degrees of freedom", new BoundaryConditions("0<x")));
            setInformation("<p>In probability theory and statistics, the F-distribution is a continuous probability distribution. It is also known as Snedecor's F distribution or the Fisher-Snedecor distribution (after R.A. Fisher and George W. Snedecor).</p>"
                    + "<p>support [0 &lt;= x &lt;= Inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
