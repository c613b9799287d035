/*
 * Evaluates Sensitivity.smirnov with row 0 as the response, the other rows as predictors, and a
 * fixed filter value.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.sensitivity.Sensitivity;

public class Smirnov extends YX {
	double filter;
	
	public Smirnov(double[] y, double[][] X) {
		// The default filter is the 95th percentile of the original y, fixed at construction, so
		// every resample uses the same threshold.
		this(y, X,Descriptive.prctile(y, 95.0));
	}
	public Smirnov(double[] y, double[][] X, double filter) {
		super(y, X);
		this.filter = filter;
	}

	public double[] feval(double[][] indata) {
		double y[]=indata[0];
		double[][] X=new double[indata.length-1][];
		for (int i=0;i<X.length;i++)X[i]=indata[i+1];
		return Sensitivity.smirnov(y, X,filter);
	}
	public void setFilter(double filter) {
		this.filter = filter;
	}
}
