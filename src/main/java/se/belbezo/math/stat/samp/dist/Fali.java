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
 * <p> In 1969, Birnbaum and Saunders described a life distribution model that
 * could be derived from a physical fatigue process where crack growth causes
 * failure. Since one of the best ways to choose a life distribution model is
 * to derive it from a physical/statistical argument that is consistent with
 * the failure mechanism, the Birnbaum-Saunders Fatigue Life Distribution is
 * worth considering.
 *
 * <ul><li>Parameter list <p>mu location, 0 &lt; beta scale, 0 &lt; gamma shape</li>
 * <li>Probability density function (pdf)
 * <p><tt>see Wikipedia</tt></li>
 * <li>Cumulative distribution function (cdf)
 * <p><tt>see Wikipedia</tt></li></ul>
 *
 *
 * <p><b>Note</b> that the computation of the cdf will use the normal distributions.
 *
 * @see Norm distribution
 * 
 */
public class Fali extends AbstractContinuousDistribution {

    /**
     * Indices into the parameter array: location, scale, shape.
     */
    private static final int PARAM_MU = 0;
    private static final int PARAM_BETA = 1;
    private static final int PARAM_GAMMA = 2;
    /*
     * Default parameters
     */
    private static final double DEFAULT_MU = 0;
    private static final double DEFAULT_BETA = 1;
    private static final double DEFAULT_GAMMA = 0.5;
    
    /**
     * Created lazily by getNorm. pdf, cdf and inv pass it the transformed argument.
     */
    Norm norm;
    private static final FunctionDistributionMetadata metadata = new FatigueLifeMetadata();

    /**
     * Create a new fatigue life distribution object given mu,
     * beta and gamma.
     * 
     * @param mu location
     * @param beta scale
     * @param gamma shape
     */
    public Fali(double mu, double beta, double gamma) {
        super(new Object[]{Double.valueOf(mu), Double.valueOf(beta), Double.valueOf(gamma)});
    }

    /**
     * Create a new fatigue life distribution object with default parameters.
     */
    public Fali() {
    }

    /**
     * Create a new fatigue life distribution object given a parameter array.
     * The parameters in <tt>par</tt> are the location mu, 
     * scale beta, and shape gamma.
     * 
     * @param par Parameters
     */
    public Fali(double[] par) {
        // par must hold at least three elements in the order mu, beta, gamma.
        this(par[PARAM_MU], par[PARAM_BETA], par[PARAM_GAMMA]);
    }

