/*
 * Adapts scalar calls to the array form, which returns 0.0 unless overridden.
 */
package se.belbezo.math.optim;

public abstract class AbstractFun implements IFun{
	
	public double feval(double x){
		return feval(new double[]{x});
	}
	
	public double feval(double[] x){
		return 0.0;
	}
}
