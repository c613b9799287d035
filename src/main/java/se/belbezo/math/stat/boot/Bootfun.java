package se.belbezo.math.stat.boot;

/**
 * Rows of the sample are variables and columns are observations, resampled together by column.
 */
public interface Bootfun {
	/**
	 * Evaluates bootstrped parameters.
	 * 
	 * @param indata a sample array for bootstrping
	 * @return a bootstrped array
	 */
	public double[] feval(double[][] indata);
	
	/**
	 * Evaluates albased (not bootstrped) function.
	 * 
	 * @return an albased array
	 */
	public double[] feval();
	
	/**
	 * 
	 * @return sample array
	 */
	public double[][] getSample();
}
