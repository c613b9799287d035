/*
 * Implements the generalized extreme value distribution with location mu, scale sigma and shape k,
 * kept in the base class's parameter slots 0, 1 and 2 and read back through getDouble. The
 * density, distribution and quantile functions all work on the standardized z = (x - mu)/sigma and
 * switch to the Gumbel formulas when k is near zero. Moments come from gamma-function expressions
 * in k. The maximum likelihood fit first seeds k from a quantile-correlation search and a line
 * fit, then minimizes the negative log-likelihood over {k, log sigma, mu}. A nested metadata class
 * describes the parameters and their defaults.
 */
package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.fit.Polyfit;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;
import se.belbezo.math.stat.sensitivity.Sensitivity;

/**
 * Generalized extreme value distribution Class. This distribution is often
 * abbreviated GEV.
 * 
 * 
 */
public class Gev extends AbstractContinuousDistribution {
	/**
	 * Slot indices into the base class's parameter storage; they match the mu, sigma, k order of
	 * the three-argument constructor.
	 */
	private static final int PARAM_MU = 0;
	private static final int PARAM_SIGMA = 1;
	private static final int PARAM_K = 2;
	
	private static final double DEFAULT_MU = 0;
	private static final double DEFAULT_SIGMA = 1;
	private static final double DEFAULT_K = -.5;

	/**
	 * Returns Gamma(1 - n*k) for the current shape, the building block g_n that skew and kurt
	 * combine into central moments; for k = -0.5 and n = 2 it is Gamma(2) = 1.
	 */
	private double gammaMoment(double k) {
		return DistUtil.gamma_cody(1 - (k * getDouble(PARAM_K)));
	}

	private static final FunctionDistributionMetadata metadata = new GevMetadata();

	/**
	 * Create a parameterized instance
	 * 
	 * @param mu
	 *            Location parameter
	 * @param sigma
	 *            Scale parameter
	 * @param k
	 *            Shape parameter
	 */
	public Gev(double mu, double sigma, double k) {
		super(mu,sigma,k);
	}

	/**
	 * Create an instance with default parameters
	 */
	public Gev() {
	}

