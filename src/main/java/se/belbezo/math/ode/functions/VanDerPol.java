/*
 * Two-state oscillator whose second rate is divided by eps = 1e-6; x=(0,1) gives xp=(1,1e6).
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class VanDerPol implements ODE {
	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		xp[0] = x[1];
		xp[1] = ((1 - x[0]*x[0])*x[1] - x[0])/eps;
		return xp;
    }

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
	
    private final double eps = 1.0e-6;
}
