/*
 * Computes the mean of each row independently, treating rows as variables, so a two-row sample
 * yields a two-element result.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.boot.Bootfun;

public class Mean implements Bootfun {
	double[][] sample;
	public Mean(double[][] sample) {
		// Rows are cloned so later edits to the caller's arrays leave the stored sample unchanged.
		this.sample=new double[sample.length][];				
		for (int i=0;i<sample.length;i++)this.sample[i]=sample[i].clone();
	}

	public double[] feval(double[][] indata) {
		double[] mean=new double[indata.length];
		for (int i=0;i<mean.length;i++) {
			mean[i]=Descriptive.mean(indata[i]);
		}
		return mean;
	}
	
	public double[][] getSample() {
		return sample;
	}

	public double[] feval() {
		return feval(sample);
	}
}
