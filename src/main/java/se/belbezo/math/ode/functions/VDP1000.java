/*
 * Two-state oscillator with damping factor 1000; y=(2,0) gives yp=(0,-2), and y=(0,1) gives
 * (1,1000).
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class VDP1000 implements ODE {
	@Override
	public double[] feval(double t, double[] y) {
		double[] yp = new double[y.length];
		yp[0] = y[1];
		yp[1] = 1000*(1 - y[0]*y[0])*y[1] - y[0];
		return yp;
	    }

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
}
