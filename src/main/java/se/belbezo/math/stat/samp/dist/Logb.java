/*
 * Models a positive variable whose logarithm, rescaled so that min maps to 0 and max to 1, follows
 * a Beta distribution with shapes a and b. pdf, cdf and inv all go through logPosition and a
 * lazily built Beta helper; the density also gains the factor 1/(x (ln max - ln min)). Shape
 * values reach that helper only through setPar, while min and max are read fresh on each call. mle
 * fits all four parameters with bounds that keep [min, max] around the data, and the metadata test
 * rejects max ≤ min.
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
 * Log-beta distribution
 */
public class Logb extends AbstractContinuousDistribution {

	private final static int PARAM_A         = 0;
	private final static int PARAM_B         = 1;
	private final static int PARAM_MIN       = 2;
	private final static int PARAM_MAX       = 3;
	private final static double DEFAULT_A = 2;
	private final static double DEFAULT_B = 2;
	private final static double DEFAULT_MIN = 1;
	private final static double DEFAULT_MAX = 10;
	/**
	 * Beta helper for the rescaled log; it is built on first use with shapes 2 and 2 and then
	 * updated by setPar.
	 */
	Beta beta;


	private double logPosition(double x) {
		double min = getDouble(PARAM_MIN);
		double max = getDouble(PARAM_MAX);
		// Maps x onto [0, 1] on a log scale; min = 1, max = 10, x ≈ 3.162 gives 0.5.
		return (Math.log(x) - Math.log(min))/(Math.log(max) - Math.log(min));
	}

	private final static FunctionDistributionMetadata	metadata			= new LogbMetadata();

	public Logb(double a, double b, double min, double max) {
		super(new Object[]{Double.valueOf(a), Double.valueOf(b), Double.valueOf(min), Double.valueOf(max)});
	}

	/**
	 * Stores no parameters; the no-argument constructor also goes through here.
	 */
	public Logb(double a, double b) {
		// The arguments are ignored
	}

	public Logb() {
		this(DEFAULT_A, DEFAULT_B);
	}
	public Logb(double[] par) {
		this(par[0],par[1],par[2],par[3]);
	}

	private Beta getBeta() {
		if( beta == null ) {			
			beta= new Beta(DEFAULT_A, DEFAULT_B);
		}
		return beta;
	}

	@Override
	public void setPar(Object par, int i) {
		super.setPar(par, i);
		// Copies the current a and b into the Beta helper after every single-parameter update, so
		// pdf, cdf and inv see the new shapes.
		getBeta().setPars(new Object[]{getDouble(PARAM_A), getDouble(PARAM_B)});
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double min = getDouble(PARAM_MIN);
		double max = getDouble(PARAM_MAX);
		double logmin = Math.log(min);
		double logmax = Math.log(max);
		double logminmax = logmax - logmin;
		for(int i=0; i<y.length; i++) {
			if( (x[i] > min) & (x[i] < max) ) {
				// Beta density at the log position, times the derivative of that position, 1/(x
				// (ln max - ln min)).
				y[i] = getBeta().pdf(logPosition(x[i]))/(x[i]*logminmax);
			} else {
				y[i] = 0;
			}
		}
		return(y);
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double min = getDouble(PARAM_MIN);
		double max = getDouble(PARAM_MAX);
		for(int i=0; i<p.length; i++) {
			if( (x[i] > min) & (x[i] < max) ) {
				p[i] = getBeta().cdf(logPosition(x[i]));
			} else if( x[i] >= max ) {
				p[i] = 1;
			} else {
				p[i] = 0;
			}
		}
		return(p);
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double min = getDouble(PARAM_MIN);
		double max = getDouble(PARAM_MAX);
		for(int i=0; i<r.length; i++) {
			if( (p[i] < 1) & (p[i] > 0) ) {
				// Inverts logPosition: Beta quantile t becomes min^(1-t)·max^t; t = 0.5 with min 1
				// and max 10 gives about 3.162.
				r[i] = Math.exp(Math.log(min)+(Math.log(max)-Math.log(min))*getBeta().inv(p[i]));
			} else if( p[i] == 0 ) {
				r[i] = min;
			} else if( p[i] == 1 ) {
				r[i] = max;
			} else {
				r[i] = Double.NaN;
			}
		}
		return(r);
	}

	@Override
	public double max() {
		double max = getDouble(PARAM_MAX);
		return max;
	}

	@Override
	public double min() {
		double min = getDouble(PARAM_MIN);
		return min;
	}

	@Override
	public double mode() {
		double min = min();
		double max = max();
		// Grid search over 1000 equal steps from min to max that keeps the densest point, so the
		// result is only as fine as (max-min)/1000, for example 0.009 when min is 1 and max is 10.
		int n = 1000;
		double dx = (max - min)/n;
		double x = min, maxpdf = pdf(x);
		for(double i=min+dx; i<=max; i+=dx) {
			double pdf = pdf(i);
			if( pdf > maxpdf ) {
				maxpdf = pdf;
				x = i;
			}
		}
		return x;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		if( min > 0 ) {
			double max = Descriptive.max(x);
			// Keeps the shapes non-negative, min between 0 and the sample minimum, and max at or
			// above the sample maximum, so the fitted support covers every observation.
			double[] lb = new double[]{0.0, 0.0, 0.0, max};
			double[] ub = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, min, Double.POSITIVE_INFINITY};

			// Starting min is one below the sample minimum but no lower than min(max/1e6, 1e-6),
			// which keeps it positive for the logarithms; data in [2, 5] start at {1, 1, 1, 6},
			// and data in [0.5, 3] start at {1, 1, 1e-6, 4}.
			return MLE.fit(this, x, new double[]{1.0, 1.0, Math.max(Math.min(max/1e6, 1e-6), min - 1.0), max + 1.0}, lb, ub);
		} else {
			// Non-positive samples fall outside a support that must stay positive for the
			// logarithm.
			throw new SolverException("Log beta","Maximum Likelihood","Non-positive data cannot be fitted.");
		}
	}

	public static class LogbMetadata extends FunctionDistributionMetadata {

		public final static String KEY = "logb";

		public LogbMetadata() {
			super(KEY, new String[]{"logbeta","lbeta"}, "Log-Beta", "Specifies a log-beta distribution with shape parameters a and b and bounds min and max.",
			      new FunctionParameterMetadata("a", "First shape", new Double(DEFAULT_A), "The first shape", new BoundaryConditions("0<x")),
			      new FunctionParameterMetadata("b", "Second shape", new Double(DEFAULT_B), "The second shape", new BoundaryConditions("0<x")),
			      new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_MIN), "The minimum bound", new BoundaryConditions("0<x"),true),
			      new FunctionParameterMetadata("max", "Max", new Double(DEFAULT_MAX), "The maximum bound", new BoundaryConditions("0<x"),true)
			);
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
			// Indices 2 and 3 are min and max, in the order the parameter metadata above declares
			// them.
			if( (Double) parameterValues[3] <= (Double) parameterValues[2] ) {
				throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
			}
		}
	}
}
