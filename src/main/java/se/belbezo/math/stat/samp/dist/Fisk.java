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
 * <p> As may be summarized from the name, the fisk (loglogistic) distribution
 * is similar to the logistic distribution. Specifically, the data follows a
 * loglogistic distribution when the natural logarithms of the times-to-failure
 * follow a logistic distribution. Accordingly, the loglogistic and lognormal
 * distributions also share many similarities.
 *
 * <ul><li>Parameter list <p><tt></tt>a location, 0 &lt; b scale 0 &lt; c shape;</li>
 * <li>Probability density function (pdf)
 * <p><tt>see Wikipedia</tt></li>
 * <li>Cumulative distribution function (cdf)
 * <p><tt>see Wikipedia</tt></li></ul>
 *
 *
 * <p><b>Note</b> that the computation of the cdf will use the Burr distribution.
 *
 * @see Burr distribution
 */
public class Fisk extends AbstractContinuousDistribution {

    // index of parameters
    private static final int PARAM_A = 0;
    /**
     * Indices into the parameter array: location, scale, shape.
     */
    private static final int PARAM_B = 1;
    private static final int PARAM_C = 2;
    // default values
    private static final double DEFAULT_A = 0.0;
    /**
     * These defaults also seed the lazily built Burr.
     */
    private static final double DEFAULT_B = 1.0;
    private static final double DEFAULT_C = 5.0;
    /**
     * Every density and moment method delegates to this Burr. Its fourth parameter is always held
     * at 1.0.
     */
    Burr burr;
    private static final FunctionDistributionMetadata metadata = new FiskMetadata();

    /**
     * Create a new Fisk distribution object given a, b and c.
     * 
     * @param a location
     * @param b scale
     * @param c shape
     */
    public Fisk(double a, double b, double c) {
        super(new Object[]{Double.valueOf(a), Double.valueOf(b), Double.valueOf(c)});
    }

    /**
     * Create a new Fisk distribution object with default parameters.
     */
    public Fisk() {
    }

    /**
     * Create a new Fisk distribution object given a parameter array.
     * The parameters in <tt>par</tt> are the location a and
     * scale b and shape c.
     * 
     * @param par Parameters
     */
    public Fisk(double[] par) {
        // par must hold at least three elements in the order a, b, c.
        this(par[PARAM_A], par[PARAM_B], par[PARAM_C]);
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
        Double a = getDouble(PARAM_A);
        Double b = getDouble(PARAM_B);
        Double c = getDouble(PARAM_C);
        // Each single-parameter change pushes all three Fisk values into the Burr, so the delegate
        // always mirrors the current parameters.
        getBurr().setPars(new Object[]{a, b, c, 1.0});
    }
    
    /**
     * Get the Burr function.
     * @return Burr distribution   
     */
    private Burr getBurr() {
        if (burr == null) {
            // The initial Burr parameters equal the Fisk defaults plus a fixed fourth value of
            // 1.0.
            burr = new Burr(DEFAULT_A, DEFAULT_B, DEFAULT_C, 1.0);
        }
        return burr;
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
        // The result reflects the Burr state that setPar has synchronized.
        return getBurr().pdf(x);
    }

    /**
     * Get the cumulative density of points given the distribution parameters.
     * 
     * @param x An array of points 
     * @return An array of cumulative densities corresponding to the points
     */
    public double[] cdf(double[] x) {
        return getBurr().cdf(x);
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
        return getBurr().inv(p);
    }

    /**
     * Get the smallest value a random variable with this distribution can
     * achieve.
     * 
     * @return Random variable smallest value in the distribution
     */
    public double min() {
        // Bounds and moments come from the Burr, so they follow its conventions for undefined
        // values.
        return getBurr().min();
    }

    /**
     * Get the expected value of the distribution.
     * 
     * @return Value of the expected value
     */
    public double mean() {
        return getBurr().mean();
    }

    /**
     * Get the variance of the distribution.
     * 
     * @return Value of the variance
     */
    public double var() {
        return getBurr().var();
    }

    /**
     * Get the skewness of the distribution.
     * 
     * @return Value of the skewness
     */
    public double skew() {
        return getBurr().skew();
    }

    /**
     * Get the kurtosis of the distribution.
     * 
     * @return Value of the kurtosis
     */
    public double kurt() {
        return getBurr().kurt();
    }

    /**
     * Get the mode of the distribution.
     * 
     * @return Value of the mode 
     */
    public double mode() {
        return getBurr().mode();
    }

    /**
     * Fit the distribution to data using maximum likelihood.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mle(double[] x) throws SolverException {
        double min = Descriptive.min(x);
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0, 0};
        double[] ub = new double[]{min, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        // The start places a one unit below the smallest observation, with scale and shape both 1.
        return MLE.fit(this, x, new double[]{min - 1.0, 1.0, 1.0}, lb);
    }

    /**
     * Fit the distribution to data using method of moments.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mom(double[] x) throws SolverException {
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0, 0};
        // Uses the same start as the maximum likelihood fit, with only lower bounds.
        return MoM.fit(this, x, new double[]{Descriptive.min(x) - 1.0, 1.0, 1.0}, lb);
    }

    /**
     * Registered under key "fisk" with no aliases. Scale and shape must satisfy 0 < x.
     */
    public static class FiskMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "fisk";

        public FiskMetadata() {
            super(KEY, null, "Fisk (Log-Logistic)", "Specifies a fisk distribution with location a, scale b and shape c.",
                    new FunctionParameterMetadata("a", "Location", new Double(DEFAULT_A), "The location parameter"),
                    new FunctionParameterMetadata("b", "Scale", new Double(DEFAULT_B), "The scale parameter", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("c", "Shape", new Double(DEFAULT_C), "The shape parameter", new BoundaryConditions("0<x")));
            setInformation("<p>As may be summarized from the name, the fisk (loglogistic) distribution is similar to the logistic distribution. "
                    + "Specifically, the data follows a loglogistic distribution when the natural logarithms of the times-to-failure follow a logistic distribution. "
                    + "Accordingly, the loglogistic and lognormal distributions also share many similarities.</p>"
                    + "<p>The probability density function of the Fisk distribution is:</p>"
                    + "<p><tt>f(x,a,b,c) = c/b*((x-a)/b)^(-c-1)*(1+((x-a)/b)^(-c))^(-2)</tt></p>"
                    + "<p>support [a &lt;= x &lt; Inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
