package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class Rigid  implements ODE {

	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		// d/dt(x0²+x1²) = 2x0x1x2 - 2x1x0x2 = 0, so x[0]²+x[1]² stays constant.
		xp[0] = x[1]*x[2];
		xp[1] = -x[0]*x[2];
		xp[2] = -.51*x[0]*x[1];
		return xp;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
	
}
