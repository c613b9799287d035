package se.belbezo.math.stat.samp;

import java.util.Arrays;

import se.belbezo.math.stat.Descriptive;

/**
 * 
 * Calculates the empirical distribution function. The data provided
 * is not sorted, and has not given weights.
 * 
 */
public class Ecdf
{
	/**
	 * 
	 * The empirical distribution function. Returns a matrix where row
	 * one is the cdf, and row two is x.
	 * 
	 * @param y the non-sorted data samples (N)
	 * @return the cdf (2xN+1), first is cdf, second is x
	 */
	public static double[][] cdf(double[] y)
	{
		double[][] out=new double[2][y.length+1];
		
		for (int i = 0; i < y.length+1; i++)
		{
			// Steps 0, 1/N, ..., 1 give N+1 values. An empty y gives 0/0 = NaN.
			out[0][i]=i/(double)y.length;
		}
		
		out[1]=getX(y);
		
		return out;
	}
	
	
	/**
	 * 
	 * The empirical survivor function. Returns a matrix where row
	 * one is the survivor, and row two is x.
	 * 
	 * @param y the non-sorted data samples (N)
	 * @return the survivor (2xN+1), first is survivor, second is x
	 */
	public static double[][] survivor(double[] y)
	{
		double[][] out=new double[2][y.length+1];
		
		for (int i = 0; i < y.length+1; i++)
		{
			// Filled in reverse, so the survivor falls from 1 to 0 along the sorted x.
			out[0][y.length-i]=i/(double)y.length;
		}
		
		out[1]=getX(y);
		
		return out;
	}

	
	/**
	 * 
	 * The empirical cumulative hazard function. Returns a matrix where row
	 * one is the cumulative hazard, and row two is x.
	 * 
	 * @param y the non-sorted data samples (N)
	 * @return the cumulative hazard (2xN+1), first is cumulative hazard, second is x
	 */
	public static double[][] cumhazard(double[] y)
	{
		double[][] out=new double[2][y.length+1];

		out[0][0]=0.0;
		for (int i = 1; i < y.length+1; i++)
		{
			// Adds 1/(number still at risk), assuming no ties. For N=3: 0, 1/3, 5/6, 11/6.
			out[0][i]=out[0][i-1]+1.0/(y.length+1-i);
		}
		
		out[1]=getX(y);
		
		return out;
	}
	
	
	private static double[] getX(double[] y)
    {
	    double[] x=Arrays.copyOf(y, y.length+1);
		// Repeating the minimum provides N+1 x values, so the step function starts at the smallest
		// sample. For example y={3,1,2} gives x={1,1,2,3}.
		x[y.length]=Descriptive.min(y);
		Arrays.sort(x);
	    return x;
    }
}
