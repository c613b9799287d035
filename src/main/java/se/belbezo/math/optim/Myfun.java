/*
 * Ten residuals, each 2+2k minus exp(k*x[0]) and exp(k*x[1]) for k=1..10; the scalar overload
 * returns null.
 */
package se.belbezo.math.optim;

public class Myfun implements IFunVec {

	@Override
	public double[] feval(double[] x) {
		
		double[] F = new double[10];
		for(int i=0;i<F.length;i++) {
			F[i] = (2+2*(i+1)-Math.exp((i+1)*x[0])-Math.exp((i+1)*x[1]));
		}
		
		return F;
	}

	@Override
	public double[] feval(double x) {
		return null;
		
	}
	
}
