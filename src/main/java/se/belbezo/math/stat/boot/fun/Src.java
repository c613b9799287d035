/*
 * Evaluates Sensitivity.src with row 0 of the resampled array as the response and the remaining
 * rows as predictors.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.sensitivity.Sensitivity;

public class Src extends YX {
	public Src(double[] y, double[][] X) {
		super(y, X);		
	}

	public double[] feval(double[][] indata) {
		double y[]=indata[0];
		double[][] X=new double[indata.length-1][];
		for (int i=0;i<X.length;i++)X[i]=indata[i+1];
		return Sensitivity.src(y, X);
	}
}
