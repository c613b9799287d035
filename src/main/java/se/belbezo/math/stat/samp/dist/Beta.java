/*
 * Beta distribution on [0,1] with two shape parameters, alpha and beta, held in base-class
 * parameter slots. Most quantities are delegated to a lazily built BetaGeneral on the interval 0
 * to 1. setPar keeps that delegate in step by pushing alpha, beta, 0.0 and 1.0 into it after each
 * change. Entropy is computed here from gamma and digamma functions. Both fitting methods first
 * check that the data lie in [0,1]; mom solves the moment equations in closed form, and mle passes
 * those estimates on to MLE.fit.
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
* Beta distribution function
* @Title: 	Beta.java
*/
public class Beta extends AbstractContinuousDistribution
{
	private static final int PARAM_ALPHA = 0;
	private static final int PARAM_BETA = 1;

	private static final double DEFAULT_ALPHA = 2;
	private static final double DEFAULT_BETA = 2;

	private static final FunctionDistributionMetadata metadata = new BetaMetadata();

	public Beta(double alpha, double beta)
	{
		super(new Double[] { alpha, beta });
	}
	
	public Beta()
	{
	}
	
	public Beta(double par[])
	{
		// Reads only the first two elements.
		this(par[0], par[1]);	
	}


	/**
	 * Cached delegate; null until getBetaGeneral first runs, then reused by every delegating
	 * method.
	 */
	BetaGeneral betageneral;
	@Override
	public void setPar(Object par, int i) {
		// The base class is updated first so the values read back below include the new one; the
		// delegate always gets the interval 0 to 1.
		super.setPar(par, i);
		
		Double alpha = getDouble(PARAM_ALPHA);
		Double beta = getDouble(PARAM_BETA);
		getBetaGeneral().setPars(new Object[]{alpha, beta, 0.0,1.0});
	}
	public BetaGeneral getBetaGeneral()
	{
		if(betageneral == null){
			Double alpha = getDouble(PARAM_ALPHA);
			Double beta = getDouble(PARAM_BETA);
			
			// A parameter that comes back null is passed to the delegate as NaN rather than null.
			if(alpha ==null)
				alpha = Double.NaN;
			if(beta ==null)
				beta = Double.NaN;
			
			betageneral = new BetaGeneral(alpha,beta);
		}
		return betageneral;
	}
	public FunctionDistributionMetadata getMetadata()
	{
		return metadata;
	}

	public double[] pdf(double x[])
	{
		return getBetaGeneral().pdf(x);	
	}

	public double[] cdf(double x[])
	{
		return getBetaGeneral().cdf(x);	
	}

	public double[] inv(double p[])
	{
		return getBetaGeneral().inv(p);	
	}
	
	public double max()
	{
		return getBetaGeneral().max();	
	}
	
	public double min()
	{
		return getBetaGeneral().min();	
	}

	public double mean()
	{
		return getBetaGeneral().mean();
	}
	
	public double var()
	{
		return getBetaGeneral().var();
	}
	
	public double skew()
	{
		return getBetaGeneral().skew();
	}
	
	public double kurt()
	{
		return getBetaGeneral().kurt();
	}
	
	public double mode()
	{
		return getBetaGeneral().mode();
	}
	
	public double entropy()
	{
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		// Beta function from three gamma values; alpha = beta = 1 gives B = 1 and an entropy of 0.
		double B = DistUtil.gamma_cody(alpha)*DistUtil.gamma_cody(beta)/DistUtil.gamma_cody(alpha+beta);
		return Math.log(B) - (alpha-1)*(DistUtil.digamma(alpha) - DistUtil.digamma(alpha+beta)) -(beta-1)*(DistUtil.digamma(beta) - DistUtil.digamma(alpha+beta));
	}
	
	public double[] mle(double x[]) throws SolverException
	{
		if (Descriptive.min(x) >= 0 && Descriptive.max(x) <= 1)
		{
			// Hands MLE.fit this distribution, the data, the moment estimates from mom and a pair
			// of zeros.
			return MLE.fit(this, x, mom(x), new double[]{0,0});
		}
		else
		{
			throw new SolverException("Beta", "Maximum Likelihood", "Only data between 0 and 1 can be fitted.");
		}
	}
	
	public double[] mom(double x[]) throws SolverException
	{
		if (Descriptive.min(x) >= 0 && Descriptive.max(x) <= 1)
		{
			double m = Descriptive.mean(x);
			double v = Descriptive.var(x);

			// Both shapes share the factor m(1-m)/v - 1; m = 0.5 and v = 0.05 give 4, so a = b =
			// 2. When v is not below m(1-m) the factor is zero or negative, and so are both
			// shapes.
			double a = m * ((m * (1 - m) / v) - 1);
			double b = (1 - m) * ((m * (1 - m) / v) - 1);
			return new double[]{a, b};
		}
		else
		{
			throw new SolverException("Beta", "Method of Moments", "Only data between 0 and 1 can be fitted.");
		}
	}

	
	
	
	/**
	 * Registers key "beta" with no aliases and two shape parameters, each defaulting to 2 with
	 * bound 0<x.
	 */
	public static class BetaMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "beta";

		public BetaMetadata()
		{
			super(
					KEY, null, "Beta", "specifies a beta distribution using the shape parameters alpha and beta.",
					new FunctionParameterMetadata("alpha", "First shape", new Double(DEFAULT_ALPHA), "The first shape parameter", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("beta", "Second shape", new Double(DEFAULT_BETA), "The second shape parameter", new BoundaryConditions("0<x"))
			);

			setInformation(
					"<p>In probability theory and statistics, the Beta distribution is a family of continuous probability distributions defined on the interval [0,1] parameterized by " +
					"two non-negative shape parameters, typically denoted by alpha and beta.</p>" +
					"<p><tt>f(x,alpha,beta) = <br>" +
					"&nbsp;&nbsp;x^(alpha-1)*(1-x^(b-1)/Beta(alpha,beta))<br>" +
					"where<br>" +
					"&nbsp;&nbsp;Beta(z,w) = integral from 0 to 1 of t^(z-1)*(1-t)^(w-1) dt.</tt></p>" +
					"<p>support [0 &lt;= x &lt;= 1]</p><br>"
			);
		}

		public void test(Object ... parameterValues) throws IllegalArgumentException
		{
			super.test(parameterValues);
		}
	}
	

	/**
	 * This method is run to test the algorithm
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// Fits four points with a default-constructed Beta and prints the two estimated shapes.
		double par[] = null;
		try {
			par = new Beta().mle(new double[]{0.1, 0.3, 0.6,0.7});
		} catch (SolverException e) {
			e.printStackTrace();
		}
		
		System.out.println(" ["+par[0]+","+par[1]+"]");
	}
}
