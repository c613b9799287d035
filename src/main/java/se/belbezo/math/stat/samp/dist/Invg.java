/*
 * Models the inverse Gaussian distribution with mean mu and shape lambda on (0, ∞). The pdf and
 * the moments are closed forms, and the cdf is the usual sum of two normal tail terms. An
 * asymptotic series takes over when exp(2λ/μ) would overflow. inv rescales to a unit-mean copy of
 * the distribution, seeds Newton's method from a normal quantile and multiplies the root back by
 * mu. rand draws from a normal-and-uniform transform unless the base class has a truncation or
 * shift set. Both fits have closed forms and need strictly positive data.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Invg extends AbstractContinuousDistribution {
	// Parameters
	public static final int PARAM_MU = 0;
	public static final int PARAM_LAMBDA = 1;
	private static final double DEFAULT_MU = 1.0;
	private static final double DEFAULT_LAMBDA = 3.0;

	private final double reltol = Math.pow(Math.ulp(1.0), 0.75);

	Norm norm; // Norm distribution with zero mean and variance 1 used for
	// the start value in inv
	Invg invg; // Invg distribution with mu=1 used by the iterative method
	// in inv

	// File metadata
	private static final FunctionDistributionMetadata metadata = new InvgMetadata();

	public Invg(double mu, double lambda) {
		super(mu, lambda);
	}

	public Invg() {
		super();
	}

	public Invg(double[] par) {
		this(par[0], par[1]);
	}

	/**
	 * Return metadata.
	 * 
	 * @return metadata
	 */
	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * The standard normal is created on first use and then reused by every later inv call on this
	 * instance.
	 */
	public Norm getNorm() {
		if (norm == null) {
			norm = new Norm();
		}
		return norm;
	}

	/**
	 * The helper instance is created once and then re-parameterised by each inv call, so calls to
	 * inv on the same object share it.
	 */
	public Invg getInvg() {
		if (invg == null) {
			invg = new Invg();
		}
		return invg;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double mu = getDouble(PARAM_MU);
		double lambda = getDouble(PARAM_LAMBDA);

		for (int i = 0; i < y.length; i++) {
			if (x[i] > 0) {
				// The exponent is -λ(x - μ)² / (2μ²x) rewritten term by term. Points at or below
				// zero keep the zero from array creation.
				y[i] = Math.sqrt(lambda / (2 * Math.PI * x[i] * x[i] * x[i]))
						* Math.exp(-.5 * lambda * ((x[i] / mu) - 2 + (mu / x[i])) / mu);
			}
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[(x.length)];
		double mu = getDouble(PARAM_MU);
		double lambda = getDouble(PARAM_LAMBDA);
		double Z1, Z2; // ztemp
		// Inputs at or below zero, and NaN, keep the initial value 0.
		for (int i = 0; i < p.length; i++) {
			if (x[i] == Double.POSITIVE_INFINITY) {
				p[i] = 1;
			} else if (x[i] > 0) {
				// Each 0.5 * erfc(-z/√2) equals the standard normal cdf at z, so the result is
				// Φ(Z1) + exp(2λ/μ)Φ(Z2).
				Z1 = ((x[i] / mu) - 1) * Math.sqrt(lambda / x[i]);
				Z2 = -((x[i] / mu) + 1) * Math.sqrt(lambda / x[i]);
				// exp(2λ/μ) becomes infinite once 2λ/μ passes about 709.78. In that case the
				// product with the tiny Φ(Z2) is taken from the series instead, to avoid ∞ · 0.
				if (Double.isInfinite(Math.exp(2 * lambda / mu))) {
					p[i] = 0.5 * DistUtil.erfc(-Z1 / Math.sqrt(2)) + 0.5 * expErfcTail(Z1, -Z2 / Math.sqrt(2));
				} else {
					p[i] = 0.5 * DistUtil.erfc(-Z1 / Math.sqrt(2)) + Math.exp(2 * lambda / mu) * 0.5
							* DistUtil.erfc(-Z2 / Math.sqrt(2));
				}
			}
		}
		return p;
	}

	// exp(2*lambda/mu) * erfc(t) by the asymptotic series of erfc, using
	// 2*lambda/mu - t*t = -z1*z1/2; valid for the large t met when the
	// exponential overflows
	private static double expErfcTail(double z1, double t) {
		// u = 1/(2t²). Each term multiplies the previous one by -(2n - 1)u, which gives the first
		// six corrections 1 - u + 3u² - 15u³ … of the erfc expansion.
		double s = 1, term = 1, u = 1 / (2 * t * t);
		for (int n = 1; n <= 6; n++) {
			term *= -(2 * n - 1) * u;
			s += term;
		}
		return Math.exp(-0.5 * z1 * z1) / (t * Math.sqrt(Math.PI)) * s;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double U;
		double mu = getDouble(PARAM_MU);
		double lambda = getDouble(PARAM_LAMBDA);

		// If X has mean mu and shape lambda, then X/mu has mean 1 and shape lambda/mu. The solver
		// therefore only has to work with unit mean and multiplies the root by mu at the end.
		double thi = lambda / mu;
		getInvg().setPars(1.0, thi); // Invg must have mu=1 because of
		// implementation
		// of iterative method

		for (int i = 0; i < r.length; i++) {
			if (p[i] < 1 && p[i] > 0) {
				double rthi = Math.sqrt(thi);
				U = getNorm().inv(p[i]); // start value
				// A cubic in the normal quantile U with scale 1/√thi. For large thi this tends to
				// 1 + U/√thi, a normal centred at the mean 1.
				U = 1 + U / rthi + U * U / (2 * thi) + U * U * U / (8 * thi * rthi); // start
																						// value

				// newton's iterative method
				double x = U;
				double cum, dx;

				for (int j = 0; j < 10000; j++) {
					cum = getInvg().cdf(x);
					// A Newton step on cdf(x) - p. Where the pdf is zero the step is infinite and
					// is replaced by a unit move in the direction of p.
					dx = (cum - p[i]) / getInvg().pdf(x);
					if (Double.isInfinite(dx)) {
						if (p[i] > cum) {
							dx = -1;
						} else {
							dx = 1;
						}
					}
					// Because x -= dx, capping dx at -1 limits any upward move to 1 per iteration.
					// Downward steps are not capped.
					dx = Math.max(-1, dx);
					// The stop test is relative to the current x, 1e-10 times x. After 10000 steps
					// the last iterate is used as it stands.
					if (Math.abs(dx) < 1e-10 * x) {
						break;
					}
					x -= dx;
				}
				r[i] = x * mu; // rescale to correct parameters
			} else if (p[i] == 1) {
				r[i] = Double.POSITIVE_INFINITY;
			} else if (p[i] == 0) {
				r[i] = 0;
			} else
				// extra check
				r[i] = Double.NaN;
		}
		return r;
	}

	public double[] rand(int n) {
		// Any finite truncation bound or non-zero shift sends sampling to the base class; only the
		// plain distribution uses the transform below.
		if (!Double.isInfinite(trMin) || !Double.isInfinite(trMax) || shift != 0) return super.rand(n);
		double[] r = new double[n];
		double mu = getDouble(PARAM_MU);
		double lambda = getDouble(PARAM_LAMBDA);
		for (int k = 0; k < n; k++) {

			double v = new Norm().rand(1)[0];
			double y = v * v;
			// y = v² is chi-square with one degree of freedom, and x is the smaller root of the
			// quadratic that links y to the inverse Gaussian variate.
			double x = mu + (mu * mu * y) / (2 * lambda) - (mu / (2 * lambda))
					* Math.sqrt(4 * mu * lambda * y + mu * mu * y * y);
			double test = new Unif().rand(1)[0];

			// Keeps x with probability mu/(mu + x) and otherwise returns the paired root mu²/x.
			if (test <= mu / (mu + x))
				r[k] = x;
			else
				r[k] = mu * mu / x;
		}
		return r;
	}

	@Override
	public double mean() {
		double mu = getDouble(PARAM_MU);
		return mu;
	}

	@Override
	public double var() {
		double lambda = getDouble(PARAM_LAMBDA);
		double mu = getDouble(PARAM_MU);
		// With mu=1 and lambda=3 the variance is 1/3.
		return (mu * mu * mu) / lambda;
	}

	@Override
	public double min() {
		return 0.0;
	}

	@Override
	public double mode() {
		double lambda = getDouble(PARAM_LAMBDA);
		double mu = getDouble(PARAM_MU);
		// With mu=1 and lambda=3: 1 · (√(1 + 9/36) - 0.5) = √1.25 - 0.5 ≈ 0.618.
		return mu * (Math.sqrt(1 + 9 * mu * mu / (4 * lambda * lambda)) - 3 * mu / (2 * lambda));
	}

	@Override
	public double skew() {
		double lambda = getDouble(PARAM_LAMBDA);
		double mu = getDouble(PARAM_MU);
		return 3 * Math.sqrt(mu / lambda);
	}

	@Override
	public double kurt() {
		double lambda = getDouble(PARAM_LAMBDA);
		double mu = getDouble(PARAM_MU);
		// The result includes the +3, so for mu=1 and lambda=3 it is 5 + 3 = 8.
		return 15 * mu / lambda + 3;
	}

	@Override
	public double getPlotMin() {
		// The lower plot edge is the 0.005% quantile found by Newton's method, not zero.
		return inv(.00005);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		if (Descriptive.min(x) > 0) {
			double xbar = Descriptive.mean(x);
			double[] tmp = new double[x.length];
			for (int i = 0; i < tmp.length; i++) {
				// The estimate of 1/λ is the mean of 1/xᵢ - 1/x̄; mu is the sample mean itself.
				tmp[i] = (1 / x[i]) - (1 / xbar);
			}
			return new double[] { xbar, 1 / Descriptive.mean(tmp) };
		} else {
			throw new SolverException("Inverse Gaussian", "Maximum Likelihood", "Negative data cannot be fitted.");
		}
	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		// The test is strict, so a single zero observation is rejected along with negative values.
		if (Descriptive.min(x) > 0) {
			double mu = Descriptive.mean(x);
			double var = Descriptive.var(x);
			// Inverts var = μ³/λ, so λ = mean³ / sample variance.
			return new double[] { mu, (mu * mu * mu) / var };
		} else {
			throw new SolverException("Inverse Gaussian", "Method of Moments", "Negative data cannot be fitted.");
		}
	}

	public static class InvgMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "invg";

		public InvgMetadata() {
			// Both mu and lambda must be strictly positive, and no rule links the two.
			super(KEY, new String[] { "invg" }, "Inverse Gaussian",
					"Specifies a Inverse Gaussian distribution with the entered scale Mu and shape Lambda.",
					new FunctionParameterMetadata("mu", "Scale", new Double(DEFAULT_MU), "The scale", new BoundaryConditions(
							"0<x")), new FunctionParameterMetadata("lambda", "Shape", new Double(DEFAULT_LAMBDA), "The shape",
							new BoundaryConditions("0<x")));
			setInformation("<p>"
					+ "In probability theory, the inverse Gaussian distribution (also known as the Wald distribution) is a two-parameter family of continuous probability distributions with support on (0,Infinity)."
					+ "<br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

	/**
	 * Prints pdf and cdf at nine points, then the inverse of those cdf values, which should give
	 * the points back, then ten random draws.
	 */
	public static void main(String[] args) {
		Invg invg = new Invg(1.0, 3.0);
		double[] y = invg.pdf(new double[] { 0.1, 0.2, 0.3, 0.4, 1, 2, 3, 4, 5 });
		for (int i = 0; i < y.length; i++) {
			System.out.print(y[i] + " ");
		}
		System.out.println("");
		double[] p = invg.cdf(new double[] { 0.1, 0.2, 0.3, 0.4, 1, 2, 3, 4, 5 });
		for (int i = 0; i < y.length; i++) {
			System.out.print(p[i] + " ");
		}
		System.out.println("");

		double[] x = invg.inv(p);
		for (int i = 0; i < y.length; i++) {
			System.out.print(x[i] + " ");
		}
		System.out.println("");
		double[] data = invg.rand(10);
		for (int i = 0; i < data.length; i++) {
			System.out.print(data[i] + " ");
		}
	}
}
