package se.belbezo.math.stat.boot;

import se.belbezo.math.stat.samp.SampUtil;

public class Bootstrp {
/**
 * Compute a bootstrap analysis of bootfun for a random sample arranged as an array of variables X.
 * 
 * @param nboot the size of the bootstrp
 * @param bootfun arbitrary function that handles variables as row arrays
 * @return a bootstrped array
 */
	public static double[][] bootstat(int nboot,Bootfun bootfun)
	{
		double[][] X=bootfun.getSample();
		
		int nin=X.length;
		int n=X[0].length;
		
		double[][] bootstat=null;
		
		double[][] indata=new double[nin][n];
		
		int[] onesample=new int[n];
		
		for (int i=0;i<nboot;i++)
		{
			for (int j=0;j<n;j++)
			{
				// Maps a uniform draw to an index in 0..n-1; for example n=10 and 0.03 give
				// ceil(0.3)-1=0.
				onesample[j]=(int) Math.ceil(n*SampUtil.rand())-1;									
			}
			// Every row uses the same column indices, so each observation's variables stay paired.
			for (int j=0;j<nin;j++)
			{
				for (int k=0;k<n;k++)
				{
					indata[j][k]=X[j][onesample[k]];
				}
			}
			// indata is reused for every replicate, so feval must not keep a reference to it.
			double[] boot=bootfun.feval(indata);
			if (bootstat==null)			{
				// Sized on the first result: one row per statistic and one column per replicate.
				// With nboot 0, null is returned.
				bootstat=new double[boot.length][nboot];
			}
			for (int j=0;j<boot.length;j++)
			{
				bootstat[j][i]=boot[j];
			}
		}
		
		return bootstat;
	}	

}
