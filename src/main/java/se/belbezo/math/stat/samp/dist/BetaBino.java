/*
 * Beta-binomial distribution over the integers 0 to n, with n, alpha and beta in three base-class
 * parameter slots read afresh by each method. The mass at an integer k comes from pfunc, a
 * binomial coefficient times a ratio of beta functions. cdf sums pfunc term by term, and inv
 * builds running totals of the masses and counts how many fall below each requested probability.
 * Moments and mode use closed forms. mle checks that the data are non-negative integers before
 * calling MLE.fit with starting values and bounds derived from the sample maximum and mean.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
* Beta-binomial distribution function
* @Title: 	BetaBino.java
*/
public class BetaBino extends AbstractDiscreteDistribution
{
	private static final int PARAM_N = 0;
	private static final int PARAM_ALPHA = 1;
	private static final int PARAM_BETA = 2;

	private static final int DEFAULT_N = 5;
	private static final double DEFAULT_ALPHA = 3.0;
	private static final double DEFAULT_BETA = 4.0;
	
	private static final FunctionDistributionMetadata metadata = new BetaBinoMetadata();

	public BetaBino(int n, double alpha, double beta)
	{
		// Passed as Object[] so n keeps its Integer type beside the two Double shapes.
		super(new Object[] { n, alpha, beta });
	}
	
	public BetaBino()
	{
	}
	
	public BetaBino(double par[])
	{
		// Truncates the first element to int, so 4.9 becomes 4.
		this((int)par[0], par[1], par[2]);	
	}

	public FunctionDistributionMetadata getMetadata()
	{
		return metadata;
	}

	public double[] pdf(double x[])
	{
		double y[] = new double[x.length];

		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
		
		for (int i = 0; i < y.length; i++)
		{
			// Non-integers, negatives and values above n get zero mass; x == Math.round(x) is the
			// integer test.
			if (x[i] >= 0 && x[i] <= n && x[i] == Math.round(x[i]))
			{
				y[i] = pfunc(x[i], n, alpha, beta);
			}
			else
				y[i] = 0;
		}
		return y;
	}
	
	private double pfunc(double x, double n, double alpha, double beta)
	{
		// The binomial coefficient is formed as exp of log-gamma differences, so large n does not
		// overflow the factorials. The result is C(n,x) B(alpha+x, beta+n-x) / B(alpha, beta).
		return Math.exp(DistUtil.lgammafn(n + 1) - DistUtil.lgammafn(x + 1) - DistUtil.lgammafn(n - x + 1)) * 
		DistUtil.beta(alpha + x, beta + n - x) / DistUtil.beta(alpha, beta);
	}
	
	public double[] cdf(double x[])
	{
		double c[] = new double[x.length];
		
		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
			
		for (int i = 0; i < x.length; i++)
		{
			// Inside [0, n] the masses are summed up to floor(x), so n = 5 and x = 2.7 add the
			// terms for 0, 1 and 2. Above n the result is 1, and below 0 it is 0.
			if (x[i] <= n && x[i] >= 0)
			{
				for (int j = 0; j <= Math.floor(x[i]); j++)
					c[i] += pfunc(j, n, alpha, beta);
			}
			else if (x[i] > n)
				c[i] = 1;
			else
				c[i] = 0;
		}

		return c;
	}
	
	public double[] inv(double p[])
	{
		double r[] = new double[p.length];
		
		double n = getDouble(PARAM_N);
		
		// pp[j] holds P(X <= j) for j = 0 to n-1; no total is stored for n itself.
		double pp[] = new double[(int) n];

		pp[0] = pdf(0.0);
		for (int i = 1; i < pp.length; i++)
			pp[i] = pp[i - 1] + pdf(i);
			
		for (int i = 0; i < r.length; i++)
		{		
			if (p[i] >= 0 && p[i] <= 1)
			{
				// Counting stored totals below p gives the smallest k with P(X <= k) >= p, or n
				// when every stored total is below p. Probabilities outside [0,1] give NaN.
				for (int j = 0; j < pp.length; j++)
				{
					if (pp[j] < p[i])
						r[i]++;
				}
			}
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
		double n = getDouble(PARAM_N);
		return n;
	}
	
	public double mode()
	{
		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		// When both shapes exceed 1, adding 0.5 before floor rounds n(alpha-1)/(alpha+beta-2); n =
		// 5, alpha = 3, beta = 4 gives floor(2.5) = 2.
		if (alpha > 1 && beta > 1)
			return Math.floor(n * ((alpha - 1) / (alpha + beta - 2)) + 0.5);
		else
		{	
			// When both shapes are below 1, the mode is n if alpha is larger and 0 if beta is
			// larger; equal shapes fall through.
			if ((alpha < 1 && beta < 1))
			{
				if (alpha > beta)
					return n;
				else if (alpha < beta)
					return 0;
			}
			else if ((alpha < 1 && beta >= 1) || (alpha == 1 && beta > 1))
				return 0;
			else if ((beta < 1 && alpha >= 1) || (beta == 1 && alpha > 1))
				return n;
				
			// Reached for alpha = beta = 1 and for equal shapes below 1, where no single mode is
			// returned.
			return Double.NaN;
		}
	}

	public double mean()
	{
		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);
	
		// The defaults n = 5, alpha = 3 and beta = 4 give 15/7, about 2.14.
		return (n * alpha / (alpha + beta));
	}
	
