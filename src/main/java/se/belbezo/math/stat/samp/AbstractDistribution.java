package se.belbezo.math.stat.samp;

import java.util.Arrays;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEMemoryWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.ODE45;

/**
 * 
 *	Abstract base class for distributions defined by the interface.
 *	Each distribution object holds its own parameters. Each parameter
 *	is an object in order to allow different classes to be used.
 *
 */
public abstract class AbstractDistribution implements IDistribution, Cloneable
{
	/**
	 * 
	 * A static metadata of the lower truncation point.
	 */
	public static final FunctionParameterMetadata<Double> TR_MIN_METADATA=new FunctionParameterMetadata<Double>("trmin", "Lower trunc", Double.NEGATIVE_INFINITY, "");
	
	
	/**
	 * 
	 * A static metadata of the upper truncation point.
	 */
	public static final FunctionParameterMetadata<Double> TR_MAX_METADATA=new FunctionParameterMetadata<Double>("trmax", "Upper trunc", Double.POSITIVE_INFINITY, "");

	/**
	 * 
	 * A static metadata of the shift.
	 */
	public static final FunctionParameterMetadata<Double> SHIFT_METADATA=new FunctionParameterMetadata<Double>("shift", "Shift", 0.0, "");

	/**
	 * 
	 * The lower truncation point of the distribution or - Inf if not truncated.
	 */
	protected double trMin=TR_MIN_METADATA.getDefaultValue(); 
	
	/**
	 * 
	 * The upper truncation point of the distribution or Inf if not truncated.
	 */
	protected double trMax=TR_MAX_METADATA.getDefaultValue(); 
	
	
	/**
	 * 
	 * The shift of the distribution.
	 */
	protected double shift=0.0;
	
	/**
	 * 
	 * The importance sampling function used
	 */
	protected SampUtil.IMPORTANCE_SAMPLING_TYPE impSamplType=SampUtil.IMPORTANCE_SAMPLING_TYPE.NONE;
	
	/**
	 * 
	 * The importance sampling parameter
	 */
	protected double impSamplA=1.0;
	
	
	/**
	* Function parameters
	*/
	private Object[] par;

	
	
	/**
	 * Creates the distribution and loads default parameter values.
	 */
	public AbstractDistribution()
	{
		this(null);
	}

	
	/**
	 * 
	 * Creates the distribution with given fixed parameter values.
	 * If par is null, the default parameter values are loaded
	 * 
	 * @param par the fixed values of the distribution parameters.
	 * Number of parameters of the distribution and length of par must be equal. 
	 * 
	 */
	public AbstractDistribution(Object... par)
	{
		int n = getMetadata().getNumberOfParameters();
		this.par = new Object[n];
		for( int i=0 ; i<n ; i++ )
		{
			this.par[i] = getMetadata().getParameterMetadata(i).getDefaultValue();
		}
		if (par!=null)
		{
			for( int i=0 ; i<par.length ; i++ )
			{
				setPar(par[i], i);
			}
		}
	}
	
	
	@Override
	public double getPlotMin() 
	{
		if (Double.valueOf(min()).isInfinite())
		{
			return inv(0.00005);
		}
		else
		{
			return min();
		}
	}
	

	@Override
	public double getPlotMax() 
	{
		if (Double.valueOf(max()).isInfinite())
		{
			return inv(0.99995);
		}
		else
		{
			return max();
		}
	}
	
	
	/**
	 * Sets the lower truncation point (default -Inf).
	 * 
	 * @param trMin the lower truncation point
	 */
	@Override
	public void setTrMin(double trMin)
	{
		this.trMin=trMin;
	}
	
	
	/**
	 * Gets the lower truncation point (default -Inf).
	 * 
	 * @return the lower truncation point
	 */
	@Override
	public double getTrMin()
	{
		return trMin;
	}
	

