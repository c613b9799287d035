/*
 * Log-triangular distribution on [a,b] with mode c, in which ln x follows a triangular law through
 * ln a, ln c and ln b. Each evaluation method reads the three parameters from the base class by
 * index, precomputes their logs and applies the matching piece of the density, cdf or inverse to
 * each element. fit, mle and mom derive a parameter triple from a sample. mle and mom pass a start
 * point and box bounds to the shared MLE and MoM solvers, which call back into this object.
 * LogtMetadata supplies the names and defaults and checks the ordering a ≤ c ≤ b with a < b.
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

public class Logt extends AbstractContinuousDistribution
{
	/**
	 * Indices into the parameter array; fit, mle and mom return their values in this same order:
	 * min, max, mode.
	 */
	public static final int PARAM_A = 0;
	public static final int PARAM_B = 1;
	public static final int PARAM_C = 2;

	private static final double DEFAULT_A = 1.0;
	private static final double DEFAULT_B = 10.0;
	private static final double DEFAULT_C = 5.0;

	/**
	 * One instance is shared by every Logt and returned by getMetadata.
	 */
	private static final FunctionDistributionMetadata metadata = new LogtMetadata();

	public Logt(double a, double b, double c)
	{
		super(new Object[]{a,b,c});
	}

	public Logt()
	{
	}
	
	public Logt(final double[] par)
	{
		this(par[0],par[1],par[2]);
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
		double c = getDouble(PARAM_C);
		double loga = Math.log(a),logb = Math.log(b),logc = Math.log(c);

		for(int i = 0; i < y.length; i++)
		{
			// Rising piece on (a,c]; the a != c test keeps logc-loga from being a zero
			// denominator, and when a equals c every x in (a,b] falls through to the second branch
			// instead.
			if(x[i] > a && x[i] <= c && a != c)
			{
				y[i] = 1/x[i] * (2*(Math.log(x[i])-loga)/(logc-loga)/(logb-loga));
			}
			else if(x[i] > a && x[i] > c && x[i] <= b && b != c)
			{
				y[i] = 1/x[i] * (2*(logb-Math.log(x[i]))/(logb-logc)/(logb-loga));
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
		double c = getDouble(PARAM_C);

		double loga = Math.log(a),logb = Math.log(b),logc = Math.log(c);

		for(int i = 0; i < p.length; i++)
		{
			// Both pieces meet at x = c with value ln(c/a)/ln(b/a); for the defaults a=1, b=10,
			// c=5 that is about 0.699.
			if(x[i] >= a && x[i] <= c)
			{
				p[i] = Math.pow(Math.log(x[i])-loga,2)/((logc-loga)*(logb-loga));
			}
			else if(x[i] > c && x[i] <= b)
			{
				p[i] = 1-Math.pow(logb-Math.log(x[i]),2)/((logb-loga)*(logb-logc));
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
		double[] r = new double[p.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);
		double loga = Math.log(a),logb = Math.log(b),logc = Math.log(c);

		for(int i = 0; i < r.length; i++)
		{
			// Only the open interval is inverted here; exact 0 and 1 map to the bounds below, and
			// any other value, including NaN, yields NaN.
			if(p[i] < 1.0 && p[i] > 0.0)
			{
				// The split point is cdf(c) = ln(c/a)/ln(b/a), so each branch inverts its own cdf
				// piece; with the defaults and p=0.5 (below 0.699) the result is
				// exp(sqrt(ln10·ln5·0.5)) ≈ 3.90.
				if(p[i] < (logc-loga)/(logb-loga))
				{
					r[i] = Math.exp(loga+Math.sqrt((logb-loga)*(logc-loga)*p[i]));
				}
				else
				{
					r[i] = Math.exp(logb-Math.sqrt((logb-loga)*(logb-logc)*(1-p[i])));
				}
			}
			else if(p[i] == 0.0)
			{
				r[i] = a;
			}
			else if(p[i] == 1.0)
			{
				r[i] = b;
			}
			else
			{
				r[i] = Double.NaN;
			}
		}
		return r;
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
		double c = getDouble(PARAM_C);
		// d1 and d2 are the log-ratio products that normalise the rising and falling pieces of the
		// density.
		double d1 = Math.log(b/a)*Math.log(c/a);
		double d2 = Math.log(b/a)*Math.log(b/c);
		return 2/d1 * (a+c*(Math.log(c/a)-1))+2/d2 * (b+c*(Math.log(c/b)-1));
	}

	@Override
	public double var()
	{
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);
		double d1 = Math.log(b/a)*Math.log(c/a);
		double d2 = Math.log(b/a)*Math.log(b/c);
		double m = mean();
		// The second raw moment summed over both pieces, minus the squared mean.
		return 2/d1 * (a*a/4+c*c/2*(Math.log(c/a)-0.5))
			+2/d2 * (b*b/4+c*c/2*(Math.log(c/b)-0.5))-m*m;
	}

	@Override
	public double mode()
	{
		double min = min();
		double c = getDouble(PARAM_C);
		// When c equals the minimum the rising piece is empty, so the bound itself is returned.
		if(c == min)
		{
			return min;
		}
		// Grid search for the maximum of the pdf between min and c
		final int n = 1000;
		// On (a,c] the density is proportional to ln(x/a)/x, which peaks at x = a·e, so the
		// maximum can lie inside the interval; with a=1, c=5 the grid of 1000 steps settles near
		// 2.718. Above c the density only falls, so searching [a,c] is enough.
		double dx = (c-min)/n;

		double x = min;
		double maxpdf = pdf(x);
		for(double i = min+dx; i <= c; i = i+dx)
		{
			double pdf = pdf(i);
			if(pdf > maxpdf)
			{
				maxpdf = pdf;
				x = i;
			}
		}
		return x;
	}

	@Override
	public double[] fit(final double[] x)
	{
		double a = Descriptive.min(x);
		double b = Descriptive.max(x);
		double m = Descriptive.mean(x);
		// Solves the triangular mean relation m = (a+b+c)/3 for c and clamps it into [a,b]; a
		// sample with min 1, max 10 and mean 5 gives c = 4.
		double c = Math.min(Math.max(m*3-a-b,a),b);
		return new double[]{a,b,c};
	}

	@Override
	public double[] mle(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		// The negated test also rejects a NaN minimum, since logs of non-positive data are
		// undefined.
		if(!(min > 0))
		{
			throw new SolverException("Log-triangular","Maximum Likelihood",
				"Non-positive data cannot be fitted.");
		}
		double max = Descriptive.max(x);
		// a starts at min-1 but no lower than min(max/1e6, 1e-6): for min 2 and max 10 that gives
		// a=1, b=11 and c at the sample mean. The bounds keep a ≤ max, b ≥ min and c within
		// [min,max].
		double[] start = new double[]{Math.max(Math.min(max/1e6,1e-06),min-1),
			max+1,Descriptive.mean(x)};
		double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY,max};
		return MLE.fit(this,x,start,lb,ub);
	}

	@Override
	public double[] mom(final double[] x) throws SolverException
	{
		double min = Descriptive.min(x);
		if(!(min > 0))
		{
			throw new SolverException("Log-triangular","Method of Moments",
				"Non-positive data cannot be fitted.");
		}
		double max = Descriptive.max(x);
		// Uses the same start point and bounds as mle; only the solver differs.
		double[] start = new double[]{Math.max(Math.min(max/1e6,1e-06),min-1),
			max+1,Descriptive.mean(x)};
		double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY,max};
		return MoM.fit(this,x,start,lb,ub);
	}

	@Override
	public boolean isValidPars(double[] x)
	{
		// Adds 0 < a < b and a ≤ c ≤ b to the base check; x is ordered a, b, c.
		return super.isValidPars(x) && 0 < x[0] && x[0] < x[1]
			&& x[0] <= x[2] && x[2] <= x[1];
	}

	/**
	 * A class for metadata about a log-triangular
	 * distribution function
	 */
	public static class LogtMetadata extends FunctionDistributionMetadata
	{
		public static final String KEY = "logt";

		public LogtMetadata()
		{
			super(KEY, new String[]
				{
					"logtriangular",
					"logtriang"
				}, "Log-Triangular",
				"Specifies a logtriangular distribution with three points - a minimum, most likely and maximum.",
				new FunctionParameterMetadata("min","Min",DEFAULT_A,"The minimum value",new BoundaryConditions("0<x"),true),
				new FunctionParameterMetadata("max","Max",DEFAULT_B,"The maximum value",new BoundaryConditions("0<x"),true),
				new FunctionParameterMetadata("mode","Mode",DEFAULT_C,"The most likely value",new BoundaryConditions("0<x"),true));
			setInformation("<p>In probability theory and statistics, the log-triangular "+
				"distribution is a continuous probability distribution with lower limit " +
				"a, mode c and upper limit b.</p>"+
				"<p><tt>f(x,a,b,c) =<br>&nbsp;&nbsp;2*log(x/a)/(log(b/a)*log(c/a)) for a&ltx&lt;=c<br>"+
				"&nbsp;&nbsp;2*log(b/x)/(log(b/a)*log(b/c)) for c&lt;x&lt;b<br>"+
				"&nbsp;&nbsp;0 otherwise.</tt></p>"+
				"<p>support [0 &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException
		{
			super.test(parameterValues);
			// Values arrive boxed in index order; a value that is not a Double makes the cast
			// throw ClassCastException.
			if((Double) parameterValues[Logt.PARAM_C] < (Double) parameterValues[Logt.PARAM_A])
			{
				throw new IllegalArgumentException("The mode must be greater or equal to the lower bound");
			}
			if((Double) parameterValues[Logt.PARAM_C] > (Double) parameterValues[Logt.PARAM_B])
			{
				throw new IllegalArgumentException("The mode must be lower or equal to the upper bound");
			}
			if((Double) parameterValues[Logt.PARAM_B] <= (Double) parameterValues[Logt.PARAM_A])
			{
				throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
			}
		}
	}
}
