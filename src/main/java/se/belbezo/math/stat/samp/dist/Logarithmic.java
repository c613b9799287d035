/*
 * Evaluates the logarithmic distribution on the positive integers with one shape phi, which the
 * metadata limits to (0, 1). pdf gives -phi^k/(k ln(1-phi)) at whole k ≥ 1, cdf sums those terms
 * up to floor(x), and inv walks the same terms upward until the running sum reaches each
 * probability. The moments are closed forms in phi. mle and mom reject non-integer or non-positive
 * data, then call the shared fitters with phi bounded to [0, 1].
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

/**
 * Logarithmic distribution
 *
 */
public class Logarithmic extends AbstractDiscreteDistribution {

	public final static int			PARAM_PHI		= 0;
	private final static double		DEFAULT_PHI		= 0.8;
	private final static FunctionDistributionMetadata	metadata			= new LogarithmicMetadata();

	
	/**
	 * The single value, whatever its argument name, is stored as PARAM_PHI.
	 */
	public Logarithmic(double lambda) {
		super(new Object[]{Double.valueOf(lambda)});
	}

	public Logarithmic() {
	}
	public Logarithmic(double[] par) {
		this(par[0]);
	}
	
	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double phi = getDouble(PARAM_PHI);
		for(int i=0; i<y.length; i++) {
			// Only positive values with no fractional part get mass; every other point gets 0.
			if( x[i] > 0 && x[i] == Math.round( x[i] )) {
				y[i] = -Math.pow(phi, x[i])/(x[i]*Math.log(1-phi));
			} else {
				y[i] = 0;
			}
		}
		return(y);
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double phi = getDouble(PARAM_PHI);
		for(int i=0; i<x.length; i++) {
			if( x[i] <= 0 ) {
				p[i] = 0;
			} else if( x[i] < Double.POSITIVE_INFINITY ) {
				// Each call re-sums every term, so cost grows linearly with x; phi = 0.8, x = 2.7
				// sums k = 1 and 2, about 0.497 + 0.199 = 0.696.
				for(int j=1; j<=Math.floor(x[i]); j++) {
					p[i] += -Math.pow(phi, j)/(j*Math.log(1-phi));
				}
			} else {
				p[i] = 1;
			}
		}
		return(p);
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		// pdf(0) is 0, so the running sum starts empty.
		double cumdist = pdf(0);
		boolean finished;
		int count = 0;
		// Each pass moves every unfinished result up by one and adds the next term to the shared
		// sum, so all probabilities share one walk and each ends at the smallest k whose cdf
		// reaches p. With phi = 0.8 and p = 0.5, pass one moves r to 1 (sum 0), pass two moves it
		// to 2 (sum 0.497), and pass three stops (sum 0.696).
		do {
			finished = true;
			for(int i=0; i<r.length; i++) {
				if( p[i] < 1 && p[i] > 0 ) {
					if( cumdist < p[i] ) {
						r[i] += 1;
						finished = false;
					}
				} else if( p[i] == 0 ) {
					// Zero maps to 0 here, although min reports 1.
					r[i] = 0;
				} else if( p[i] == 1 ) {
					r[i] = Double.POSITIVE_INFINITY;
				} else {
					r[i] = Double.NaN;
				}
			}
			count += 1;
			cumdist += pdf( count );
		} while( !finished );
		return(r);
	}
	
	@Override
	public double min() {
		return 1;
	}

	@Override
	public double mean() {
		double phi = getDouble(PARAM_PHI);
		// Mean phi/((phi-1) ln(1-phi)); phi = 0.8 gives 0.8/0.3219 ≈ 2.485.
		return phi/((phi-1)*Math.log(1-phi));
	}

	@Override
	public double var() {
		double phi = getDouble(PARAM_PHI);
		double mean = mean();
		// Variance mean·(1/(1-phi) - mean); phi = 0.8 gives 2.485·2.515 ≈ 6.25.
		return mean*(1/(1-phi)-mean);
	}

	@Override
	public double skew() {
		double phi = getDouble(PARAM_PHI);
		// Standardizes by var()^1.5, so it depends on var and mean as well.
		return -phi/(Math.pow(1-phi, 3)*Math.pow(var(), 1.5)*Math.log(1-phi))*(1+phi+(3*phi)/Math.log(1-phi)+(2*phi*phi)/Math.pow(Math.log(1-phi), 2));
	}

	@Override
	public double kurt() {
		double phi = getDouble(PARAM_PHI);
		return -phi/(Math.pow(1-phi, 4)*Math.pow(var(), 2)*Math.log(1-phi))*(1+4*phi+phi*phi+(4*phi*(1+phi))/Math.log(1-phi)+(6*phi*phi)/Math.pow(Math.log(1-phi), 2)+(3*phi*phi)/Math.pow(Math.log(1-phi), 3));
	}

	@Override
	public double mode() {
		// For 0 < phi < 1, phi^k/k falls as k grows, so the mass peaks at 1.
		return 1.0;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		if (!isdiscrete(x)) {
			throw new SolverException("Logarithmic", "Maximum Likelihood", "Only integer data can be fitted.");
		} else if( Descriptive.min(x) <= 0 ) {
			throw new SolverException("Logarithmic", "Maximum Likelihood", "Non-positive data cannot be fitted.");
		}

		// Starts at phi = 0.5, inside the open interval the metadata requires.
		double[] start = {0.5};
		double[] lb    = {0};
		double[] ub    = {1};

		return MLE.fit(this, x, start,lb,ub);
	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		if (!isdiscrete(x)) {
			throw new SolverException("Logarithmic", "Method of Moments", "Only integer data can be fitted.");
		} else if( Descriptive.min(x) <= 0 ) {
			throw new SolverException("Logarithmic", "Method of Moments", "Non-positive data cannot be fitted.");
		}

		double[] start = {0.5};
		double[] lb    = {0};
		double[] ub    = {1};

		return MoM.fit(this, x, start,lb,ub);
	}

	public static class LogarithmicMetadata extends FunctionDistributionMetadata {

		public final static String KEY = "logar";

		public LogarithmicMetadata() {
			super(KEY, new String[]{"logarithmic"}, "Logarithmic", "Specifies an Logarithmic distribution with shape parameter phi.",
			      new FunctionParameterMetadata("phi", "Shape", new Double(DEFAULT_PHI), "Shape", new BoundaryConditions("0<x<1"))
			);
			setInformation("<p>support [x = 1,2,3,...]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