	/**
	 * @param par
	 *            Parameter array in the order of the constants PARAM_*.
	 *            Used for convenient scanning.
	 */
	public Gev(double[] par){
		// The array needs at least three entries, read as mu, sigma, k.
		this(par[0],par[1],par[2]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);
		// Shapes below ulp(1.0), about 2.2e-16, use the Gumbel limit; cdf and inv test against the
		// wider float ulp(1f), about 1.2e-7.
		boolean smallK = Math.abs(k) < Math.ulp(1.0);
		for (int i = 0; i < y.length; i++) {
			double z = (x[i] - mu) / sigma;
			if (smallK) {
				y[i] = Math.exp(-Math.exp(-z) - z) / sigma;
			} else if (z * k > -1) {
				y[i] = Math.exp(-Math.exp(-(1 / k) * Math.log1p(z * k))
						- (1 + 1 / k) * Math.log1p(z * k))
						/ sigma;
			} else {
				y[i] = 0;
			}
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double z;
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);
		boolean smallK = Math.abs(k) < Math.ulp(1f);
		for (int i = 0; i < x.length; i++) {
			z = (x[i] - mu) / sigma;
			if (smallK) {
				p[i] = Math.exp(-Math.exp(-z));
			} else if (z * k > -1) {
				p[i] = Math.exp(-Math.exp(-(1 / k) * Math.log1p(z * k)));
			} else if (k < 0) {
				p[i] = 1;
			} else {
				p[i] = 0;
			}
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] x = new double[p.length];
		double z;
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);
		boolean smallK = Math.abs(k) < Math.ulp(1f);
		for (int i = 0; i < x.length; i++) {
			if (p[i] < 1 && p[i] > 0) {
				if (smallK) {
					z = -Math.log(-Math.log(p[i]));
				} else {
					// Inverts p = exp(-t) with t = (1+kz)^(-1/k), giving z = (t^(-k) - 1)/k,
					// computed with expm1; p = e^-1 gives t = 1 and z = 0, so x = mu.
					z = (Math.expm1(-k * Math.log(-Math.log(p[i])))) / k;
				}
			} else if (p[i] == 0 && k <= 0) {
				z = Double.NEGATIVE_INFINITY;
			} else if (p[i] == 0 && k > 0) {
				z = -1 / k;
			} else if (p[i] == 1 && k >= 0) {
				z = Double.POSITIVE_INFINITY;
			} else if (p[i] == 1 && k < 0) {
				z = -1 / k;
			} else {
				z = Double.NaN;
			}
			x[i] = mu + sigma * z;
		}
		return x;
	}

	@Override
	public double max() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);

		// The upper endpoint is finite only for negative shape; with mu = 0, sigma = 1 and k =
		// -0.5 it is 2.
		if (k < 0) {
			return mu - sigma / k;
		} else {
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public double min() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);

		if (k > 0) {
			return mu - sigma / k;
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	@Override
	public double mean() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);

		// Near zero the mean is mu + sigma times the Euler-Mascheroni constant; otherwise it is mu
		// + sigma*(Gamma(1-k) - 1)/k, where expm1 of lgamma keeps Gamma(1-k) - 1 accurate. For k =
		// -0.5, Gamma(1.5) is about 0.8862, giving mu + 0.2275*sigma; the mean is infinite for k
		// >= 1.
		if (Math.abs(k) < 1e-8) {
			// Euler-Mascheroni constant
			return (mu + sigma * 0.5772156649015323);
		} else if (k < 1) {
			double expmlgamma = Math.expm1(DistUtil.lgammafn(1.0 - k));
			return (mu + sigma * expmlgamma / k);
		} else {
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public double var() {
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);

		// Near zero the variance is the Gumbel sigma^2*pi^2/6; otherwise it is
		// sigma^2*(Gamma(1-2k) - Gamma(1-k)^2)/k^2, written as a difference of two expm1 terms. It
		// is infinite for k >= 0.5.
		if (Math.abs(k) < 5e-6) {
			return ((sigma * sigma * Math.PI * Math.PI) / 6.0);
		} else if (k < .5) {
			return ((sigma * sigma * (Math.expm1(DistUtil.lgammafn(1.0 - 2.0 * k))
					- Math.expm1(2.0 * DistUtil.lgammafn(1.0 - k))) / (k * k)));
		} else {
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public double skew() {
		double g1 = gammaMoment(1);
		double g2 = gammaMoment(2);
		double g3 = gammaMoment(3);
		// The third central moment carries a factor 1/k^3, while the variance to the power 1.5
		// carries 1/|k|^3, so the ratio keeps only sign(k). At k = 0 every g is 1 and the result
		// is 0/0, which the check below reports as NaN.
		double skew = Math.signum(getDouble(PARAM_K)) * (g3 - (3 * g1 * g2) + (2 * g1 * g1 * g1))
				/ (Math.pow((g2 - (g1 * g1)), 1.5));
		if (Double.isInfinite(skew) || Double.isNaN(skew)) {
			return Double.NaN;
		} else {
			return skew;
		}
	}

	@Override
	public double kurt() {
		double g1 = gammaMoment(1);
		double g2 = gammaMoment(2);
		double g3 = gammaMoment(3);
		double g4 = gammaMoment(4);
		// Fourth central moment over squared variance, both in g terms; the powers of k and sigma
		// cancel, so this is plain kurtosis, not excess kurtosis.
		double kurt = (g4 - (4 * g1 * g3) + (6 * g2 * g1 * g1) - (3 * g1
				* g1 * g1 * g1))
				/ Math.pow((g2 - (g1 * g1)), 2);
		if (Double.isInfinite(kurt) || Double.isNaN(kurt)) {
			return Double.NaN;
		} else {
			return kurt;
		}
	}

	@Override
	public double mode() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double k = getDouble(PARAM_K);
		// For k = 0 the Gumbel mode is mu; otherwise it is mu + sigma*((1+k)^(-k) - 1)/k. With k =
		// -0.5 this gives mu + 0.5858*sigma.
		if (k == 0) {
			return mu;
		}
		return mu + sigma * (Math.pow(1 + k, -k) - 1) / k;
	}

	/**
	 * Estimates generalized extreme value distribution parameters from data
	 * using the Maximum Likelihood method.
	 * 
	 * @param data, vector of data
	 * @return mle, vector of parameters {mu, sigma, k}
	 * @throws SolverException Thrown if distribution cannot be fitted to data
	 */
	@Override
	public double[] mle(double[] data) throws SolverException {
		// The copy is sorted, so the caller's array keeps its order.
		double[] x = data.clone();
		int n = x.length;
		// Sort data
		java.util.Arrays.sort(x);
		if (n == 0) {
			throw new SolverException("generalized extreme value",
					"Maximum Likelihood", "Range is infinite, cannot make a fit.");
		}
		double xmin = x[0];
		double xmax = x[n - 1];
		double rangex = xmax - xmin;

		// Numerically stable range
		if (n == 0 || Double.isInfinite(rangex)) {
			throw new SolverException("generalized extreme value",
					"Maximum Likelihood", "Range is infinite, cannot make a fit.");
		} else if (rangex < Double.MIN_VALUE) {
			double par[] = { x[0], 0, 0 };
			return par;
		}
		double par[];
		double[] F = new double[n];
		
		for (int i = 0; i < n; i++) {
			// Plotting positions (i + 0.5)/n stay strictly inside (0,1), so the quantiles stay
			// finite; for n = 4 they are 0.125, 0.375, 0.625 and 0.875.
			F[i] = ((double) i + 0.5) / (double) n;
		}

		// Estimate k with the Pearson method
		Fminsearch search = new Fminsearch(new ShapeFitFunction(x,F), 0);
		search.solve();
		double k0 = search.getX()[0];
		// Estimate other parameters from points on the fitted line
		double b[] = Polyfit.fit((new Gev(0, 1, k0).inv(F)), x, 1);
		double mu0 = b[1];
		double sigma0 = b[0];

		// Check if support of data excludes these parameters
		if ((k0 < 0 && xmax > -sigma0 / k0 + mu0)
				|| (k0 > 0 && xmin < -sigma0 / k0 + mu0)) {
			k0 = 0;
			// If support is violated, fit Gumbel parameters instead
			double[] evparms = (new Ev()).mle(x);
			sigma0 = evparms[1];
			mu0 = evparms[0];
		}
		// The search works on log sigma so that the scale stays positive; the order is k, log
		// sigma, mu, and it is reordered to mu, sigma, k on return.
		double[] parmhat = { k0, Math.log(sigma0), mu0 };

		search = new Fminsearch(new Negloglike(x), parmhat);
		search.setTolFun(1e-6);
		search.setTolX(1e-6);
		search.solve();
		par = search.getX();
		return new double[] { par[2], Math.exp(par[1]), par[0] };

	}
	
	
	/**
	 * Estimates the parameters using the method of moments.
	 * @param x
	 * @throws SolverException 
	 */
	@Override
	public double[] mom(double[] x) throws SolverException {
		double[] lb=new double[]{Double.NEGATIVE_INFINITY,0,Double.NEGATIVE_INFINITY};
		return MoM.fit(this, x, new double[]{Descriptive.mean(x),Descriptive.std(x)/Math.PI*6,0},lb);
	};
	
	
	/**
	 * Objective for the shape parameter: one minus the Pearson correlation
	 * between the data and the quantiles of a standard GEV with that shape.
	 */
	private static class ShapeFitFunction extends AbstractFun {
		double[] x;
		double[] F;
		Gev gev = new Gev();

		public ShapeFitFunction(double[] x, double[] F) {
			this.x = x;
			this.F = F;
			gev.setPar(1., 1);
			gev.setPar(0., 0);
		}

		@Override
		public double feval(double[] k) {
			// Only the shape varies; the constructor fixed location 0 and scale 1 through
			// setPar(value, index).
			gev.setPar(k[0], 2);
			double[] qFit = gev.inv(F);
			return 1 - Sensitivity.pearson(x, new double[][] { qFit })[0];
		}
	}

	/**
	 * Negative log-likelihood of the data, for a parameter vector ordered k, log sigma, mu.
	 */
	private static class Negloglike extends AbstractFun {
		double[] data;
		int n;

		public Negloglike(double[] data) {
			this.data = data;
			n = data.length;
		}

		@Override
		public double feval(double[] parms) {
			double k = parms[0];
			double lnsigma = parms[1];
			double sigma = Math.exp(lnsigma);
			double mu = parms[2];
			double[] z = new double[n];
			for (int i = 0; i < n; i++) {
				z[i] = (data[i] - mu) / sigma;
			}
			// Check the value
			if (Math.abs(k) > Math.ulp(1.0)) {
				for (int i = 0; i < n; i++) {
					if (1 + k * z[i] <= 0)
						return Double.POSITIVE_INFINITY;
				}
				double sumt = 0;
				double sumlnu = 0;
				for (int i = 0; i < n; i++) {
					double lnu = Math.log1p(k * z[i]);
					sumt += Math.exp(-(1 / k) * lnu);
					sumlnu += lnu;
				}
				// The sum is n*ln sigma + sum of (1+kz)^(-1/k) + (1 + 1/k) * sum of ln(1+kz).
				return (n * lnsigma + sumt + (1 + 1 / k) * sumlnu);
			}
			double sum = 0;
			for (int i = 0; i < n; i++) {
				sum += Math.exp(-z[i]) + z[i];
			}
			// Gumbel limit: n*ln sigma + sum of (exp(-z) + z).
			return (n * lnsigma + sum);
		}
	}

	/**
	 * Registers the distribution under the key "gev" with one alias; sigma is bounded to positive
	 * values, and the shape also answers to the key "k".
	 */
	public static class GevMetadata extends
			FunctionDistributionMetadata {
		/** Map key */
		public static final String KEY = "gev";

		/**
		 * Constructor
		 */
		public GevMetadata() {
			// Create the continuous distribution document
			super(
					KEY,
					new String[] { "generalizedextremevalue" },
					"Generalized Extreme Value",
					"specifies a generalized extreme value distribution with location parameter mu, scale parameter sigma and shape parameter shape.",
					new FunctionParameterMetadata("mu", "Location",
							new Double(DEFAULT_MU), "The location parameter"),
					new FunctionParameterMetadata("sigma", "Scale",
							new Double(DEFAULT_SIGMA), "The scale parameter",
							new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("shape", "Shape",
							new Double(DEFAULT_K),
							"The shape parameter").altKeys("k"));
			setInformation("<p>In probability theory and statistics, the generalized extreme value distribution (GEV) is a family of continuous probability distributions developed within extreme value theory to combine the Gumbel, Frechet and Weibull families also known as type I,"
			+" II and III extreme value distributions. Its importance arises from the fact that it is the limit distribution of the maxima of a sequence of independent and identically distributed random variables. Because of this, "
			+"the GEV is used as an approximation to model the maxima of long (finite) sequences of random variables.</p>"
			+"<p><tt>f(x,mu,sigma,k) = 1/sigma*(1+k*z)^(-1/k-1)*exp(-(1+k*z)^(-1/k))<br>where<br>&nbsp;&nbsp;z=(x-mu)/sigma</tt></p>"
			+"<p>support <br>&nbsp;&nbsp;[mu-sigma/k &lt; x &lt;= inf], k&gt;0<br>&nbsp;&nbsp;[-inf &lt;= x &lt;= mu-sigma/k], k&lt;0<br>&nbsp;&nbsp;[-inf &lt;= x &lt;= inf], k=0</p><br>");
		}

		/**
		 * IllegalArgumentException is thrown if parameter values are missing or
		 * inconsistent with the definition of the distribution
		 */
		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			// Only the base class's checks apply.
			super.test(parameterValues);
			
		}
	}
	
	@Override
	public double getPlotMax(){
		// The plot range ends at the 0.95 quantile, which stays finite even when the upper tail
		// does not.
		return this.inv(0.95);
	}
	
	/**
	 * Demonstration that fits four values and prints mu, sigma and k.
	 */
	public static void main(String args[]) throws SolverException{
		double[] par=new Gev().mle(new double[]{0.1,0.3,.6,0.7});
		System.out.println(" ["+par[0]+","+par[1]+","+par[2]+"]");
	}

}
