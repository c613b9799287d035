/*
 * Three-state reaction system; the three rates sum to zero, so x[0]+x[1]+x[2] stays constant along
 * the solution.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class Rober implements ODE {

	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		xp[0] = -.04*x[0] + x[1]*x[2]*1.E+4;
		xp[1] = .04*x[0] - x[1]*x[2]*1.E+4 - 3.E+7*x[1]*x[1];
		xp[2] = 3.E+7*x[1]*x[1];
		return xp;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
}
