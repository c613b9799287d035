/*
 * Advances an ODE by fixed steps: an Euler predictor estimates y at ti, then y moves by the
 * average of the slopes at t and at that prediction.
 */
package se.belbezo.math.ode.solvers;

import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;

public class ODE2 extends AbstractFixedStepSolver {

	private static final long serialVersionUID = 1L;

	@Override
	public void eval(double ti, double[] y, double hi) {
	    double[] f1 = ode.feval(t, y);
	    double[] ytmp = y.clone();
	    for (int i = 0; i < y.length; i++) {
	    	ytmp[i] += hi*f1[i];
	    }
	    double[] f2 = ode.feval(ti, ytmp);
	    for (int i = 0; i < y.length; i++) {
	    	y[i] += 0.5*hi*(f1[i]+f2[i]);
	    }
	    // The solver time moves only after both evaluations, because f1 reads the old t.
	    t = ti;
	    nsteps++;
	    nfevals+=2;
	}
	
    public ODE2(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
    	// The default step spans the whole interval; for example, tspan {0, 2} gives h = 2.
    	this(ode, writer, tspan, y0, tspan[tspan.length-1] - tspan[0]);
    }
    
    /**
     * @param h  the (fixed) step size
     */
	public ODE2(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double h) {
		this.t = tspan[0];
        this.tspan = tspan.clone();
		this.y0 = y0.clone();
		this.h = h;
		this.writer = writer;
		this.ode = ode;
	}

}