    /**
     * Get function metadata.
     * @return Function metadata
     */
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Get the normal distribution.
     * @return Normal distribution   
     */
    private Norm getNorm() {
        // Built once per Fali object with Norm's no-argument constructor.
        if (norm == null) {
            norm = new Norm();
        }
        return norm;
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

        // Get parameters
        double mu = getDouble(PARAM_MU);
        double beta = getDouble(PARAM_BETA);
        double gamma = getDouble(PARAM_GAMMA);
        
        // Compute pdf for each point in x
        for (int i = 0; i < y.length; ++i) {
            // The support is strictly above mu. At x = mu the terms beta/(x-mu) and 1/(x-mu) would
            // divide by zero.
            if (x[i] > mu) {
                // Example: mu = 0, beta = 1, gamma = 0.5, x = 1 give a leading factor of 2 and a
                // normal argument of 0, so the result is 2 times the normal density at 0.
                y[i] = ((Math.sqrt((x[i] - mu) / beta) + Math.sqrt(beta / (x[i] - mu))) / (2.0 * gamma * (x[i] - mu))) * getNorm().pdf((Math.sqrt((x[i] - mu) / beta) - Math.sqrt(beta / (x[i] - mu))) / gamma);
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

        // Get parameters
        double mu = getDouble(PARAM_MU);
        double beta = getDouble(PARAM_BETA);
        double gamma = getDouble(PARAM_GAMMA);

        // Compute cdf for each point in x
        for (int i = 0; i < x.length; ++i) {
            if (x[i] > mu) {
                // x = mu + beta makes the normal argument zero, so the result is the normal cdf at
                // 0.
                p[i] = getNorm().cdf((Math.sqrt((x[i] - mu) / beta) - Math.sqrt(beta / (x[i] - mu))) / gamma);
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
        double[] x = new double[p.length];

        // Get parameters
        double mu = getDouble(PARAM_MU);
        double beta = getDouble(PARAM_BETA);
        double gamma = getDouble(PARAM_GAMMA);

        // compute the inverse cdf for each density in p
        for (int i = 0; i < x.length; ++i) {
            if ((p[i] < 1.0) && (p[i] > 0.0)) {
                // This inverts sqrt(t/beta) - sqrt(beta/t) = tmp with t = x - mu. s = sqrt(t/beta)
                // solves s^2 - tmp*s - 1 = 0, and the positive root is taken.
                double tmp = gamma*getNorm().inv(p[i]);
                // Example: tmp = 0 gives s = 1, so x = mu + beta.
                x[i] = mu + beta*Math.pow((tmp + Math.sqrt(Math.pow(tmp, 2.0)+4))/2.0, 2.0);
            } else if (p[i] == 0.0) {
                // p = 0 maps to the lower end of the support.
                x[i] = mu;
            } else if (p[i] == 1.0) {
                x[i] = Double.POSITIVE_INFINITY;
            } else {
                // Values outside [0, 1], including NaN, give NaN.
                x[i] = Double.NaN;
            }
        }

        // return x
        return x;    
    }

    /**
     * Get the smallest value a random variable with this distribution can
     * achieve. If it cannot be computed numerically NaN is returned.
     * 
     * @return Random variable smallest value in the distribution
     */
    public double min() {
        double mu = getDouble(PARAM_MU);
        // The location mu is the lower bound of the support.
        return mu;
    }

    /**
     * Get the expected value of the distribution.
     * 
     * @return Value of the expected value
     */
    public double mean() {
        double mu = getDouble(PARAM_MU);
        double beta = getDouble(PARAM_BETA);
        double gamma = getDouble(PARAM_GAMMA);
        // Example: mu = 0, beta = 1, gamma = 0.5 give 1.125.
        return mu + beta*(1.0 + (Math.pow(gamma, 2.0)/2.0));
    }

    /**
     * Get the variance of the distribution.
     * 
     * @return Value of the variance
     */
    public double var() {
        double beta = getDouble(PARAM_BETA);
        double gamma = getDouble(PARAM_GAMMA);
        // Equals beta^2 * gamma^2 * (1 + 5*gamma^2/4). Example: beta = 1 and gamma = 0.5 give
        // about 0.328.
        return Math.pow(beta*(gamma * Math.sqrt(1 + (5 * Math.pow(gamma, 2.0) / 4.0))), 2.0);
    }

    /**
     * Fit the distribution to data using maximum likelihood.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution 
     */
    public double[] mle(double[] x) throws SolverException {
        double min = Descriptive.min(x);
        // The location is bounded above by the sample minimum, because points at or below mu have
        // zero density. Scale and shape are bounded below by zero.
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0, 0};
        double[] ub = new double[]{min, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        // The start places mu one unit below the smallest observation, with scale 1 and shape 0.5.
        return MLE.fit(this, x, new double[]{min - 1.0, 1.0, 0.5}, lb, ub);
    }

    /**
     * Fit the distribution to data using method of moments.
     * 
     * @param x An array of data
     * @return Parameters of fitted distribution
     */
    public double[] mom(double[] x) throws SolverException {
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0, 0};
        // The moment fit uses the same start as maximum likelihood but only lower bounds.
        return MoM.fit(this, x, new double[]{Descriptive.min(x) - 1.0, 1.0, 0.5}, lb);
    }

    /**
     * Registered under key "fali" with alias "fatiguelife". Scale and shape must satisfy 0 < x.
     */
    public static class FatigueLifeMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "fali";

        public FatigueLifeMetadata() {
            super(KEY, new String[]{"fatiguelife"}, "Fatigue Life (Birnbaum-Saunders)", "Specifies a fatigue life distribution with location mu, scale beta and shape gamma.",
                    new FunctionParameterMetadata("mu", "Location", new Double(0), "The location parameter"),
                    new FunctionParameterMetadata("beta", "Scale", new Double(1), "The scale parameter", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("gamma", "Shape", new Double(0.5), "The shape parameter", new BoundaryConditions("0<x")));
            setInformation("<p>In 1969, Birnbaum and Saunders described a life distribution model that could be derived from a physical fatigue process where crack growth causes failure. "
                    + "Since one of the best ways to choose a life distribution model is to derive it from a physical/statistical argument that is consistent with the failure mechanism, "
                    + "the Birnbaum-Saunders Fatigue Life Distribution is worth considering.</p>"
                    + "<p><tt>f(x,mu,beta,gamma) = ((sqrt((x-mu)/beta)+sqrt(beta/(x-mu)))/(2*gamma*(x-mu)))*norm.pdf((sqrt((x-mu)/beta)-sqrt(beta/(x-mu)))/gamma)</tt></p>"
                    + "<p>support [mu &lt; x &lt; Inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
