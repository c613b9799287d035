/*
 * Log-uniform distribution on [a,b], in which ln x is uniform between ln a and ln b. pdf, cdf and
 * inv each read both parameters from the base class, precompute their logs and work element by
 * element, and inv is the exact inverse of cdf. mle and mom require a positive sample and pass a
 * start point and bounds to the shared MLE and MoM solvers. perc2par solves both parameters from
 * two percentiles. LoguMetadata supplies the names and defaults and checks a < b.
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

public class Logu extends AbstractContinuousDistribution
{
	public static final int PARAM_A = 0;
	public static final int PARAM_B = 1;

	private static final double DEFAULT_A = 1.0;
	private static final double DEFAULT_B = 10.0;

	private static final FunctionDistributionMetadata metadata = new LoguMetadata();

	public Logu(double a, double b)
	{
		super(new Object[]{a,b});
	}

	public Logu()
	{
	}
	
	public Logu(final double[] par)
	{
		this(par[0],par[1]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata()
	{
		return metadata;
	}

	@Override
	public double[] pdf(final double[] x)
	{
		double[] y = new double[x.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double loga = Math.log(a),logb = Math.log(b);

		for(int i = 0; i < y.length; i++)
		{
			if(x[i] <= b && x[i] >= a)
			{
				// The density 1/(x·ln(b/a)) falls as x grows, which is why mode returns a.
				y[i] = 1/(x[i]*(logb-loga));
			}
			else
			{
				y[i] = 0.0;
			}
		}
		return y;
	}

	@Override
	public double[] cdf(final double[] x)
	{
		double[] p = new double[x.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double loga = Math.log(a),logb = Math.log(b);

		for(int i = 0; i < p.length; i++)
		{
			if(x[i] <= b && x[i] >= a)
			{
				// cdf = ln(x/a)/ln(b/a); with a=1, b=100 and x=10 this gives 0.5.
				p[i] = (Math.log(x[i])-loga)/(logb-loga);
			}
			else if(x[i] > b)
			{
				p[i] = 1.0;
			}
			else
			{
				p[i] = 0.0;
			}
		}
		return p;
	}

	@Override
	public double[] inv(final double[] p)
	{
		double[] x = new double[p.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double loga = Math.log(a),logb = Math.log(b);

		for(int i = 0; i < x.length; i++)
		{
			// The interval is closed, so p=0 gives a and p=1 gives b exactly, while out-of-range
			// or NaN p yields NaN; a=1, b=100, p=0.5 returns 10.
			if(p[i] <= 1.0 && p[i] >= 0.0)
			{
				x[i] = a*Math.exp((logb-loga)*p[i]);
			}
			else
			{
				x[i] = Double.NaN;
			}
		}
		return x;
	}

	@Override
	public double max()
	{
		double b = getDouble(PARAM_B);
		return b;
	}

	@Override
	public double min()
	{
		double a = getDouble(PARAM_A);
		return a;
	}

	@Override
	public double mean()
	{
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		// Mean (b-a)/ln(b/a); the defaults a=1, b=10 give 9/ln10 ≈ 3.91.
		return (b-a)/(Math.log(b)-Math.log(a));
	}

	@Override
	public double var()
	{
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		// Second raw moment (b²-a²)/(2·ln(b/a)) minus the squared mean.
		return (b*b-a*a)/(2*(Math.log(b)-Math.log(a)))-
			Math.pow((b-a)/(Math.log(b)-Math.log(a)),2);
	}

	@Override
	public double mode()
	{
		double a = getDouble(PARAM_A);
		return a;
	}

	@Override
	public double[] fit(final double[] x)
	{
		// The sample range becomes [a,b] directly, in parameter order.
		return new double[]{Descriptive.min(x),Descriptive.max(x)};
	}

	@Override
	public double[] mle(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		// The negated test also rejects a NaN minimum, because logs of non-positive data are
		// undefined.
		if(!(min > 0))
		{
			throw new SolverException("Log-uniform","Maximum Likelihood",
				"Non-positive data cannot be fitted.");
		}
		double max = Descriptive.max(x);
		double[] lb = new double[]{0,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY};
		// a starts at min-1 but never below Math.ulp(0.0), the smallest positive double, so its
		// log stays finite; a sample minimum of 0.5 therefore starts a at that tiny value. b
		// starts at max+1, a is bounded to [0,max] and b to [min,∞).
		return MLE.fit(this,x,new double[]{Math.max(Math.ulp(0.0),min-1),
			Descriptive.max(x)+1},lb,ub);
	}

	@Override
	public double[] mom(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		if(!(min > 0))
		{
			throw new SolverException("Log-uniform","Method of Moments",
				"Non-positive data cannot be fitted.");
		}
		double max = Descriptive.max(x);
		double[] lb = new double[]{0,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY};
		// Uses the same start point and bounds as mle; only the solver differs.
		return MoM.fit(this,x,new double[]{Math.max(Math.ulp(0.0),min-1),
			Descriptive.max(x)+1},lb,ub);
	}

	@Override
	public boolean isValidPars(double[] x)
	{
		return super.isValidPars(x) && 0 < x[0] && x[0] < x[1];
	}

	/**
	 * Computes the parameters from two percentiles: args holds
	 * percentile p1 (in percent) with value r1, then p2 with value r2.
	 */
	public double[] perc2par(double... args)
	{
		double p1 = args[0], r1 = args[1], p2 = args[2], r2 = args[3];
		// The cdf gives p/100 = ln(r/a)/ln(b/a) at both points, and solving that pair yields a and
		// b. This needs p1 ≠ p2 and positive r1 and r2; for example p1=0, r1=2, p2=100, r2=20
		// returns a=2, b=20.
		double a = Math.exp((-Math.log(r1)*p1/100+ Math.log(r1)*p2/100+
			p1/100*Math.log(r1/r2))/(-p1/100+p2/100));
		double b = Math.exp((-Math.log(r1/r2)-Math.log(r1)*p1/100+
			Math.log(r1)*p2/100+p1/100*Math.log(r1/r2))/(-p1/100+p2/100));
		return new double[]{a,b};
	}
	
	/**
	 * A class for metadata about a log-uniform
	 * distribution function
	 */
	public static class LoguMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "logu";

		public LoguMetadata()
		{
			super(KEY, new String[]
				{
					"loguniform",
					"logunif"
				}, "Log-Uniform",
				"Specifies a loguniform distribution with the entered minimum and maximum values.",
				new FunctionParameterMetadata("min","Min",DEFAULT_A,"The minimum value",new BoundaryConditions("0<x"),true),
				new FunctionParameterMetadata("max","Max",DEFAULT_B,"The maximum value",new BoundaryConditions("0<x"),true));
			setInformation("<p>The log-uniform distribution is useful in cases where inputs "+
				"cover large ranges of values, but little is known about their underlying "+
				"distribution. In a loguniform distribution, the logtransformed "+
				"random variable is assumed to be uniformly distributed.</p>"+
				"<p><tt>f(x,a,b) = <br>&nbsp;&nbsp;1/(x*(log(b)-log(a))) for a&lt;=x&lt;=b<br>"+
				"&nbsp;&nbsp;0 otherwise</tt></p>"+
				"<p>support [a &lt;= x &lt;= b]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException
		{
			super.test(parameterValues);
			// After the base test, only the ordering of the two parameters is checked here.
			if((Double) parameterValues[Logu.PARAM_B] <= (Double) parameterValues[Logu.PARAM_A])
			{
				throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
			}
		}
	}
}
