/*
 * Works like the Easi wrapper but calls Sensitivity.xeasi, with M defaulting to 5 and row 0 as the
 * response.
 */
package se.belbezo.math.stat.boot.fun;

import se.belbezo.math.stat.sensitivity.Sensitivity;

public class XEasi extends YX {
	int M;
	public XEasi(double[] y, double[][] X) {
		this(y, X, 5);
	}
	
	public XEasi(double[] y, double[][] X,int M) {
		super(y, X);		
		this.M=M;
	}

	public double[] feval(double[][] indata) {
		double y[]=indata[0];
		double[][] X=new double[indata.length-1][];
		for (int i=0;i<X.length;i++)X[i]=indata[i+1];
		return Sensitivity.xeasi(y, X, M);
	}
	
	/**
	 * A new M applies to later feval calls.
	 */
	public void setM(int M) {			
			this.M = M;	    
	}
}
