/*
 * Eight-state system of linear rates plus one product term x[5]*x[7], with a constant source
 * 0.0007 in the first rate.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class Hires implements ODE {

	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		xp[0] = -1.71*x[0] + 0.43*x[1] + 8.32*x[2] + 0.0007;
		xp[1] = 1.71*x[0] - 8.75*x[1];
		xp[2] = -10.03*x[2] + 0.43*x[3] + 0.035*x[4];
		xp[3] = 8.32*x[1] + 1.71*x[2] - 1.12*x[3];
		xp[4] = -1.745*x[4] + 0.43*x[5] + 0.43*x[6];
		xp[5] = -280.0*x[5]*x[7] + 0.69*x[3] + 1.71*x[4] - 0.43*x[5] + 0.69*x[6];
		// The 280*x[5]*x[7] and 1.81*x[6] terms here and in xp[7] cancel, so x[6]+x[7] stays
		// constant.
		xp[6] = 280.0*x[5]*x[7] - 1.81*x[6];
		xp[7] = -280.0*x[5]*x[7] + 1.81*x[6];
		return xp;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}

}
