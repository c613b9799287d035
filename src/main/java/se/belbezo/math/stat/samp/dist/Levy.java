/*
 * Evaluates the Levy distribution with scale c at index 0 and location a at index 1. The pdf and
 * cdf are closed forms that are zero at or left of a. inv has no closed form here, so it runs a
 * damped Newton search on a copy with location 0 and then shifts the root by a. mle passes bounded
 * start values to MLE.fit, and the nested metadata supplies the key, defaults and the rule c > 0.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Levy distribution
 */
public class Levy extends AbstractContinuousDistribution {

	public final static int			PARAM_C			= 0;
	public final static int			PARAM_A			= 1;
	private final static double		DEFAULT_A		= 0;
	private final static double		DEFAULT_C		= 1;
	private final static FunctionDistributionMetadata	metadata			= new LevyMetadata();

	
	public Levy(double c, double a) {
		super(new Object[]{Double.valueOf(c), Double.valueOf(a)});
	}

	public Levy() {
	}
	/**
	 * Expects at least two entries: scale first, location second, matching PARAM_C and PARAM_A.
	 */
	public Levy(double[] par) {
		this(par[0],par[1]);
	}
	
	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double a = getDouble(PARAM_A);
		double c = getDouble(PARAM_C);
		double sqrt = Math.sqrt(c/(2*Math.PI));
		for(int i=0; i<y.length; i++) {
			double xa = x[i] - a;
			if( xa > 0 ) {
				// Density sqrt(c/(2π))·exp(-c/(2(x-a)))/(x-a)^1.5, which vanishes as x approaches
				// a from above.
				y[i] = sqrt * Math.exp(-c/(2*xa))/Math.pow(xa,1.5);
			} else {
				y[i] = 0;
			}
		}
		return(y);
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double a = getDouble(PARAM_A);
		double c = getDouble(PARAM_C);
		for(int i=0; i<p.length; i++) {
			double xa = x[i] - a;
			if( xa > 0 ) {
				// Closed form erfc(sqrt(c/(2(x-a)))); it rises from 0 near a toward 1 as the erfc
				// argument shrinks with growing x.
				p[i] = DistUtil.erfc(Math.sqrt(c/(2*xa)));
			} else {
				p[i] = 0;
			}
		}
		return(p);
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double a = getDouble(PARAM_A);
		double c = getDouble(PARAM_C);

		// Working copy with location 0, so the search solves for x - a and a is added back at the
		// end.
		Levy levy = new Levy(c,0);
		
		int maxiter = 500;
		// Relative step tolerance of machine epsilon to the power 0.75, about 1.8e-12.
		double reltol = Math.pow(Math.ulp(1.0), 0.75);

		for(int i=0; i<r.length; i++) {
			if (0.0 < p[i] && p[i] < 1.0) {
				// Standard levy inversion
				double q = 4.0 * c * p[i];
				double F = levy.cdf(q);
				double dF = F - q;
				for(int iter=0; iter<maxiter; iter++) {
					double f = levy.pdf(q);
					double h = dF/f;

					// Limit range
					double qNew = Math.max(q/10.0, Math.min(10.0*q, q - h));
					boolean done = Math.abs(h) <= reltol * q;
					if (done) {
						q = qNew;
						break;
					} else {

						// Drive error to zero
						double dFold = dF;
						// Halves the step back toward the previous q, up to 25 times, while the
						// cdf error at the new point is larger than before.
						for (int j=0; j<25; j++) {
							F = levy.cdf(qNew);
							dF = F - p[i];
							boolean worse = Math.abs(dF) > Math.abs(dFold) && !done;
							if (worse) {
								qNew = (q + qNew) * 0.5;
							} else {
								break;
							}
						}

						q = qNew;
					}
				}
				// If 500 iterations pass without meeting the tolerance, the last iterate is used.
				r[i] = q+a;
			} else if( p[i] == 1 ) {
				r[i] = Double.POSITIVE_INFINITY;
			} else if( p[i] == 0 ) {
				r[i] = a;
			} else {
				// Probabilities below 0, above 1, or NaN give NaN.
				r[i] = Double.NaN;
			}
		}
		return(r);
	}

	@Override
	public double mean() {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public double var() {
		return Double.POSITIVE_INFINITY;
	}
	
	@Override
	public double mode() {
		double a = getDouble(PARAM_A);
		double c = getDouble(PARAM_C);
		// Peak of the density; a = 0, c = 1 gives about 0.333.
		return a + c/3.0;
	}
	
	@Override
	public double min() {
		double a = getDouble(PARAM_A);
		return a;
	}
	
	@Override
	public double getPlotMax() {
		// The 0.78 quantile serves as the plot's right edge, since the heavy right tail has no
		// finite end.
		return inv(0.78);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		double min = Descriptive.min(x);

		// Starts at c = 1 with a one unit below the sample minimum; the upper bound keeps the
		// location from passing the smallest observation.
		double[] start = new double[] {1,min-1};
		double[] lb = new double[] {0,Double.NEGATIVE_INFINITY};
		double[] ub = new double[] {Double.POSITIVE_INFINITY,min};

		return MLE.fit(this, x, start, lb, ub);
	}
	
	
	public static class LevyMetadata extends FunctionDistributionMetadata {

		public final static String KEY = "levy";

		public LevyMetadata() {
			super(KEY, new String[]{"Levy"}, "Levy", "Specifies a Levy distribution with the entered location a and scale c.",
			      new FunctionParameterMetadata("c", "Scale", new Double(DEFAULT_C), "Scale", new BoundaryConditions("0<x")),
			      new FunctionParameterMetadata("a", "Location", new Double(DEFAULT_A), "Location")
			);
			setInformation("<br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
	
	
	/**
	 * Fits four sample points by maximum likelihood and prints the fitted [c, a].
	 */
	public static void main(String args[]) throws SolverException {
		double[] x = new double[] {0.1,0.3,0.6,0.7};
		double[] par = (new Levy()).mle(x);
		System.out.println(" [" + par[0] + "," + par[1] + "]");
	}

}
