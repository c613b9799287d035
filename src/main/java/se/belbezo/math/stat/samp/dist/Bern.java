/*
 * Models a Bernoulli variable on {0,1} whose success probability sits in base-class parameter slot
 * PARAM_P and is read through getDouble on every call, so each method sees the current value. pdf,
 * cdf and inv work element by element on arrays, while the moment methods are closed forms in p.
 * mle and mom both reject any value other than 0 or 1 and then return the sample mean. The nested
 * metadata class, held in a static field shared by all instances, supplies the key, alias, default
 * and bounds for P.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

/**
* Bernoulli distribution function
* @Title: 	Bern.java
*/
public class Bern extends AbstractDiscreteDistribution
{
	/**
	 * Index of p in the parameter array held by the base class.
	 */
	private static final int PARAM_P = 0;

	private static final double DEFAULT_P = 0.5;

	private static final FunctionDistributionMetadata metadata = new BernMetadata();

	public Bern(Double p)
	{
		super(new Object[] { p });
	}
	
	public Bern()
	{
	}
	
	/**
	 * Only the first element is read; any further elements are ignored.
	 */
	public Bern(double par[])
	{
		this(par[0]);	
	}

	public FunctionDistributionMetadata getMetadata()
	{
		return metadata;
	}

	public double[] pdf(double x[])
	{
		double y[] = new double[x.length];

		double p_par = getDouble(PARAM_P);

		for (int i = 0; i < y.length; i++)
		{
			// Exact equality is required, so values such as 0.5 or 1.0000001 get mass 0. For p =
			// 0.3, x = 0 gives 0 < 0.3 and so 0.7, and x = 1 gives 0.3.
			if (x[i] == 0 || x[i] == 1)
				y[i] = x[i] < p_par ? 1 - p_par : p_par;
			else
				y[i] = 0.0;
		}

		return y;
	}

	public double[] cdf(double x[])
	{
		double p[] = new double[x.length];

		double p_par = getDouble(PARAM_P);

		for (int i = 0; i < p.length; i++)
		{
			// Step function: 0 below 0, 1 - p on [0, 1), and 1 from 1 upward; p = 0.3 gives 0.7 at
			// x = 0.5.
			if (x[i] < 0)
				p[i] = 0;
			else if (x[i] < 1)
				p[i] = 1 - p_par;
			else
				p[i] = 1;
		}

		return p;
	}

	public double[] inv(double p[])
	{
		double p_par = getDouble(PARAM_P);
		
		double r[] = new double[p.length];

		for  (int i = 0; i < r.length; i++)
		{
			// Probabilities outside [0, 1] map to NaN. Inside, the result becomes 1 only once the
			// probability exceeds 1 - p; with p = 0.3, 0.7 gives 0 and 0.71 gives 1.
			if (p[i] <= 1 && p[i] >= 0)
				r[i] = (p[i] > 1 - p_par) ? 1 : 0;
			else
				r[i] = Double.NaN;
		}

		return r;
	}
	
	public double min()
	{
		return 0;
	}
	
	public double max()
	{
		return 1;
	}

	public double mean()
	{
		return getDouble(PARAM_P);
	}
	
	public double var()
	{
		double p = getDouble(PARAM_P);
		return (1 - p) * p;
	}
	
	public double skew()
	{
		double p = getDouble(PARAM_P);
		
		// Only p = 1 is turned into NaN here; p = 0.25 gives 0.5 / sqrt(0.1875), about 1.155.
		if (p == 1)
			return Double.NaN;
		
		return (1 - 2 * p)/Math.sqrt((1 - p) * p);
	}
	
	public double kurt()
	{
		double p = getDouble(PARAM_P);
		// Excess kurtosis; p = 0.5 gives 4 - 3 = 1.
		return (1 / (p * (1 - p)) - 3);
	}

	public double mode()
	{
		double p = getDouble(PARAM_P);

		// A tie at p = 0.5 has no single mode and yields NaN.
		if ((1 - p) > p)
			return 0;
		else if ((1 - p) == p)
			return Double.NaN;
		else
			return 1;
	}
	
	public double[] mle(double x[]) throws SolverException
	{
		// Any value other than exactly 0 or 1 aborts the fit; the estimate of p is then the
		// fraction of ones.
		for (int i = 0; i < x.length; i++)
		{
			if (x[i] != 0 && x[i] != 1)
				throw new SolverException("Bernoulli", "Maximum Likelihood", "Only 0 and 1 are allowed in fit.");
		}

		return new double[]{ Descriptive.mean(x) };
	}
	
	public double[] mom(double x[]) throws SolverException
	{
		for (int i = 0; i < x.length; i++)
		{
			if (x[i] != 0 && x[i] != 1)
				throw new SolverException("Bernoulli", "Method of Moments", "Only 0 and 1 are allowed in fit.");
		}

		return new double[]{ Descriptive.mean(x) };
	}
	
	public double entropy()
	{
			double p = getDouble(PARAM_P);
			
			// Uses the natural log, so the result is in nats; p = 0.5 gives ln 2, about 0.693.
			return -((1-p) * Math.log(1-p) + p * Math.log(p));
	}

	/**
	 * Registers key "bern" with alias "bernoulli" and one parameter P, default 0.5, alternative
	 * key "p" and bounds 0<=x<=1.
	 */
	public static class BernMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "bern";

		public BernMetadata()
		{
			super(
					KEY,
					new String[] { "bernoulli" },
					"Bernoulli",
					"Specifies an Bernoulli distribution with the entered success probability P.",
					new FunctionParameterMetadata[]
					{ new FunctionParameterMetadata(
									"P",
							"Success probability",
							new Double(DEFAULT_P),							
							"Success probability",
							new BoundaryConditions("0<=x<=1")
							).altKeys("p")
					});

			setInformation(
					"<p>In probability theory and statistics, the Bernoulli distribution, named after" +
					" Swiss scientist Jakob Bernoulli, is a discrete probability distribution, which takes" +
					" value 1 with success probability p and value 0 with failure probability q = 1 - p." +
					" So if X is a random variable with this distribution, we have:</p>" +
					"<p><tt>Pr(X=1)=1-Pr(X=0)=1-q=p</tt></p>" +
					"<p>The probability mass function f of this distribution is</p>" +
					"<p><tt>f(x,p) = <br>" +
					"&nbsp;&nbsp;p, if x = 1<br>" +
					"&nbsp;&nbsp;1-p, if x = 0<br>" +
					"&nbsp;&nbsp;0, otherwise<tt></p>" +
					"<p>The expected value of a Bernoulli random variable X is E(X)=p, and its variance" +
					" is var(X)=p(1-p).</p>"+
					"<p>The kurtosis goes to infinity for high and low values of p, but for p = 1/2 the Bernoulli distribution has a lower kurtosis than any other probability distribution, namely 1.</p>"+
					"<p>The Bernoulli distribution is a member of the exponential family.</p>" +
					"<p>support [x = 0,1]</p><br>"
			);
		}
		
		public void test(Object ... parameterValues) throws IllegalArgumentException
		{
			// Adds no checks of its own; validation is whatever the base class applies.
			super.test(parameterValues);
		}
	}
}
