/*
 * Returns the state array itself as its derivative, so dx/dt = x, and all callbacks do nothing.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class EmptyFcn implements ODE {
	@Override
	public double[] feval(double t, double[] x) {
		return x;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
}
