/*
 * Computes the p-quantile of each row independently, with p defaulting to 0.5 and adjustable
 * between evaluations.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.boot.Bootfun;

public class Quantile implements Bootfun {
	double p;
	double[][] sample;
	
	public Quantile(double[][] sample) {
		this(sample, 0.5);
	}
	public Quantile(double[][] sample, double p) {
		this.p = p;
		this.sample=new double[sample.length][];				
		for (int i=0;i<sample.length;i++)this.sample[i]=sample[i].clone();
	}
	
	public double[] feval(double[][] indata) {
		double q[]=new double[indata.length];
		for (int i=0;i<q.length;i++) {
			q[i]=Descriptive.quantile(indata[i], p);
		}
		return q;
	}
	/**
	 * A new p affects only later feval calls; the stored sample is not touched.
	 */
	public void setP(double p) {
		this.p = p;
	}
	public double[][] getSample() {		
		return sample;
	}

	public double[] feval() {
		return feval(sample);
	}
}
