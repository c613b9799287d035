package se.belbezo.math.stat.boot;

/**
 * 
 * Jackknifes
 *
 */
public class Jackknife {
	/**
	 * 
	 * @param bootfun the function evaluated on each leave-one-out sample
	 * @return Jackstatistics in a 2-dim array
	 */
	public static double[][] jackstat(Bootfun bootfun)
	{
		double[][] X=bootfun.getSample();
		
		int nin=X.length;
		int n=X[0].length;
		
		double[][] jackstat=null;
		
		// Each leave-one-out sample has n-1 columns, and the array is reused for every i.
		double[][] indata=new double[nin][n-1];
		
		for (int i=0;i<n;i++)
		{
			for (int j=0;j<nin;j++)
			{
				int kin=0;
				for (int k=0;k<n;k++)
				{
					// Drops column i from every row and keeps the remaining columns in order.
					if (k!=i)indata[j][kin++]=X[j][k];
				}
			}
			// indata is overwritten on the next pass, so feval must not keep it.
			double[] jack=bootfun.feval(indata);
			if (jackstat==null)
			{
				// One row per statistic and one column per omitted observation.
				jackstat=new double[jack.length][n];
			}
			for (int j=0;j<jack.length;j++)
			{
				jackstat[j][i]=jack[j];
			}
		}
		
		return jackstat;		
	}
}
