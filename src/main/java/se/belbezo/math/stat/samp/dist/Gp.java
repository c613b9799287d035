/*
 * Generalized Pareto distribution with shape k, scale sigma and location theta, computed in the
 * standardized variable z=(x-theta)/sigma. Shapes within one ulp of zero take the exponential
 * form. For negative k the support ends at theta - sigma/k, which max reports and pdf, cdf and inv
 * respect. pdf, cdf and inv are closed forms using log1p and expm1; mean and variance are finite
 * only for k<1 and k<0.5, and the two fits start from guesses tied to the sample minimum.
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
 * Generalized Pareto distribution
 */
public class Gp extends AbstractContinuousDistribution {

    /**
     * Positions of shape k, sigma and theta in the parameter array.
     */
    private final static int PARAM_K = 0;
    private final static int PARAM_SIGMA = 1;
    private final static int PARAM_THETA = 2 ;
    private final static double DEFAULT_K = 0.0;
    private final static double DEFAULT_SIGMA = 1.0;
    private final static double DEFAULT_THETA = 0.0;

    private static final FunctionDistributionMetadata metadata = new GpMetadata();

    public static class GpMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "gp";

        public GpMetadata() {
        	// "shape" also answers to the key k; only sigma is bounded, and it must be positive.
        	super(
        			KEY,
        			new String[]{"generalizedpareto"},
        			"Generalized Pareto",
        			"specifies a generalized Pareto distribution with location parameter mu, " +
                    "scale parameter sigma and shape parameter k.",
                    new FunctionParameterMetadata("shape", "Shape", new Double(DEFAULT_K), "The shape parameter").altKeys("k"),
                    new FunctionParameterMetadata("sigma", "Scale", new Double(DEFAULT_SIGMA), "The scale parameter", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("theta", "Location", new Double(DEFAULT_THETA), "The location parameter")
        	);
            setInformation(
                "<p>In probability theory and statistics, the generalized Pareto distribution <br>"
        	);        	   
        }

        /**
         * Validate values, throws IllegalArgumentException if something fails
         * @param parameterValues array of parameters values
         * @throws IllegalArgumentException in case of errors
         */
        public void test(Object... parameterValues) throws IllegalArgumentException {
        	super.test(parameterValues);
        }        
    }

    public Gp(double k, double sigma, double theta) {
        super(new Object[]{k, sigma, theta});
    }

    public Gp() {
        super();
    }

