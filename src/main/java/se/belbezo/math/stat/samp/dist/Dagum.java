/*
 * Implements the four-parameter Dagum distribution, with shape k, shape alpha, scale beta and
 * location gamma; its density is zero at or below gamma. pdf, cdf and inv use closed forms in the
 * standardised value (x - gamma) / beta. mean, var, skew and kurt combine gamma-function values
 * from DistUtil through the private helper. skew and kurt divide by powers of var(). Fitting seeds
 * both shapes and the scale at 1, with the location just below the sample minimum. The plotting
 * range comes from inv at the 0.5% and 99.5% quantiles.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Dagum extends AbstractContinuousDistribution {
	private static final int PARAM_K = 0;
	private static final int PARAM_ALPHA = 1;
	private static final int PARAM_BETA = 2;
	private static final int PARAM_GAMMA = 3;
	
	private static final double DEFAULT_K = 3;	
	private static final double DEFAULT_ALPHA = 2;
	private static final double DEFAULT_BETA = 1;
	private static final double DEFAULT_GAMMA = 0;

/**
 * The method shares its name with the local location variable in the moment methods; Java resolves
 * calls such as gamma(k) to this method and a bare gamma to the local variable.
 */
private double gamma (double x){
return DistUtil.gamma_cody(x);
}

	
	private static final FunctionDistributionMetadata metadata = new DagumMetadata();
	
	public Dagum(double k, double alpha, double beta, double gamma) {
		super(new Object[] {k, alpha, beta, gamma});
	}
	
	public Dagum() {
		
	}
	
	public Dagum(double[] par) {
		this(par[0], par[1], par[2], par[3]);
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double gamma = getDouble(PARAM_GAMMA);
		for(int i = 0; i < y.length; i++) {
			if(x[i] > gamma) {
				double xi = (x[i] - gamma) / beta;
				// The density is alpha*k*xi^(alpha*k - 1) / ((1 + xi^alpha)^(k + 1) * beta); the
				// division by beta rescales the standardised density back to x.
				y[i] = alpha * k * Math.pow(xi, alpha*k-1) /
						(Math.pow(1+Math.pow(xi, alpha), k+1)*beta);
			} else {
				y[i] = 0;
			}
		}
		return y;
	}
	
	/**
	 * {@inheritDoc} 
	 */  
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double gamma = getDouble(PARAM_GAMMA);
		for(int i = 0; i < p.length; i++) {
			// Positive infinity is answered directly with 1, before the power formula is reached.
			if(x[i] == Double.POSITIVE_INFINITY) {
				p[i] = 1;
			} else if(x[i] > gamma) {
				// The cdf is (1 + xi^-alpha)^-k with xi = (x - gamma) / beta; with defaults k = 3,
				// alpha = 2, beta = 1, gamma = 0 and x = 1 this gives 2^-3 = 0.125.
				p[i] = Math.pow(1+Math.pow((x[i]-gamma)/beta, -alpha), -k);
			} else {
				p[i] = 0;
			}
		}
		return p;
	}
	
	/**
	 * {@inheritDoc} 
	 */  
	public double[]  inv(double[] p) {
		double[] r = new double[p.length];
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double gamma = getDouble(PARAM_GAMMA);
		for(int i = 0; i < r.length; i++) {
			if(p[i] <= 1 && p[i] >= 0) {
				// The closed-form inverse of the cdf. With the defaults and p = 0.125:
				// 0.125^(-1/3) = 2, minus 1 gives 1, and 1^(-1/2) = 1, so r = 1, matching cdf(1).
				// At p = 0 the inner power is infinite and the result is gamma; at p = 1 the base
				// is 0 and the result is positive infinity.
				r[i] = gamma +  beta * Math.pow(Math.pow(p[i], -1/k)-1, -(1/alpha));
			} else {
				r[i] = Double.NaN;
			}
		}
		return r;
	}
	
	/**
	 * {@inheritDoc} 
	 */  
	public double min() {
		double gamma = getDouble(PARAM_GAMMA);
		return gamma;
		
	}

	/**
	 * {@inheritDoc} 
	 */ 
	public double mean() {
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double gamma = getDouble(PARAM_GAMMA);
		// The mean is gamma + beta * G(k + 1/alpha) * G(1 - 1/alpha) / G(k), where G is the gamma
		// function.
		return gamma + beta * (gamma(k+(1/alpha))*gamma(1-(1/alpha)))/gamma(k);
	}

	/**
	 * {@inheritDoc} 
	 */ 
	public double var() {	
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		// The location drops out because shifting does not change spread. The bracket is G(k)*m2 -
		// m1^2 in gamma-function terms, scaled by beta^2 / G(k)^2.
		return (beta * beta) / 
				Math.pow(gamma(k),2) * (gamma(k)*gamma(k+(2/alpha))*gamma(1-(2/alpha))-
				Math.pow(gamma(k+(1/alpha)),2)*
				Math.pow(gamma(1-(1/alpha)),2));
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double skew() {
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		// The bracket is the third central moment expanded as m3 - 3*m2*m1 + 2*m1^3 in
		// gamma-function products, scaled by beta^3 / G(k)^3; dividing by var^1.5 standardises it.
		return Math.pow(beta,3)/(Math.pow(var(),1.5)*Math.pow(gamma(k),3)) *(
				Math.pow(gamma(k),2)*
				gamma(k+(3/alpha)) *
				gamma(1-(3/alpha)) - 
				3 * gamma(k) * gamma(k+(2/alpha)) *
				gamma(1-(2/alpha)) *
				gamma(k+(1/alpha)) *
				gamma(1-(1/alpha)) +
				2 * Math.pow(gamma(k+(1/alpha)),3) *
				Math.pow(gamma(1-(1/alpha)),3));
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double kurt() {
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		// The bracket is the fourth central moment, m4 - 4*m3*m1 + 6*m2*m1^2 - 3*m1^4, scaled by
		// beta^4 / G(k)^4 and divided by var squared; 3 is not subtracted.
		return Math.pow(beta,4)/
				(Math.pow(var(),2)*Math.pow(gamma(k),4)) *(
				Math.pow(gamma(k),3) * gamma(k+(4/alpha)) *
				gamma(1-(4/alpha)) -
				4 * Math.pow(gamma(k),2) * gamma(k+(3/alpha)) *
				gamma(1-(3/alpha)) * gamma(k+(1/alpha)) *
				gamma(1-(1/alpha)) + 
				6 * gamma(k) * gamma(k+(2/alpha)) *
				gamma(1-(2/alpha)) * Math.pow(gamma(k+(1/alpha)),2) *
				Math.pow(gamma(1-(1/alpha)),2) -
				3 * Math.pow(gamma(k+(1/alpha)),4) *
				Math.pow(gamma(1-(1/alpha)),4));
	}

	/**
	 * {@inheritDoc} 
	 */ 
	public double mode() {
		double k = getDouble(PARAM_K);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double gamma = getDouble(PARAM_GAMMA);
		// An interior peak exists only when alpha*k > 1. With the defaults, (6 - 1) / 3 = 5/3 and
		// its square root is about 1.291. Otherwise the density is largest at the location itself.
		if(alpha*k > 1) {
		return gamma + beta * Math.pow((alpha * k-1)/(alpha+1),1/alpha);
		} else {
			return gamma;
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double[] mle(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		// The location starts 1 below the sample minimum, so every observation lies where pdf is
		// positive.
		double[] start = {1, 1, 1, min - 1};
		double[] lb = {0, 0, 0, Double.NEGATIVE_INFINITY};
		// Capping the location at the sample minimum keeps the solver from moving gamma above any
		// observation, where pdf would be 0.
		double[] ub = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.POSITIVE_INFINITY, min};
		return MLE.fit(this, x, start, lb, ub);
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double[] mom(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		double[] start = {1, 1, 1, min - 1};
		double[] lb = {0, 0, 0, Double.NEGATIVE_INFINITY};
		// Unlike mle, no upper bound is put on the location here.
		return MoM.fit(this, x, start, lb);
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double getPlotMax() {
		// The 99.5% quantile gives a finite plot edge, where inv(1) would be infinite.
		return inv(0.995);
	}
	
	/**
	 * {@inheritDoc} 
	 */ 
	public double getPlotMin() {
		return inv(0.005);
	}
	
	public static class DagumMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "dagum";
		
		public DagumMetadata() {
			// The parameter order here must match the index constants. The first shape is keyed
			// "shape", with "k" added through altKeys.
			super(KEY, null, "Dagum", 
					"Specifies a Dagum (Burr Type 3) distribution with location gamma, scale beta and shape shape and alpha.",
					new FunctionParameterMetadata("shape", "First shape", new Double(DEFAULT_K),
												"Shape", new se.belbezo.math.common.BoundaryConditions("0<x")).altKeys("k"),
					new FunctionParameterMetadata("alpha", "Second shape", new Double(DEFAULT_ALPHA),
							"Shape", new se.belbezo.math.common.BoundaryConditions("0<x")),
					new FunctionParameterMetadata("beta", "Scale", new Double(DEFAULT_BETA),
							"Scale", new se.belbezo.math.common.BoundaryConditions("0<x")),
					new FunctionParameterMetadata("gamma", "Location", new Double(DEFAULT_GAMMA),
							"Location")
					);
		}
		
		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}	
}
