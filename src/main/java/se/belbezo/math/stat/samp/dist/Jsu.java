/*
 * Implements the Johnson SU distribution, with its four parameters read by index from the base
 * class through getDouble. pdf, mean and var use closed forms. cdf and inv push values through the
 * transform gamma + eta*asinh((x-epsilon)/lambda) and a Norm instance that is created once and
 * reused. mle passes a starting guess and lower bounds to MLE.fit. The static metadata holds the
 * parameter names, defaults and the positivity bounds on eta and lambda.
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
 * Johnson SU distribution: gamma + eta*asinh((x-epsilon)/lambda) is standard normal.
 */
public class Jsu extends AbstractContinuousDistribution {
	private static final int PARAM_GAMMA = 0;
	private static final int PARAM_ETA = 1;
	private static final int PARAM_EPSILON = 2;
	private static final int PARAM_LAMBDA = 3;

	Norm norm; // Norm distribution with zero mean and variance 1 used by cdf and inv

	private static final FunctionDistributionMetadata metadata = new JsuMetadata();

	public Jsu(double gamma, double eta, double epsilon, double lambda) {
		super(gamma, eta, epsilon, lambda);
	}

	public Jsu() {
	}

	public Jsu(double[] par) {
		this(par[0], par[1], par[2], par[3]);
	}

	/**
	 * Creates the Norm on first use and returns the same instance on later calls, so repeated cdf
	 * and inv calls share one object.
	 */
	private Norm getNorm() {
		if (norm == null) {
			norm = new Norm();
		}
		return norm;
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double gamma = getDouble(PARAM_GAMMA);
		double eta = getDouble(PARAM_ETA);
		double epsilon = getDouble(PARAM_EPSILON);
		double lambda = getDouble(PARAM_LAMBDA);
		for (int i = 0; i < y.length; i++) {
			// Standardizes x by the location epsilon and scale lambda; the metadata bounds keep
			// lambda above zero.
			double z = (x[i] - epsilon) / lambda;
			// Gives the density eta/(lambda*sqrt(2*pi*(1+z^2))) times the normal kernel of the
			// transformed value. With gamma=0, eta=1, epsilon=0, lambda=1 and x=0: z=0,
			// asinh(0)=0, so y=1/sqrt(2*pi), about 0.3989.
			y[i] = eta / (lambda * Math.sqrt(2 * Math.PI * (1 + z * z))) * Math.exp(-Math.pow(gamma + eta * asinh(z), 2) / 2);
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double gamma = getDouble(PARAM_GAMMA);
		double eta = getDouble(PARAM_ETA);
		double epsilon = getDouble(PARAM_EPSILON);
		double lambda = getDouble(PARAM_LAMBDA);
		for (int i = 0; i < p.length; i++) {
			// P(X<=x) equals the standard normal cdf of the transformed value, because the
			// transform is increasing in x when eta and lambda are positive. At x=epsilon with
			// gamma=0 this gives Phi(0)=0.5.
			p[i] = getNorm().cdf(gamma + eta * asinh((x[i] - epsilon) / lambda));
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double gamma = getDouble(PARAM_GAMMA);
		double eta = getDouble(PARAM_ETA);
		double epsilon = getDouble(PARAM_EPSILON);
		double lambda = getDouble(PARAM_LAMBDA);
		for (int i = 0; i < r.length; i++) {
			// Inverts the cdf by solving gamma+eta*asinh(z)=Phi^-1(p) for z, which gives
			// z=sinh((Phi^-1(p)-gamma)/eta), and then mapping back with epsilon+lambda*z. With
			// p=0.5 and gamma=0 the result is epsilon.
			r[i] = epsilon + lambda * Math.sinh((getNorm().inv(p[i]) - gamma) / eta);
		}
		return r;
	}

	private static double asinh(double z) {
		// Computes asinh on |z| and restores the sign, so negative z avoids the cancellation in
		// log(z+sqrt(z^2+1)). An infinite z is returned unchanged, and z=0 gives 0 through signum.
		return Double.isInfinite(z) ? z : Math.signum(z) * Math.log(Math.abs(z) + Math.sqrt(z * z + 1));
	}

	@Override
	public double mean() {
		double gamma = getDouble(PARAM_GAMMA);
		double eta = getDouble(PARAM_ETA);
		// Closed-form mean. When gamma=0, sinh(0)=0 and the mean reduces to epsilon.
		return getDouble(PARAM_EPSILON) - getDouble(PARAM_LAMBDA) * Math.exp(1 / (2 * eta * eta)) * Math.sinh(gamma / eta);
	}

	@Override
	public double var() {
		double gamma = getDouble(PARAM_GAMMA);
		double eta = getDouble(PARAM_ETA);
		// Sets w=exp(1/eta^2). With gamma=0, eta=1 and lambda=1: w≈2.718, so the variance is
		// 0.5*1.718*3.718≈3.19.
		double w = Math.exp(1 / (eta * eta));
		return Math.pow(getDouble(PARAM_LAMBDA), 2) / 2 * (w - 1) * (w * Math.cosh(2 * gamma / eta) + 1);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		// The starting guess is the symmetric case gamma=0, eta=1, with location and scale taken
		// from the sample mean and standard deviation.
		double[] start = { 0.0, 1.0, Descriptive.mean(x), Descriptive.std(x) };
		// Lower bounds of zero apply to eta and lambda only; gamma and epsilon are unbounded.
		double[] lb = { Double.NEGATIVE_INFINITY, 0.0, Double.NEGATIVE_INFINITY, 0.0 };
		return MLE.fit(this, x, start, lb);
	}

	public static class JsuMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "jsu";

		public JsuMetadata() {
			super(KEY, new String[] { "johnsonsu" }, "Johnson SU",
					"Specifies a Johnson SU distribution with the entered shape gamma and eta and location epsilon and lambda.",
					new FunctionParameterMetadata("gamma", "First shape", new Double(0), "First shape"),
					new FunctionParameterMetadata("eta", "Second shape", new Double(1), "Second shape", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("epsilon", "First location", new Double(0), "First location"),
					new FunctionParameterMetadata("lambda", "Second location", new Double(1), "Second location", new BoundaryConditions("0<x")));
			setInformation("<p><tt>f(x,gamma,eta,epsilon,lambda) = eta/(lambda*sqrt(2*pi*(1+z^2)))*exp(-0.5*(gamma+eta*asinh(z))^2)<br>"
					+ "where<br>&nbsp;&nbsp;z = (x-epsilon)/lambda</tt></p>"
					+ "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
