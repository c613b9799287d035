/*
 * Bradford distribution on the interval [min,max] with shape b, stored in the order b, min, max.
 * pdf, cdf and inv are closed-form, inv solving the cdf formula for x, and the moments are
 * formulas in b and the interval width. mle and mom fit all three parameters from the same start
 * and bounds, and both isValidPars and the metadata test require min<max and a non-zero b.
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

/**
 * Bradford distribution
 */
public class Brad extends AbstractContinuousDistribution {
	private static final int PARAM_B=0;
	private static final int PARAM_MIN=1;
	private static final int PARAM_MAX=2;

	private static final double DEFAULT_B=1;
	private static final double DEFAULT_MIN=0;
	private static final double DEFAULT_MAX=1;

	public Brad(double b,double min,double max){
		super(new Double[]{b,min,max});
	}
	private static final FunctionDistributionMetadata metadata=new BradMetadata();
	public Brad(){
	}
	public Brad(double[] par){
		this(par[0],par[1],par[2]);
	}
	
	public FunctionDistributionMetadata getMetadata(){
		return metadata;
	}
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		for (int i=0; i<y.length; i++) {
			if(x[i]<=max && x[i]>=min){
				// With b=1 on [0,1] the density is 1/ln2≈1.443 at x=0 and ≈0.721 at x=1, so for
				// b>0 mass gathers near min.
				y[i]=b/(Math.log(1+b)*(max-min+b*(x[i]-min)));
			}else{
				y[i]=0;
			}
		}
		return y;
	}
	public double[] cdf(double[] x){
		double[] p=new double[x.length];
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		for(int i=0;i<p.length;i++){
			if(x[i]<max && x[i]>min){
				// With b=1 on [0,1], x=0.5 gives ln1.5/ln2≈0.585.
				p[i]=Math.log(1+b*(x[i]-min)/(max-min))/Math.log(1+b);
			}else if(x[i]>=max){
				p[i]=1;
			}else{
				p[i]=0;
			}
		}
		return p;
	}
	public double[] inv(double[] p){
		double[] r=new double[p.length];
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		for(int i=0;i<r.length;i++){
			if(p[i]<1 && p[i]>0){
				// Solves the cdf formula for x: p=0.585 with b=1 on [0,1] gives 2^0.585-1≈0.5
				// back. Values outside [0,1] or NaN give NaN.
				r[i]=min+(max-min)*(Math.pow(1+b,p[i])-1)/b;
			}else if(p[i]==0){
				r[i]=min;
			}else if(p[i]==1){
				r[i]=max;
			}else{
				r[i]=Double.NaN;
			}
		}
		return r;
	}
	public double min(){
		double min=getDouble(PARAM_MIN);
		return min;
	}
	public double max(){
		double max=getDouble(PARAM_MAX);
		return max;
	}
	public double mean(){
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		// With b=1 on [0,1] this is (1-ln2)/ln2≈0.443, left of the midpoint as the density falls.
		return (b*(max-min)+Math.log(1+b)*(min*(1+b)-max))/(b*Math.log(1+b));
	}
	public double var(){
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		double k=Math.log(1+b);
		// Scales with the squared width; b=1 on [0,1] gives about 0.083.
		return Math.pow(max-min,2)*(b*(k-2)+2*k)/(2*b*Math.pow(k,2));
	}
	public double mode(){
		double b=getDouble(PARAM_B);
		double min=getDouble(PARAM_MIN);
		double max=getDouble(PARAM_MAX);
		// For b>0 the density falls across the interval and for -1<b<0 it rises, so the peak is at
		// one end.
		if(b>0){
			return min;
		}else{
			return max;
		}
	}
	/**
	 * Depends on b only, since moving or stretching the interval leaves skewness unchanged.
	 */
	public double skew(){
		double b=getDouble(PARAM_B);
		double k=Math.log(1+b);
		return (Math.sqrt(2)*(12*b*b-9*k*b*(b+2)+2*k*k*(b*(b+3)+3)))/
		       (Math.sqrt(b*(b*(k-2)+2*k))*(3*b*(k-2)+6*k));
	}
	/**
	 * Also depends on b only; the trailing +3 gives plain rather than excess kurtosis.
	 */
	public double kurt(){
		double b=getDouble(PARAM_B);
		double k=Math.log(1+b);
		return
		(b*b*b*(k-3)*(k*(3*k-16)+24)+12*k*b*b*(k-4)*(k-3)+
		 6*b*k*k*(3*k-14)+12*k*k*k)/(3*b*Math.pow(b*(k-2)+2*k,2))+3;
	}
	public double[] mle(double[] x) throws SolverException{
		double min=Descriptive.min(x);
		double max=Descriptive.max(x);
		// Bounds keep every observation inside the fitted interval, min at most the data minimum
		// and max at least the data maximum; data {2,5} start at b=1, min=1, max=6.
		double[] start=new double[]{1,min-1,max+1};
		double[] lb=new double[]{-1,Double.NEGATIVE_INFINITY,min};
		double[] ub=new double[]{Double.POSITIVE_INFINITY,max,Double.POSITIVE_INFINITY};
		return MLE.fit(this,x,start,lb,ub);
	}
	public double[] mom(double[] x) throws se.belbezo.math.ode.SolverException{
		double min=Descriptive.min(x);
		double max=Descriptive.max(x);
		// Same start and bounds as mle, solved by matching moments instead.
		double[] start=new double[]{1,min-1,max+1};
		double[] lb=new double[]{-1,Double.NEGATIVE_INFINITY,min};
		double[] ub=new double[]{Double.POSITIVE_INFINITY,max,Double.POSITIVE_INFINITY};
		return MoM.fit(this,x,start,lb,ub);
	}
	public boolean isValidPars(double[] x){
		// Adds min<max, b>-1 and b!=0 to the superclass check; b=0 makes ln(1+b) and b zero in the
		// formulas.
		return super.isValidPars(x) && x[1]<x[2] && -1<x[0] && 0!=x[0];
	}
	/**
	 * Metadata of the Bradford distribution
	 */
	public static class BradMetadata extends FunctionDistributionMetadata{
		public static final String KEY="brad";

		public BradMetadata(){
			super(
				KEY
				, new String[]{
					"bradford"
				}
				, "Bradford"
				, "Specifies an bradford distribution with the entered shape parameter b."
				, new FunctionParameterMetadata("b", "Shape", new Double(DEFAULT_B), "Shape", new BoundaryConditions("-1<x"))
				, new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_MIN), "The minimum value", true)
				, new FunctionParameterMetadata("max", "Max", new Double(DEFAULT_MAX), "The maximum value", true)
			);			
		}
		
		/* (non-Javadoc)
		 * @see se.belbezo.math.common.FunctionDistributionMetadata#test(java.lang.Object[])
		 */
		@Override
		public void test(Object...parameterValues)throws IllegalArgumentException{
			super.test(parameterValues);
			// Values are cast to Double, so the parameters must arrive as Double objects.
			if(( (Double) parameterValues[2]).doubleValue()<=((Double)parameterValues[1]).doubleValue()){
				throw new IllegalArgumentException("The maximum value must be larger than the minimum value");								
			}
			if(( (Double) parameterValues[0]).doubleValue()==0){
				throw new IllegalArgumentException("Shape parameter cannot be 0");								
			}
		}
	}
}
