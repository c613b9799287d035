/*
 * Evaluates an asymmetric double exponential distribution with location phi, scale sigma and shape
 * kappa, read by index from the parameter store of AbstractContinuousDistribution. pdf, cdf and
 * inv each standardize with xgen = (x - phi) / sigma and split at xgen = 0. The left tail decays
 * at rate sqrt(2)/kappa and the right tail at sqrt(2)*kappa, so the cdf at phi equals
 * kappa^2/(1+kappa^2). mle hands the distribution to MLE.fit, and the nested AdeMetadata, held in
 * one static field shared by every instance, supplies the key, defaults and positivity bounds.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Ade extends AbstractContinuousDistribution {
	/**
	 * Indexes into the parameter array; they must match the order phi, sigma, kappa used by both
	 * array-based constructors and by the metadata.
	 */
	private static final int PARAM_PHI = 0;
	private static final int PARAM_SIGMA = 1;
	private static final int PARAM_KAPPA = 2;
	private static final double DEFAULT_PHI = 0D;
	private static final double DEFAULT_SIGMA = 1D;
	private static final double DEFAULT_KAPPA = 0.5D;

	public Ade(double phi, double sigma, double kappa) {
		super(new Double[] { phi, sigma, kappa });
	}

	public Ade() {
		super();
	}

	/**
	 * Reads only the first three entries, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Ade(double[] par) {
		this(par[0], par[1], par[2]);
	}

	private static final FunctionDistributionMetadata metadata = new AdeMetadata();

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double phi = getDouble(PARAM_PHI);
		double sigma = getDouble(PARAM_SIGMA);
		double kappa = getDouble(PARAM_KAPPA);

		for (int i = 0; i < y.length; i++)
		{
			double xgen = ((x[i] - phi) / sigma);
			if (xgen >= 0)
			{
				// The right branch integrates to 1/(1+kappa^2) and the left branch to
				// kappa^2/(1+kappa^2), so the density totals 1; dividing by sigma undoes the
				// standardization.
				y[i] = Math.sqrt(2.0) * kappa / (1 + Math.pow(kappa, 2)) * Math.exp(-Math.sqrt(2.0) * kappa * Math.abs(xgen)) / sigma;
			}
			else
			{
				y[i] = Math.sqrt(2.0) * kappa / (1 + Math.pow(kappa, 2)) * Math.exp(-Math.sqrt(2.0) / kappa * Math.abs(xgen)) / sigma;
			}
		}

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];

		double phi = getDouble(PARAM_PHI);
		double sigma = getDouble(PARAM_SIGMA);
		double kappa = getDouble(PARAM_KAPPA);

		for (int i = 0; i < p.length; i++)
		{
			double xgen = ((x[i] - phi) / sigma);
			if (xgen == Double.POSITIVE_INFINITY)
			{
				p[i] = 1.0;
			}
			else if (xgen == Double.NEGATIVE_INFINITY)
			{
				p[i] = 0.0;
			}
			else if (xgen >= 0)
			{
				// One minus the surviving right-tail mass 1/(1+kappa^2)*exp(...); at xgen = 0 both
				// branches give kappa^2/(1+kappa^2), so the cdf is continuous at phi.
				p[i] = 1 - 1 / (1 + Math.pow(kappa, 2)) * Math.exp(-Math.sqrt(2.0) * kappa * Math.abs(xgen));
			}
			else
			{
				p[i] = Math.pow(kappa, 2) / (1 + Math.pow(kappa, 2)) * Math.exp(-Math.sqrt(2.0) / kappa * Math.abs(xgen));
			}
		}

		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] x = new double[p.length];

		double phi = getDouble(PARAM_PHI);
		double sigma = getDouble(PARAM_SIGMA);
		double kappa = getDouble(PARAM_KAPPA);

		// The cdf value at phi, which splits p between the two tails. For example, kappa = 0.5
		// gives 0.25/1.25 = 0.2, and p = 0.1 with phi = 0 and sigma = 1 maps to 0.3536*ln(0.5) ≈
		// -0.245.
		double k2div1k2 = Math.pow(kappa, 2) / (1 + Math.pow(kappa, 2));

		for (int i = 0; i < x.length; i++)
		{
			// p = 0 is excluded here and returned as -infinity further down; values above 1, below
			// 0 or NaN reach the last branch.
			if (p[i] > 0 && p[i] <= k2div1k2)
			{
				x[i] = kappa / Math.sqrt(2.0) * Math.log(1 / k2div1k2 * p[i]) * sigma + phi;
			}
			else if (p[i] > 0 && p[i] < 1.0)
			{	
				x[i] = 1 / (Math.sqrt(2.0) * kappa) * Math.log((1 + Math.pow(kappa, 2)) * (1 - p[i])) * -sigma + phi;
			}
			else if (p[i] == 0.0)
			{	
				x[i] = Double.NEGATIVE_INFINITY;
			}
			else if (p[i] == 1.0)
			{	
				x[i] = Double.POSITIVE_INFINITY;
			}
			else
			{	
				x[i] = Double.NaN;
			}
		}

		return x;
	}

	@Override
	public double mode() {
		return getDouble(PARAM_PHI);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {

		// Starts from the sample mean with sigma = kappa = 1 and bounds sigma and kappa below by
		// zero, while phi is unbounded.
		return MLE.fit(this, x, new double[] { Descriptive.mean(x), 1, 1 }, new double[] { Double.NEGATIVE_INFINITY, 0, 0 });
	}

	public static class AdeMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "ade";

		public AdeMetadata() {
			super(KEY, null, "Asymmetric double exponential", "Specifies an Asymmetric double exponential  distribution with location phi, scale sigma and shape kappa.",
					new FunctionParameterMetadata("phi", "Location", new Double(DEFAULT_PHI), "The location parameter"),
					new FunctionParameterMetadata("sigma", "Scale", new Double(DEFAULT_SIGMA), "The scale parameter", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("kappa", "Shape", new Double(DEFAULT_KAPPA), "The shape parameter", new BoundaryConditions("0<x")));
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
