/*
 * Computes the standard deviation of each row independently, giving one value per variable.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.boot.Bootfun;

public class Std implements Bootfun {
	double[][] sample;
	public Std(double[][] sample) {
		this.sample=new double[sample.length][];				
		// Each row is cloned so the stored sample does not change when the caller edits its
		// arrays.
		for (int i=0;i<sample.length;i++)this.sample[i]=sample[i].clone();
	}

	public double[] feval(double[][] indata) {
		double[] std=new double[indata.length];
		for (int i=0;i<std.length;i++) {
			std[i]=Descriptive.std(indata[i]);
		}
		return std;
	}

	public double[][] getSample() {
		return sample;
	}

	public double[] feval() {
		return feval(sample);
	}
}