	/**
	 * Sets the upper truncation point (default Inf).
	 * 
	 * @param trMax the upper truncation point
	 */
	@Override
	public void setTrMax(double trMax)
	{
		this.trMax=trMax;
	}
	
	
	/**
	 * Gets the upper truncation point (default Inf).
	 * 
	 * @return the upper truncation point
	 */
	@Override
	public double getTrMax()
	{
		return trMax;
	}
	
	
	@Override
	public void setShift(double shift)
	{
		this.shift=shift;
	}
	

	@Override
	public double getShift()
	{
		return shift;
	}


	@Override
	public void setImpSamplType(SampUtil.IMPORTANCE_SAMPLING_TYPE impSamplType)
	{
		this.impSamplType=impSamplType;
	}
	
	
	@Override
	public SampUtil.IMPORTANCE_SAMPLING_TYPE getImpSamplType()
	{
		return impSamplType;
	}
	
	
	@Override
	public void setImpSamplA(double impSamplA)
	{
		this.impSamplA=impSamplA;
	}
	
	
	@Override
	public double getImpSamplA()
	{
		return impSamplA;
	}
	
	
	/**
	 * 
	 * Number of parameters for the distribution.
	 * 
	 * @return number of parameters.
	 */
	@Override
	public int nPar()
	{
		return par.length;
	}
	

	/**
	 * 
	 * Sets the parameter of the distribution object with number i.
	 * 
	 * @param par the parameter value
	 * @param i the parameter to change (zero based index).
	 */
	@Override
	public void setPar(Object par, int i)
	{
		this.par[i] = par;
	}
	
	
	@Override
	public void setPars(Object... pars)
	{
		this.par=new Object[pars.length];
		for (int i = 0; i < pars.length; i++)
		{
			setPar(pars[i], i);
		}
	}
	
	
	@Override
	public void setPar(Object par, String parName)
	{
		int index = getParameterIndex(parName);
		if (index!=-1)
		{
			setPar(par, index);
		}
	}

	
	/**
	 * 
	 * Gets all parameters of the distribution object.
	 * @return parameters of the distribution.
	 */
	@Override
	public Object[] getPars()
	{
		return par;
	}
	
	
	/**
	 * 
	 * Gets a parameter of the distribution object. Index must be zero based!
	 * For point distributions there could be no parameters,
	 * and null will be returned. Provide zero for the index in that case.
	 * If index is not found, null is returned too.
	 * 
	 * @param i index of the parameter (the first-zero).
	 * 
	 * @return the parameter
	 * 
	 */
	@Override
	public Object getPar(int i)
	{
		if (i >= 0 && i < par.length)
		{
			return par[i];
		}
			
		return null;
	}

	
	/**
	 * 
	 * Gets a parameter of the distribution object cast to Double instance.
	 * 
	 * @param i index of the parameter (the first-zero).
	 * 
	 * @return the parameter, or null if the parameter is null
	 * 
	 */
	public Double getDouble(int i)
	{
		if (par[i]==null)
		{
			return null;
		}
		
		if (par[i] instanceof Number)
		{
			return ((Number)par[i]).doubleValue();
		}
		
		throw new IllegalArgumentException("Cannot convert to double");
	}

	
	/**
	 * 
	 * Gets a parameter of the distribution object cast to Boolean instance.
	 * 
	 * @param i index of the parameter (the first-zero).
	 * 
	 * @return the parameter, or null if the parameter is null
	 * 
	 */
	public Boolean getBoolean(int i)
	{
		if (par[i]==null)
		{
			return null;
		}
		
		if (par[i] instanceof Boolean)
		{
			return (Boolean) par[i];
		}
		
		throw new IllegalArgumentException("Cannot convert to boolean");
	}

	
	/**
	 * 
	 * Gets a parameter of the distribution object cast to Integer instance.
	 * 
	 * @param i index of the parameter (the first-zero).
	 * 
	 * @return the parameter, or null if the parameter is null
	 * 
	 */
	public Integer getInt(int i)
	{
		if (par[i]==null)
		{
			return null;
		}
		
		if (par[i] instanceof Number)
		{
			return ((Number)par[i]).intValue();
		}
		
		throw new IllegalArgumentException("Cannot convert to integer");
	}
	
	
	@Override
	public Object getPar(String parName)
	{
		int i=getParameterIndex(parName);
		return getPar(i);
	}
	

