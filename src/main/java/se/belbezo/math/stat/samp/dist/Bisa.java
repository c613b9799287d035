/*
 * Birnbaum-Saunders distribution with scale beta and shape gamma, computed by a fatigue life
 * distribution (Fali) fixed at location 0. setPar writes each value both here and to the delegate
 * at index i+1, keeping the two in step, while pdf, cdf, inv, mean and var just forward. mle
 * starts from the closed-form moment estimates of mom.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Birnbaum-Saunders distribution, also known as the fatigue life distribution
 */
public class Bisa extends AbstractContinuousDistribution {
	private static final int PARAM_BETA=0;
	private static final int PARAM_GAMMA=1;

	private static final double DEFAULT_BETA=1;
	private static final double DEFAULT_GAMMA=0.5;

	public Bisa(double beta,double gamma){
		super(new Object[]{beta,gamma});
	}
	private static final FunctionDistributionMetadata metadata=new BisaMetadata();
	public Bisa(){
	}
	public Bisa(double[] par){
		this(par[0],par[1]);
	}

	public FunctionDistributionMetadata getMetadata(){
		return metadata;
	}
	/**
	 * Parameters must go through this method for the delegate to see them; beta at index 0 lands
	 * at Fali index 1, behind the location.
	 */
	public void setPar(Object par,int i){
		super.setPar(par,i);
		// the delegate has a location parameter first, so indices are shifted by one
		getFali().setPar(par,i+1);
	}
	// fatigue life distribution with location 0 that does the actual calculations
	Fali fali;
	/**
	 * Created on first use with location 0 and the default beta and gamma, so results follow those
	 * defaults until setPar runs.
	 */
	private Fali getFali(){
		if(this.fali==null){
			this.fali=new Fali(0,DEFAULT_BETA,DEFAULT_GAMMA);
		}
		return this.fali;
	}
	public double[] pdf(double[] x) {
		return getFali().pdf(x);
	}
	public double[] cdf(double[] x){
		return getFali().cdf(x);
	}
	public double[] inv(double[] p){
		return getFali().inv(p);
	}
	public double min(){
		return 0;
	}
	public double mean(){
		return getFali().mean();
	}
	public double var(){
		return getFali().var();
	}
	public double[] mle(double[] x) throws se.belbezo.math.ode.SolverException{
		if(Descriptive.min(x)>0){
			// Start values come from mom(x), and only lower bounds of 0 are given for beta and
			// gamma.
			return MLE.fit(this,x,mom(x),new double[]{0,0});
		}else{
			throw new SolverException("Fatigue Life","Maximum Likelihood","Only data larger than 0 can be fitted.");
		}
	}
	public double[] mom(double[] x) throws se.belbezo.math.ode.SolverException{
		if(Descriptive.min(x)>0){
			double m=Descriptive.mean(x);
			double v=Descriptive.var(x);
			double m2=m*m;
			double beta,gamma;
			// Inverts the sample mean m and variance v in closed form; the shared term
			// (2v+2m*sqrt(m^2+3v)-2m^2)/(v-5m^2) equals -gamma^2, which gamma below and beta here
			// both use.
			beta=0.16666666666666666*(2*v+6*m2-1*v*(2*v+2*m*Math.sqrt(m2+3*v)-2*m2)/(v-5*m2)+5*m2*(2*v+2*m*Math.sqrt(m2+3*v)-2*m2)/(v-5*m2))/m;
			gamma=Math.sqrt(-(1*(2*v+2*m*Math.sqrt(m2+3*v)-2*m2))/(v-5*m2));
			return new double[]{beta,gamma};
		}else{
			// Zero or negative observations are rejected before any moment is used.
			throw new SolverException("Fatigue Life","Method of Moments","Only data larger than 0 can be fitted.");
		}
	}
	/**
	 * Birnbaum Saunders distribution
	 */
	public static class BisaMetadata extends FunctionDistributionMetadata{
		public static final String KEY="bisa";
		/**
		 * Birnbaum Saunders distribution
		 */
		public BisaMetadata(){
			super(
				KEY
				, new String[]{
					"birnbaumsaunders"
				}
				, "Birnbaum-Saunders"
				, "Specifies a Birnbaum-Saunders distribution (also known as the fatigue life distribution) with scale beta and shape gamma."
				, new FunctionParameterMetadata("beta", "Scale", new Double(DEFAULT_BETA), "The scale parameter", new BoundaryConditions("0<x"))
				, new FunctionParameterMetadata("gamma", "Shape", new Double(DEFAULT_GAMMA), "The shape parameter", new BoundaryConditions("0<x"))
			);			
			setInformation(
			  "<p>Birnbaum and Saunders<br>"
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
