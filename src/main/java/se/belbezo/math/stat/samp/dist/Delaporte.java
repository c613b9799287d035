/*
 * Implements the Delaporte discrete distribution on the non-negative integers as a convolution of
 * a negative-binomial part (alpha, beta) and a Poisson part (lambda). pfunc gives one joint term
 * in log space. pdf sums those terms over every split of x, and cdf sums pdf terms over every
 * integer up to floor(x). inv has no closed form, so it walks counts upward from min() while
 * adding up probabilities. Fitting first rejects non-integer or negative data, then seeds the
 * solver so that the starting mean equals the sample mean.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Delaporte extends AbstractDiscreteDistribution {
	
	private static final int PARAM_ALPHA = 0;
	private static final int PARAM_BETA = 1;
	private static final int PARAM_LAMBDA = 2;
	
	private static final double DEFAULT_ALPHA = 1;
	private static final double DEFAULT_BETA = 1;
	private static final double DEFAULT_LAMBDA = 2;
	
	private static final FunctionDistributionMetadata metadata = new DelaporteMetadata();

	public Delaporte(double alpha, double beta, double lambda) {
		super(new Object[] {alpha, beta, lambda});
	}
	
	public Delaporte() {
		
	}
	
	public Delaporte(double[] par) {
		this(par[0], par[1], par[2]);
	}	
	
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * This is log(G(a + n) / G(a)), the log of the rising factorial; with a = 1 it is log(n!).
	 */
	private double logRise(double a, double n) {
		return DistUtil.lgammafn(a + n) - DistUtil.lgammafn(a);
	}
	
	private double xlogy(double x, double y) {
		// Returning 0 when x is 0 avoids 0 * log(0), which is NaN in Java, whenever beta or lambda
		// is 0 or a count is 0.
		return x == 0 ? 0 : x * Math.log(y);
	}
	
	private double pfunc(double i, double j, double alpha, double beta, double lambda) {
		
		// This is the probability that the negative-binomial part equals i and the Poisson part
		// equals j - i: G(alpha+i)/(G(alpha) i!) * beta^i / (1+beta)^(alpha+i) times lambda^(j-i)
		// e^-lambda / (j-i)!. It is summed in logs, then exponentiated.
		return Math.exp(logRise(alpha, i) + xlogy(i, beta) + xlogy(j-i, lambda) - lambda -
				(alpha+i) * Math.log1p(beta) - logRise(1, i) - logRise(1, j-i));		
	}
	
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		for(int i = 0; i < y.length; i++) {
			// Only whole, non-negative values carry mass; 2.5 or -1 give 0.
			if(x[i] >= 0 && x[i] == Math.round(x[i])) {
				// The sum runs over every split of x: 0 through x from the negative-binomial part,
				// with the rest from the Poisson part.
				for(double j = 0; j <= x[i]; j++) {
					y[i] = y[i] + pfunc(j,x[i],alpha,beta,lambda);
				}				
			} else {
				y[i] = 0;
			}
		}
		return y;
	}
	
	public double[] cdf(double[] x) {
		double[] c = new double[x.length];
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		for(int i = 0; i < x.length; i++) {
			if(x[i] == Double.POSITIVE_INFINITY) {
				c[i] = 1;
			} else if(x[i] >= 0) {
				// The double loop rebuilds each pmf term. For x = 2.7 it adds pmf(0) + pmf(1) +
				// pmf(2), and the cost grows with the square of x.
				for(double j = 0; j <= Math.floor(x[i]); j++) {
					for(double k = 0; k <= j; k++) {
						c[i] = c[i] + pfunc(k, j, alpha, beta, lambda);
					}
				}
			} else {
				c[i] = 0;
			}
		}
		return c;
	}
	
	public double[]  inv(double[] p) {
		double[] r = new double[p.length];
		int count = (int) min();
		boolean finish;
		// cumdist holds the cumulative probability up to count, starting at min(), which is 0.
		double cumdist = pdf(count);
		do {
			finish = true;
			for(int i = 0; i < r.length; i++) {
				if(p[i] < 1.0 && p[i] > 0.0) {
					// On each pass an entry moves up by 1 while the cumulative mass is still below
					// its p. The tiny relative slack lets a sum that differs from p only by
					// rounding count as reached. The loop ends on the first pass in which no entry
					// moved.
					if(cumdist < p[i] * (1 - 1e-12)) {
						r[i] = r[i] + 1;
						finish = false;
					}
				} else if(p[i] == 0.0) {
					r[i] = min();
				} else if(p[i] == 1.0) {
					r[i] = max();
				} else {
					r[i] = Double.NaN;
				}
			}
			count++;
			cumdist = cumdist + pdf(count);
		} while(!finish);
		return r;
	}	
	
	public double min() {
		return 0;
	}

	public double mode() {
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		double z = (alpha - 1)*beta + lambda;
		if(z == Math.round(z)) {
			// When z is a whole number the result is z + 0.5, the midpoint of z and z + 1; for
			// example, z = 2 gives 2.5.
			return (z + z + 1)/2;
		} else {
			// Otherwise the floor of z is used, clamped so that it never drops below 0.
			return Math.max(0, Math.floor(z));
		}
	}

	public double mean() {
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		return lambda + alpha * beta;
	}

	public double var() {
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		// Variance is the Poisson variance lambda plus the negative-binomial variance
		// alpha*beta*(1 + beta).
		return lambda + alpha * beta * (beta + 1);
	}
	
	public double skew() {
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		// The numerator is the sum of the third cumulants of the two parts, lambda and
		// alpha*beta*(1+beta)*(1+2*beta), divided by the variance to the power 1.5.
		return (lambda + (alpha * beta * (1 + 3 * beta + 2 * beta * beta)))/
				Math.pow(lambda + (alpha* beta*(1+beta)),1.5);
	}
	
	public double kurt() {
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		double lambda = getDouble(PARAM_LAMBDA);
		// The fourth-order cumulant terms of both parts are combined over the squared variance.
		return (lambda + 3*lambda*lambda+(alpha*beta*(1+6*lambda+6*lambda*beta+7*beta+
				12*beta*beta+6*beta*beta*beta+3*alpha*beta+6*alpha*beta*beta+
				3*alpha*beta*beta*beta)))/
				Math.pow(lambda+(alpha*beta*(1+beta)),2);
	}

	public double[] mle(double[] x) throws SolverException {
		if(isdiscrete(x)) {
			if(Descriptive.min(x) >= 0) {
				double mean = Descriptive.mean(x);
				double[] start;
				if(mean > 1) {
					// With alpha = beta = 1 the model mean is lambda + 1, so lambda = mean - 1
					// matches the data; a sample mean of 4.2 gives {1, 1, 3.2}. For means up to 1,
					// lambda starts at 1 so that it stays positive.
					double[] stt = {1, 1, mean - 1};
					start = stt;			
				} else {
					double[] stt = {1, 1, 1};
					start = stt;
				}
				// The lower bounds hold all three parameters at 0 or above during the search.
				double[] lb = {0, 0, 0};
				return MLE.fit(this, x, start, lb);
			} else {
				throw new SolverException("Delaporte", "Maximum Likelihood",
				"Negative data cannot be fitted.");
			}
		} else {
			throw new SolverException("Delaporte", "Maximum Likelihood","Only integer data can be fitted.");
		}
	}
	
	public double[] mom(double[] x) throws SolverException {
		if(isdiscrete(x)) {
			if(Descriptive.min(x) >= 0) {
				double mean = Descriptive.mean(x);
				double[] start;
				if(mean > 1) {
					double[] stt = {1, 1, mean - 1};
					start = stt;			
				} else {
					double[] stt = {1, 1, 1};
					start = stt;
				}
				double[] lb = {0, 0, 0};
				// This uses the same checks and start point as mle, but the fit is by moments.
				return MoM.fit(this, x, start, lb);
			} else {
				throw new SolverException("Delaporte", "Method of Moments", "Negative data cannot be fitted.");
			}
		} else {
			throw new SolverException("Delaporte", "Method of Moments", "Only integer data can be fitted.");
		}	
	}
	
	public static class DelaporteMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "delaporte";

		public DelaporteMetadata() {
			super(KEY, new String[]{KEY}, "Delaporte", 
			"Specifies a delaporte distribution with the entered shape parameters alpha, beta and lambda.",
			new FunctionParameterMetadata("alpha", "First shape", new Double(DEFAULT_ALPHA),
												"The first shape parameter", new se.belbezo.math.common.BoundaryConditions("0<x")),
			new FunctionParameterMetadata("beta", "Second shape", new Double(DEFAULT_BETA),
												"The second shape parameter", new se.belbezo.math.common.BoundaryConditions("0<x")),
			new FunctionParameterMetadata("lambda", "Third shape", new Double(DEFAULT_LAMBDA),
												"The third shape parameter", new se.belbezo.math.common.BoundaryConditions("0<x"))
			);
			
			// The information text is an HTML fragment describing the integer support.
			setInformation("<p>support [x = 0,...,n]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}	
}