    public Gp(double[] par) {
        this(par[0], par[1], par[2]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(final double[] x) {
        double y[] = new double[x.length];
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        final double theta = getDouble(PARAM_THETA);
        // |k| below ulp(1) ≈ 2.2e-16 takes the exponential branch, which avoids dividing by a
        // vanishing k.
        final boolean isK0 = Math.abs(k) < Math.ulp(1.0);
        for (int i = 0; i < y.length; i++) {
            double z = (x[i] - theta) / sigma;
            // Below theta z becomes infinite, so each branch yields 0: exp(-inf) for k≈0, t=-inf
            // hitting the cutoff for k<0, and (1+t)^(-1-1/k) tending to 0 for k>0.
            if( z<0.0) {
                z=Double.POSITIVE_INFINITY;
            }
            if( isK0 ) {
                y[i] = Math.exp(-z) / sigma;
            } else {
                double t = z * k; // If k<0, the support ends where t reaches -1.
                if( t <= -1.0 && k < -Math.ulp(1.0) ) {
                    y[i] = 0.0;
                } else {
                    // (1+k·z)^(-1-1/k)/sigma via log1p; e.g. k=0.5, sigma=1, theta=0, x=2 gives
                    // t=1 and 2^-3 = 0.125.
                    y[i] = Math.exp( (-1.0-1.0/k)*Math.log1p( t ) ) / sigma;
                }
            }
        }
        return y;
    }

    @Override
    public double[] cdf(final double[] x) {
        double p[] = new double[x.length];
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        final double theta = getDouble(PARAM_THETA);
        final boolean isK0 = Math.abs(k) < Math.ulp(1.0);
        for (int i = 0; i < x.length; i++) {
            double z = (x[i] - theta) / sigma;
            if( z<0.0) {
                // Below theta z is clamped to 0, and both formulas then return 0.
                z=0.0;
            }
            if( isK0 ) {
                p[i] = 1.0 - Math.exp(-z);
            } else {
                double t = z * k; // If k<0, the support ends where t reaches -1.
                if( t <= -1.0 && k < -Math.ulp(1.0) ) {
                    // Past the upper end for k<0 all mass lies below, so p=1.
                    p[i] = 1.0;
                } else {
                    // 1-(1+k·z)^(-1/k), written with expm1 and log1p to keep accuracy for small
                    // values; k=0.5, x=2 (sigma 1, theta 0) gives 1-2^-2 = 0.75.
                    p[i] = -Math.expm1( -1.0/k * Math.log1p( t ) );
                }
            }
        }
        return p;
    }

    @Override
    public double[] inv(final double[] p) {
        double x[] = new double[p.length];
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        final double theta = getDouble(PARAM_THETA);

        final boolean isK0 = Math.abs(k) < Math.ulp(1.0);
        for (int i = 0; i < x.length; i++) {
            double z=0.0;
            if (p[i]<1.0 && p[i]>0.0) {
                if (isK0) {
                    z=-Math.log1p(-p[i]);
                } else {
                    // Inverse of cdf, z = ((1-p)^-k - 1)/k; p=0.75, k=0.5 gives (2-1)/0.5 = 2,
                    // reversing the cdf example.
                    z=Math.expm1(-k*Math.log1p(-p[i]))/k;
                }
            } else if (p[i]==0.0) {
                z=0.0;
            }
            else if (p[i]==1.0 && k<0.0) {
                // For negative k, p=1 maps to the finite upper end -1/k in z.
                z=-1.0/k;
            } else if (p[i]==1.0 && k>=0.0) {
                z=Double.POSITIVE_INFINITY;
            }
            else {
                // Covers p<0, p>1 and NaN; the NaN carries through the final scaling.
                z=Double.NaN;
            }
            x[i]=theta+ sigma*z;
        }
        return x;
    }

    @Override
    public double max() {
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        final double theta = getDouble(PARAM_THETA);
        if (k<0.0) {
            // Upper end theta - sigma/k, which lies above theta because k<0.
            return theta-sigma/k;
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }

    @Override
    public double min() {
        final double theta = getDouble(PARAM_THETA);
        return theta;
    }

    public double mean() {
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        final double theta = getDouble(PARAM_THETA);
        double m;
        // Mean theta + sigma/(1-k), taking the value 1 for k≈0; for k ≥ 1 the mean is infinite.
        if(Math.abs(k) < Math.ulp(1.0)) {
            m = 1;
        } else if (k<1.0) {
            m = 1.0/(1.0-k);
        } else {
            m = Double.POSITIVE_INFINITY;
        }
        return theta + sigma * m;
    }

    @Override
    public double var() {
        final double k = getDouble( PARAM_K);
        final double sigma = getDouble(PARAM_SIGMA);
        double v;
        if(Math.abs(k) < Math.ulp(1.0)) {
            v = 1.0;
        } else if (k<.5) {
            v = 1.0/((1.0-k)*(1.0-k)*(1-2.0*k));
        } else {
            v = Double.POSITIVE_INFINITY;
        }
        return sigma*sigma*v;
    }

    public double getPlotMax() {
        // Plots end at the 95% quantile; k=0, sigma=1, theta=0 gives -ln 0.05 ≈ 3.0.
        return inv(0.95);
    }


    @Override
    public double[] mle(final double[] x) throws SolverException {
        double min = Descriptive.min( x );
        // theta may not exceed the sample minimum, because data below theta have zero density; k
        // is unbounded and sigma non-negative. The start is k=0, sigma=1 and theta one below the
        // minimum.
        double[] lb = {Double.NEGATIVE_INFINITY,0,min};
        double[] start = {0,1,min-1};
        return MLE.fit(this, x, start, lb);
    }

    @Override
    public double[] mom( final double[] x ) throws SolverException {
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,0,Double.NEGATIVE_INFINITY};
        // For the moment fit theta is unbounded and starts at the sample minimum, with k=0 and
        // sigma=1.
        double[] start = new double[]{0,1,Descriptive.min( x )};
        return MoM.fit( this, x, start, lb );
    }
}
