/*
 * Sample objective whose value is the sine of the first coordinate.
 */
package se.belbezo.math.optim;

public class Exempelfunktion extends AbstractFun{

	@Override
	public double feval(double[] x) {
		return Math.sin(x[0]);
	}
}
