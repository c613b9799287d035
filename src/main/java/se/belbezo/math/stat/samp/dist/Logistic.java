/*
 * Evaluates the logistic distribution with location mu and scale s. The density and cdf are
 * written with cosh and tanh of (x - mu)/(2s), and the quantile adds s times the log-odds of p to
 * mu. Moments are closed forms, and mle starts MLE.fit from the method-of-moments estimate, with s
 * held non-negative.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Logistic distribution
 */
public class Logistic extends AbstractContinuousDistribution {

	private final static int PARAM_MU         = 0;
	private final static int PARAM_S         = 1;
	private final static double DEFAULT_MU = 0;
	private final static double DEFAULT_S = 1;
	private final static FunctionDistributionMetadata	metadata			= new LogisticMetadata();

	public Logistic(double mu, double s) {
		super(new Object[]{Double.valueOf(mu), Double.valueOf(s)});
	}

	public Logistic() {
	}
	public Logistic(double[] par) {
		this(par[0], par[1]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double s = getDouble(PARAM_S);
		for(int i=0; i<y.length; i++) {
			// Equals exp(-z)/(s(1+exp(-z))^2) with z = (x-mu)/s; at x = mu it gives 1/(4s), the
			// peak.
			y[i] = 1/(4*s*Math.pow(Math.cosh((x[i]-mu)/(2*s)),2));
		}
		return(y);
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double s = getDouble(PARAM_S);
		for(int i=0; i<p.length; i++) {
			// Equals 1/(1+exp(-(x-mu)/s)); tanh saturates at ±1, so far tails give 0 or 1 without
			// going through exp.
			p[i] = 0.5+0.5*Math.tanh((x[i] - mu)/(2*s));
		}
		return(p);
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double mu = getDouble(PARAM_MU);
		double s = getDouble(PARAM_S);
		for(int i=0; i<r.length; i++) {
			// Quantile mu + s·ln(p/(1-p)); p = 0.75 gives mu + s·ln 3 ≈ mu + 1.099s.
			r[i] = mu + s*logit(p[i]);
		}
		return(r);
	}

	/**
	 * Maps 0 and 1 to the infinities, and anything outside [0, 1], NaN included, to NaN.
	 */
	private double logit( double p ) {
		if( p == 0 ) {
			return Double.NEGATIVE_INFINITY;
		} else if( p == 1) {
			return Double.POSITIVE_INFINITY;
		} else if( (0 < p) & (p < 1 ) ) {
			return Math.log(p/(1-p));
		} else {
			return Double.NaN;
		}
	}
	
	@Override
	public double mean() {
		double mu = getDouble(PARAM_MU);
		return mu;
	}

	@Override
	public double var() {
		double s = getDouble(PARAM_S);
		// Variance π²s²/3; s = 1 gives about 3.29.
		return s*s*Math.PI*Math.PI/3.0;
	}
	
	@Override
	public double skew() {
		return 0;
	}
	
	@Override
	public double kurt() {
		// Kurtosis on the non-excess scale: 3 plus the excess of 1.2.
		return 4.2;
	}
	
	@Override
	public double mode() {
		double mu = getDouble(PARAM_MU);
		return mu;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		// Only s is bounded, below by 0; this MLE.fit overload takes no upper bounds.
		double[] lb = new double[] {Double.NEGATIVE_INFINITY,0};
		// The method-of-moments estimate supplies the starting point.
		return MLE.fit( this, x, mom(x), lb);
	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		// Solves var = π²s²/3 for s, giving s = std·√3/π; a sample standard deviation of 1.814
		// gives s ≈ 1.
		return new double[] {Descriptive.mean( x ),Descriptive.std( x )*Math.sqrt(3)/Math.PI};
	}

	
	public static class LogisticMetadata extends FunctionDistributionMetadata {

		public final static String KEY = "logistic";

		public LogisticMetadata() {
			super(KEY, new String[]{"logistic"}, "Logistic", "Specifies a logistic distribution with the entered mean and scale s.",
			      new FunctionParameterMetadata("mu", "Mean", new Double(DEFAULT_MU), "The mean value"),
			      new FunctionParameterMetadata("s", "Scale", new Double(DEFAULT_S), "The scale parameter", new BoundaryConditions("0<x"))
			);
			setInformation("<p>In probability theory and statistics, the logistic distribution is a continuous probability distribution. Its cumulative distribution function is the logistic function, which appears in logistic regression and feedforward neural networks.</p>"+
						"<p>The logistic distribution has longer tails than the normal distribution and a higher kurtosis of 1.2 (compared with 0 for the normal distribution). A related distribution is the half-logistic distribution.</p>"+
			            "<p><tt>f(x,mu,s) = exp(-(x-mu)/s)/(s*(1+exp(-(x-mu)/s))^2)<br>" +
			            "where<br>" +
			            "&nbsp;&nbsp;s = s/sqrt(3)/pi</tt></p>"+
			            "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
