/*
 * Maxwell distribution with scale a on [0,∞). pdf evaluates the closed-form density, and cdf takes
 * the regularized incomplete gamma from DistUtil. inv has no closed form, so it searches the cdf
 * numerically, first doubling an upper bracket and then bisecting. The moments use closed forms,
 * and skew and kurt do not depend on a. mle and mom start from the sample mean and pass a lower
 * bound of zero to the shared solvers.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Maxwell extends AbstractContinuousDistribution
{
	private static final int PARAM_A = 0;

	private static final double DEFAULT_A = 1.0;


	private static final FunctionDistributionMetadata metadata = new MaxwellMetadata();

	public Maxwell(double a)
	{
		super(new Object[]{a});
	}

	public Maxwell()
	{
	}
	
	public Maxwell(final double[] par)
	{
		this(par[0]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata()
	{
		return metadata;
	}

	@Override
	public double[] pdf(final double[] x)
	{
		double a = getDouble(PARAM_A);
		double a2 = a*a;
		// The normalising constant sqrt(2/π)/a³ is computed once, outside the loop.
		double tmp = 1/(a2*a)*Math.sqrt(2/Math.PI);
		double[] y = new double[x.length];

		for(int i = 0; i < y.length; i++)
		{
			// Non-positive x has zero density, matching min() of 0.
			if(x[i] <= 0)
			{
				y[i] = 0.0;
			}
			else
			{
				double x2 = x[i]*x[i];
				y[i] = tmp*x2*Math.exp(-x2/(2*a2));
			}
		}
		return y;
	}

	@Override
	public double[] cdf(final double[] x)
	{
		double[] p = new double[x.length];

		double a = getDouble(PARAM_A);
		double a22 = 2*a*a;

		for(int i = 0; i < p.length; i++)
		{
			if(x[i] <= 0)
			{
				p[i] = 0.0;
			}
			else
			{
				// The Maxwell cdf equals P(3/2, x²/(2a²)); the argument x²/(2a²) is passed along
				// with 1.5 and 1.
				p[i] = DistUtil.gammainc(x[i]*x[i]/a22,1.5,1);
			}
		}
		return p;
	}

	@Override
	public double[] inv(final double[] p)
	{
		// The search stops once the cdf at the midpoint is within 1e-4 of p, and yields NaN after
		// 100 bisection steps; the tolerance applies to probability, not to x.
		double tol = 1e-4;
		int it_max = 100;
		double[] r = new double[p.length];
		for(int i = 0; i < r.length; i++)
		{
			if(p[i] < 1 && p[i] > 0)
			{
				boolean keepon = true;
				// r1=0 has cdf 0, so the lower end starts below any p in (0,1); the upper end
				// starts at 1.
				double r1 = 0,cdf1 = 0,r2 = 1,cdf2;
				// Double the upper bound until it brackets p[i]
				while(keepon)
				{
					cdf2 = cdf(r2);
					if(p[i] < cdf2)
					{
						break;
					}
					r2 = 2*r2;
					// Doubling from 1 stops once r2 passes 1e6, after 20 doublings. It then leaves
					// NaN, and clearing keepon skips the bisection.
					if(1e6 < r2)
					{
						r[i] = Double.NaN;
						keepon = false;
					}
				}
				// Bisection between r1 and r2
				int it = 0;
				while(keepon)
				{
					it++;
					double r3 = 0.5*(r1+r2);
					double cdf3 = cdf(r3);
					if(Math.abs(cdf3-p[i]) < tol)
					{
						r[i] = r3;
						break;
					}
					if(it_max < it)
					{
						r[i] = Double.NaN;
						break;
					}
					// When cdf3 lies on the same side of p as cdf1, the midpoint replaces r1;
					// otherwise it replaces r2, so p stays between the two ends.
					if(cdf3 <= p[i] && cdf1 <= p[i] || p[i] <= cdf3 && p[i] <= cdf1)
					{
						r1 = r3;
						cdf1 = cdf3;
					}
					else
					{
						r2 = r3;
						cdf2 = cdf3;
					}
				}
			}
			else if(p[i] == 1)
			{
				// p=1 maps to infinity because the support has no upper end; p outside [0,1], or
				// NaN, gives NaN.
				r[i] = Double.POSITIVE_INFINITY;
			}
			else if(p[i] == 0)
			{
				r[i] = 0.0;
			}
			else
			{
				r[i] = Double.NaN;
			}
		}
		return r;
	}

	@Override
	public double min()
	{
		return 0.0;
	}

	@Override
	public double mean()
	{
		double a = getDouble(PARAM_A);
		// Mean 2a·sqrt(2/π); a=1 gives about 1.596.
		return Math.sqrt(2/Math.PI)*a*2;
	}

	@Override
	public double var()
	{
		double a = getDouble(PARAM_A);
		// With a=1 the variance is 3-8/π ≈ 0.454.
		return Math.pow(a,2)*(3-8/Math.PI);
	}

	@Override
	public double skew()
	{
		return 0.18591635788130212*Math.sqrt(2/Math.PI)/Math.pow((3-8/Math.PI),1.5);
	}

	@Override
	public double kurt()
	{
		// Returns the full kurtosis, 3 plus the excess, and like skew it is the same for every a.
		return 3+4*(-96+40*Math.PI-3*Math.PI*Math.PI)/Math.pow((3*Math.PI-8),2);
	}

	@Override
	public double mode()
	{
		// The density x²·exp(-x²/(2a²)) has zero derivative at x = a·√2, where it peaks.
		return Math.sqrt(2)*getDouble(PARAM_A);
	}

	@Override
	public double[] mle(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		// A zero minimum passes this check; negative or NaN minima are rejected.
		if(!(min >= 0))
		{
			throw new SolverException("Maxwell","Maximum Likelihood",
				"Non-positive data cannot be fitted.");
		}
		// Only a lower bound of 0 is given, so the solver has no upper limit on a.
		double[] start = new double[]{Descriptive.mean(x)/Math.sqrt(2/Math.PI)*2};
		double[] lb = new double[]{0.0};
		return MLE.fit(this,x,start,lb);
	}

	@Override
	public double[] mom(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		if(!(min >= 0))
		{
			throw new SolverException("Maxwell","Method of Moments",
				"Non-positive data cannot be fitted.");
		}
		double[] start = new double[]{Descriptive.mean(x)/Math.sqrt(2/Math.PI)*2};
		double[] lb = new double[]{0.0};
		return MoM.fit(this,x,start,lb);
	}
	
	
	/**
	 * A class for metadata about a maxwell
	 * distribution function
	 */
	public static class MaxwellMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "maxwell";

		public MaxwellMetadata()
		{
			super(KEY, null, "Maxwell",
				"Specifies an maxwell distribution with parameter a.",
				new FunctionParameterMetadata("a","Parameter",DEFAULT_A,"The parameter",new BoundaryConditions("0<x")));
			setInformation("<p>The Maxwell (or Maxwell-Boltzmann) distribution gives the "+
				"distribution of speeds of molecules in thermal equilibrium as given by "+
				"statistical mechanics. Defining a=sqrt(kT/m), where k is the Stephan-Boltzmann "+
				"constant, T is the temperature, m is the mass of a molecule, and letting x "+
				"denote the speed a molecule, the probability distribution over the range x in "+
				"[0,inf) is</p>"+
				"<p><tt>f(x,a) =  1/a^3*sqrt(2/pi)*x^2*exp(-x^2/(2*a^2))</tt></p>"+
				"<p>Spiegel (1992) and von Seggern (1993) each use slightly different "+
				"definitions of the constant a.</p>"+
				"<p>support [0 &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException
		{
			// Only the base checks apply, since the single parameter has no ordering rule.
			super.test(parameterValues);
		}
	}
}
