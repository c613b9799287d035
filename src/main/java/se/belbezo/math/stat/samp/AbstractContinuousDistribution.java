package se.belbezo.math.stat.samp;

/**
 * Base class for continuous distributions.
 * 
 *
 */
public abstract class AbstractContinuousDistribution extends AbstractDistribution
		implements IContinuousDistribution {
	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor.
	 */
	public AbstractContinuousDistribution() {		
	}

	/**
	 * Default constructor.
	 * @param par the distribution parameters
	 */
	public AbstractContinuousDistribution(Object... par) {
		super(par);
	}
	/**
	 * generate a random number in the distribution (transformed if truncated or shifted distribution).
	 * @return the random number
	 */
	public double rand()
	{
		// The uniform draw goes through importance sampling, then the cutoff transform bounded by
		// cdf(trMin) and cdf(trMax), then inv. shift is added last, so trMin and trMax are on the
		// unshifted scale.
		return inv(SampUtil.transformSampleForCutoff(SampUtil.importance_sampling(SampUtil.rand(),impSamplType,impSamplA), cdf(trMin), cdf(trMax)))+shift;
	}

	/**
	 * generate n random numbers in the distribution (transformed if truncated or shifted distribution).
	 * @param n the number of random numbers
	 * @return the random numbers
	 */
	public double[] rand(int n)
	{
		return add2Vector(inv(SampUtil.transformSampleForCutoff(SampUtil.importance_sampling(SampUtil.rand(n),impSamplType,impSamplA), cdf(trMin), cdf(trMax))),shift);
	}
	/**
	 * generate n random numbers in the distribution (transformed if truncated or shifted distribution).
	 * @param n the sample size
	 * @param dim the dimension
	 */
	public double[][] rand(int n,int dim)
	{
			// Rows of r are dimensions, and each row is transformed the same way as rand(n).
			double[][] r=SampUtil.rand(n,dim);
	    	for (int i=0;i<dim;i++)
	    	{	    		
	    		r[i]=add2Vector(inv(SampUtil.transformSampleForCutoff(SampUtil.importance_sampling(r[i],impSamplType,impSamplA), cdf(trMin), cdf(trMax))),shift);
	    	}
			return r;
	}
	/**
	 * random function for "standard" continuous distributions (without parameters).
	 * @param n the number of random samples
	 * @return the random samples
	 */
	public double[] lhsrand(int n)
	{
		// Same pipeline as rand(n), but starting from Latin hypercube uniforms instead of plain
		// ones.
		return add2Vector(inv(SampUtil.transformSampleForCutoff(SampUtil.importance_sampling(SampUtil.lhsrand(n),impSamplType,impSamplA), cdf(trMin), cdf(trMax))),shift);
	}
	/**
	 * random function for "standard" continuous distributions (without parameters).
	 * @param n the number of random samples
	 * @param dim the number of dimensions
	 * @return the random samples
	 */
	public double[][] lhsrand(int n,int dim)
	{
		// Each dimension row goes through the same transform as lhsrand(n).
		double[][] r=SampUtil.lhsrand(n,dim);
    	for (int i=0;i<dim;i++)
    	{	    		
    		r[i]=add2Vector(inv(SampUtil.transformSampleForCutoff(SampUtil.importance_sampling(r[i],impSamplType,impSamplA), cdf(trMin), cdf(trMax))),shift);
    	}
		return r;
	}
}
