/*
 * Three-state system where s multiplies the first rate and divides the second, q weights a
 * quadratic loss in x[0], and w relaxes x[2] toward x[0].
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class Orego  implements ODE {

	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		xp[0] = s*(x[1] - x[0]*x[1] + x[0] - q*x[0]*x[0]);
		xp[1] = (-x[1] - x[0]*x[1] + x[2])/s;
		xp[2] = w*(x[0] - x[2]);
		return xp;
    }

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}

    private final double s = 77.27;
    private final double w = 0.161;
    private final double q = 8.375e-6; 
}
