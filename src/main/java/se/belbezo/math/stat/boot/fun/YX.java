/*
 * Stores a clone of y as row 0 and a clone of each X row after it, so resampling columns keeps
 * response and predictors paired.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.boot.Bootfun;

public abstract class YX implements Bootfun {
	double[][] sample;
	
	public YX(double[] y,double[][] X) {		
		setSample(y, X);		
	}
	
	public void setSample(double[] y,double[][] X) {
		sample=new double[X.length+1][];
		sample[0]=y.clone();
		for (int i=0;i<X.length;i++)sample[i+1]=X[i].clone();
	}

	public double[][] getSample() {
		return sample;
	}

	public double[] feval() {
		return feval(sample);
	}
}