	public double var()
	{
		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		// The defaults give 5*3*4*12 / (49*8) = 720/392, about 1.84.
		return (n * alpha * beta * (alpha + beta + n) / (Math.pow((alpha + beta), 2) * (alpha + beta + 1)));
	}
	
	public double skew()
	{
		double n = getDouble(PARAM_N);
		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		return (alpha + beta + 2 * n) * (beta - alpha) / (alpha + beta + 2) * 
		Math.sqrt((1 + alpha + beta) / (n * alpha * beta * (n + alpha + beta)));
	}
	
	public double kurt() 
	{
		double n = getDouble(PARAM_N);
			double alpha = getDouble(PARAM_ALPHA);
			double beta = getDouble(PARAM_BETA);
			return  (Math.pow((alpha + beta), 2) * (alpha + beta + 1)) / (n * alpha * beta * (alpha+beta + 2) * (alpha + beta + 3) * (alpha + beta + n)) *
			((alpha + beta) * (alpha + beta - 1 + 6 * n) +
			3 * alpha * beta * (n - 2) + 6 * n * n - 
			3 * alpha * beta * n * (6 - n) / (alpha + beta) -
			18 * alpha * beta * n * n / Math.pow((alpha + beta), 2));
	}
	
	public double[] mle(double x[]) throws SolverException
	{
		// isdiscrete comes from the base class and is checked before the sign test, so non-integer
		// data get the integer message even when negative.
		if (isdiscrete(x))
		{
			if (Descriptive.min(x) >= 0)
			{
				double max = Descriptive.max(x);
				double mean = Descriptive.mean(x);
				
				// Starting values are n = max + 1, alpha = -4 mean/(mean - max) and beta = 4; data
				// with max 4 and mean 2 start at n = 5, alpha = 4, beta = 4.
				double start[] = new double[]{max + 1, -4*mean/(mean - max), 4.0};
				double lb[] = new double[]{0, 0, 0};
				// n may range up to twice the sample maximum; both shapes are bounded below by 0
				// and unbounded above.
				double ub[] = new double[]{2*max, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
		
				return MLE.fit(this, x, start, lb, ub);
			}
			else
			{
				throw new SolverException("Beta-Binomial", "Maximum Likelihood", "Negative data cannot be fitted.");
			}
		}
		else
		{
			throw new SolverException("Beta-Binomial", "Maximum Likelihood", "Only integer data can be fitted.");
		}
	}
	
	public boolean isValidPars(double[] x) 
	{
		// Defers entirely to the base class check.
		return super.isValidPars(x);
	}

	
	/**
	 * Registers key "betabino" with alias "betabinomial". n is declared as an Integer defaulting
	 * to 5 with bound 0<=x, and both shapes as Doubles with bound 0<x.
	 */
	public static class BetaBinoMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "betabino";

		public BetaBinoMetadata()
		{
			super(
					KEY,
					new String[] { "betabinomial" },
					"Beta-Binomial",
					"Specifies a beta-binomial distribution with the entered " +
					"location n and shape parameters alpha and beta.",
					new FunctionParameterMetadata[]
					{ new FunctionParameterMetadata(
									"n",
							"N",
							new Integer(DEFAULT_N),							
							"The number of random independent trials",
							new BoundaryConditions("0<=x")
							),
							new FunctionParameterMetadata(
									"alpha",
							"First shape",
							new Double(DEFAULT_ALPHA),							
							"The first shape parameter",
							new BoundaryConditions("0<x")),
							new FunctionParameterMetadata(
									"beta",
							"Second shape",
							new Double(DEFAULT_BETA),							
							"The second shape parameter",
							new BoundaryConditions("0<x"))
					});

			// Gives only the support line as the information text.
			setInformation("<p>support [x = 0,...,n]</p><br>");
		}
		
		public void test(Object ... parameterValues) throws IllegalArgumentException
		{
			// Adds no checks of its own; validation is whatever the base class applies.
			super.test(parameterValues);
		}
	}
}
