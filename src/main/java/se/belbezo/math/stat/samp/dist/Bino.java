/*
 * Binomial distribution over the whole numbers 0..n with success probability p, with the
 * parameters stored in the order n, p. pdf works in log space with log-gamma terms, cdf maps to an
 * incomplete beta value, and inv adds pdf values upward until each target probability is covered.
 * Moments and mode are closed-form, and mle fits both parameters numerically from non-negative
 * integer data.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Bino extends AbstractDiscreteDistribution {
	/**
	 * Positions in the parameter array, matching the argument order of Bino(int,double).
	 */
	private static final int PARAM_N=0;//n
	private static final int PARAM_P=1;//P

	private static final int DEFAULT_N=5;
	private static final double DEFAULT_P=0.5;

	public Bino(int n,double p){
		super(new Object[]{n,p});
	}
	private static final FunctionDistributionMetadata metadata=new BinoMetadata();
	public Bino(){
	}
	/**
	 * par[0] is cast to int, so a fitted n of 4.7 becomes 4, truncated and not rounded.
	 */
	public Bino(double[] par){
		this((int)par[0],par[1]);
	}
	
	public FunctionDistributionMetadata getMetadata(){
		return metadata;
	}
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double n=getDouble(PARAM_N);
		double p=getDouble(PARAM_P);
		for (int i=0; i<y.length; i++) {
			// Mass is non-zero only on whole numbers 0..n; p==0 and p==1 are handled apart because
			// a log(0) term in the general formula would give NaN.
			if(x[i] >= 0 && x[i] <= n && x[i]==Math.round(x[i])){
				if(p==1){
					y[i]=x[i]==n?1:0;
				}else if(p==0){
					y[i]=x[i]==0?1:0;
				}else{
					// log C(n,x) via log-gamma keeps large n from overflowing; e.g. n=5, x=2,
					// p=0.5 gives C=10 and 10*0.5^5=0.3125.
					double nk = DistUtil.lgammafn(n+1) - 
					            DistUtil.lgammafn(x[i]+1) -
					            DistUtil.lgammafn(n-x[i]+1);
					double lny = nk + x[i]*Math.log(p) + (n - x[i])*Math.log(1-p);
					y[i]=Math.exp(lny);
				}
			}else{
				y[i]=0;
			}
		}
		return y;
	}
	public double[] cdf(double[] x){
		double[] c=new double[x.length];
		double n=getDouble(PARAM_N);
		double p=getDouble(PARAM_P);
		for(int i=0;i<x.length;i++){
			if(x[i]<n && x[i]>0){
				double k=Math.floor(x[i]);
				// Uses P(X<=k)=I_{1-p}(n-k,k+1) with k=floor(x), so x=2.7 counts outcomes 0, 1 and
				// 2.
				c[i]=Gamma.incompleteBeta(n-k,k+1,1-p);
			}else if(x[i]>=n){
				c[i]=1;
			}else if(x[i]==0){
				// At exactly 0 this is (1-p)^n, the chance of no successes.
				c[i]=Math.pow(1-p,n-x[i]);
			}else{
				c[i]=0;
			}
		}
		return c;
	}
	public double[] inv(double[] p){
		double[] r=new double[p.length];
		double n=getDouble(PARAM_N);
		// start at x=0
		double cumdist=pdf(0);
		int count=0;
		// step upwards until the cumulative probability reaches every requested p
		while(true){
			boolean finished=true;
			for(int i=0;i<r.length;i++){
				if(p[i]<1 && p[i]>0){
					// An index advances while the running total is below its target; the 1e-12
					// relative slack keeps rounding in the summed masses from pushing an exact
					// match one step too far. With n=5, p=0.5 and target 0.5 the totals 0.03125,
					// 0.1875, 0.5 leave r=2.
					if(cumdist<p[i]*(1-1e-12)){
						r[i]+=1;
						finished=false;
					}
				}else if(p[i]==0){
					r[i]=0;
				}else if(p[i]==1){
					r[i]=n;
				}else{
					// Probabilities above 1, below 0 or NaN end here and give 0.
					r[i]=0;
				}
			}
			// go to next data point
			count++;
			cumdist=cumdist+pdf(count);
			// The loop stops after a pass where no index advanced, which is the first pass for an
			// empty array.
			if(finished)break;
		}
		return r;
	}
	public double min(){
		return 0;
	}
	public double max(){
		final double n=getDouble(PARAM_N);
		return n;
	}

	public double mode(){
		double n=getDouble(PARAM_N);
		double p=getDouble(PARAM_P);
		// e.g. n=5, p=0.5 gives floor(3)=3.
		return Math.floor((n+1)*p);
	}
	public double mean() {
		double n=getDouble(PARAM_N);
		double p=getDouble(PARAM_P);
		return p*n;
	}
	public double var() {
		final double n=getDouble(PARAM_N);
		final double p=getDouble(PARAM_P);
		return (1-p)*p*n;
	}
	public double skew() {
		final double n=getDouble(PARAM_N);
		final double p=getDouble(PARAM_P);
		return (1-2*p)/Math.sqrt(p*n*(1-p));
	}
	public double kurt() {
		final double n=getDouble(PARAM_N);
		final double p=getDouble(PARAM_P);
		// The trailing +3 makes this plain kurtosis rather than excess kurtosis.
		return (1-6*p*(1-p))/((1-p)*p*n)+3;
	}
	public double[] mle(double[] x) throws SolverException{
		if(!isdiscrete(x)){
			// only integers!
			throw new SolverException("Binomial","Maximum Likelihood","Only integer data can be fitted.");
		}
		if(Descriptive.min(x)>=0){
			double max=Descriptive.max(x);
			double mean=Descriptive.mean(x);
			// Starts at n=max+1 and p=mean/max, so data {1,2,3} start at n=4, p=2/3; n is searched
			// within [0, 2*max].
			double[] start=new double[]{max+1,mean/max};
			double[] lb=new double[]{0,0};
			double[] ub=new double[]{2*max,Double.POSITIVE_INFINITY};
			return MLE.fit(this,x,start,lb,ub);
		}else{
			throw new SolverException("Binomial","Maximum Likelihood","Negative data cannot be fitted.");		
		}
	}

	/**
	 * Metadata of the binomial distribution
	 */
	public static class BinoMetadata extends FunctionDistributionMetadata{
		public static final String KEY="bino";

		public BinoMetadata(){
			super(
				KEY
				, new String[]{
					"binomial"
				}
				, "Binomial"
				, "Specifies an binomial distribution with the entered number of trials n and probability of success P."
				, new FunctionParameterMetadata("n", "Trials", new Integer(DEFAULT_N), "Number of trials", new BoundaryConditions("0<=x"))
				, new FunctionParameterMetadata("P", "Probability", new Double(DEFAULT_P), "Probability of sucess", new BoundaryConditions("0<=x<=1")).altKeys("p")
			);			
			setInformation(
			  "<p>In probability theory and statistics, the binomial distribution is the discrete probability distribution of the number of successes in a sequence of n independent yes/no experiments, each of which yields success with probability p. Such a success/failure experiment is also called a Bernoulli experiment or Bernoulli trial. In fact, when n = 1, the binomial distribution is a Bernoulli distribution. The binomial distribution is the basis for the popular binomial test of statistical significance.</p>"
			  +"<p>An elementary example is this: Roll a standard die ten times and count the number of sixes. The distribution of this random number is a binomial distribution with n = 10 and p = 1/6.</p>"
			  +"<p>As another example, assume 5% of a very large population to be green-eyed. You pick 100 people randomly. The number of green-eyed people you pick is a random variable X which follows a binomial distribution with n = 100 and p = 0.05.</p>"
			  +"<p>The probability of getting exactly x successes is given by the probability mass function:</p><p><tt>f(x,n,p) = (n) \"over\" (x) * p^x*(1-p)^(n-x)<tt></p><p>support [x = 0,...,n]</p>"
			  +"<br>"
			);
		}
		
		/* (non-Javadoc)
		 * @see se.belbezo.math.common.FunctionDistributionMetadata#test(java.lang.Object[])
		 */
		@Override
		public void test(Object...parameterValues)throws IllegalArgumentException{
			super.test(parameterValues);
		}
	}

}