	/**
	 * Gets the index of the parameter
	 * 
	 * @param parName the parameter key
	 * @return the index, -1 if the parameter is not defined
	 */
	public int getParameterIndex(String parName)
	{
		FunctionDistributionMetadata metadata=getMetadata();
		int n=metadata.getNumberOfParameters();
		
		for (int i = 0; i < n; i++)
		{
			if (parName.equalsIgnoreCase(getParName(i)))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	
	
	@Override
	public String getParName(int i)
	{
		return getMetadata().getParameterMetadata(i).getKey();
	}
	

	/*
	 * FUNCTIONS --------------------------------------------------------------
	 */

	@Override
	public double max()
	{
		return Double.POSITIVE_INFINITY;
	}
	
	
	@Override
	public double min()
	{
		return Double.NEGATIVE_INFINITY;
	}
	

	@Override
	public double mean()
	{
		return Double.NaN;
	}
	

	@Override
	public double var()
	{
		return Double.NaN;
	}
	
	
	/**
	 * 
	 * The moment calculation by integrating the pdf-weighted moment function.
	 */
	protected double moment(int moment)
	{
		double alpha=5.0e-7;
		double min=min();
		double max=max();
		
		if (Double.isInfinite(min))
		{
			min=inv(alpha);
		}
		
		if (Double.isInfinite(max))
		{
			max=inv(1-alpha);
		}
		
		ODEMemoryWriter writer=new ODEMemoryWriter(1, 1);
		ODE45 solver=new ODE45(new Moment(moment), writer, new double[] {min, max}, new double[] {0.0});
		solver.setAbsTol(new double[] {1.0e-10});
		solver.setRelTol(1.0e-5);
		
		try
		{
			solver.solve();
			return writer.getLastRow()[1];
		}
		catch (SolverException e)
		{
			return Double.NaN;
		}
	}
	
	
	
	/**
	 * 
	 * The ODE with moment calculations.
	 *
	 */
	private class Moment implements ODE
	{
		double mean=0.0;
		int moment;
		
		public Moment(int moment)
		{
			this.moment=moment;
			if (moment>1)
			{
				mean=AbstractDistribution.this.mean();
			}
		}

		@Override
		public double[] feval(double t, double[] x)
		{
			return new double[] {Math.pow(t-mean, moment)*AbstractDistribution.this.pdf(t)};
		}

		@Override
		public void outputFcn(double time, double[] y) {}

		@Override
		public void acceptedFcn(double time, double[] y) {}
	}
	
	
	@Override
	public double skew()
	{
		/* SK = E[ (X-mean)^3 ] / VAR^(3/2) */
		return Double.NaN;
	}
	
	
	@Override
	public double kurt()
	{
		/* KU = E[ (X-mean)^4 ] /VAR^2 */
		return Double.NaN;
	}
	

	/**
	 * 
	 * The entropy is not available by default.
	 * 
	 */
	@Override
	public double entropy()
	{
		return Double.NaN;
	}
	

	@Override
	public double median()
	{
		return inv(0.5);
	}
	

	@Override
	public double mode()
	{
		return Double.NaN;
	}
	
	
	@Override
	public double std()
	{
		return Math.sqrt(var());
	}
	
	
	@Override
	public double cv()
	{ 
		return  (double)std() / (double)mean();
	}
	
	
	@Override
	public double range()
	{
		return max()-min();
	}

	
	@Override
	public boolean isValidPars(double[] x)
	{
		if (x == null || x.length != nPar())
		{
			return false;
		}
		
		for (int i = 0; i < x.length; i++)
		{
			if (Double.isInfinite(x[i]) || Double.isNaN(x[i]))
			{
				return false;
			}
		}
		
		return true;
	}

	
	@Override
	public double pdf(double x)
	{
		return pdf(new double[] { x })[0];
	}
	

	@Override
	public double cdf(double x)
	{
		return cdf(new double[] { x })[0];
	}
	

	@Override
	public double inv(double x)
	{
		return inv(new double[] { x })[0];
	}
	
	
	@Override
	public double survival(double x)
	{
		return 1.0-cdf(x);
	}


	@Override
	public double[] survival(double[] x)
	{
		double[] s=cdf(x);
		
		for (int i = 0; i < s.length; i++)
		{
			s[i]=1.0-s[i];
		}

		return s;
	}


	@Override
	public double hazard(double x)
	{
		double c=cdf(x);
		
		if (c!=1.0)
		{
			return pdf(x)/(1.0-c);
		}
		else //Very unlikely but may happen
		{
			return Double.POSITIVE_INFINITY;
		}
	}


	@Override
	public double[] hazard(double[] x)
	{
		double[] c=cdf(x);
		double[] p=pdf(x);
		
		for (int i = 0; i < c.length; i++)
		{
			if (c[i]!=1.0)
			{
				c[i]=p[i]/(1.0-c[i]);
			}
			else //Very unlikely but may happen
			{
				c[i]=Double.POSITIVE_INFINITY;
			}
		}

		return c;
	}


	@Override
	public double chazard(double x)
	{
		return -Math.log(1.0-cdf(x));
	}
	
	
	@Override
	public double[] chazard(double[] x)
	{
		double[] ch=cdf(x);
		
		for (int i = 0; i < ch.length; i++)
		{
			ch[i]=-Math.log(1-ch[i]);
		}

		return ch;
	}
	
	
	/**
	 * 
	 * Adds a number to a vector.
	 * 
	 * @param x the vector
	 * @param y the number to add to the vector
	 * 
	 * @return the result vector, modified input!
	 * @category math.internal.functions
	 */
	protected double[] add2Vector(double[] x, double y)
	{
		for (int i = 0; i < x.length; i++)
		{
			x[i]+=y;
		}
		return x;
	}
	
	
	
	@Override
	public FunctionDistributionMetadata getMetadata()
	{
		return null;
	}
	
	
	@Override
	public String getExpression()
	{
		FunctionMetadata md=getMetadata();
		Object[] pars=getPars();
		
		String s=md.getDisplayName()+"(";
		
		for (int k = 0; k < pars.length; k++)
		{
			s+=md.getParameterMetadata(k).getName()+" = "+pars[k];
			if (k<pars.length-1)
			{
				s+=", ";
			}
		}
		
		s+=")";;
		
		return s;
	}
	
	
	/**
	 * 
	 * Compares two distributions. If they are the same, true is returned
	 * otherwise false.
	 * 
	 * @param rhs the distribution to comparet to
	 * @return true if distributions are exactly the same, otherwise false
	 */
	public boolean equals(IDistribution rhs)
	{
		if (this.getMetadata().getKey().equals(rhs.getMetadata().getKey())==false)
		{
			return false;
		}
		
		return Arrays.equals(this.getPars(), rhs.getPars());
	}
	
	
	/**
	 * 
	 * Gives initial parameter estimates for the parameters of the
	 * distribution. This default returns null.
	 * 
	 * @param x the data samples to fit
	 * @return the initial parameter estimates, or null
	 */
	public double[] fit(double[] x)
	{
		return null;
	}

	
	@Override
	public double[] mle(double[] x) throws SolverException
	{
		throw new SolverException(getMetadata().getDisplayName(), "Maximum Likelihood", "Not implemented");
	}
	
	
	@Override
	public double[] mom(double[] x) throws SolverException
	{
		throw new SolverException(getMetadata().getDisplayName(), "Method of Moments", "Not implemented");
	}

	
	@Override
	public IDistribution clone()
	{
		try
		{
			AbstractDistribution copy = (AbstractDistribution) super.clone();
			copy.par = par.clone();
			return (IDistribution) copy;
		} 
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
