/*
 * Advances an ODE state by one fixed step of a three-stage Runge-Kutta scheme, taking slopes at
 * the step start, at half the step and at three quarters, each from a state built on the previous
 * slope. eval overwrites y in place with weights 2/9, 3/9 and 4/9, then moves t to ti and adds one
 * step and three evaluations to the counters.
 */
package se.belbezo.math.ode.solvers;

import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;

/**
 * Third-order fixed step Runge-Kutta solver.
 */
public class ODE3 extends AbstractFixedStepSolver {
	private static final long serialVersionUID = 1L;

  @Override
  public void eval(double ti, double[] y, double hi) {
    double[] f1 = this.ode.feval(t,y);
    double [] ytmp = new double[y.length];
    for(int i=0;i<y.length;i++){
      ytmp[i] = y[i] + 0.5*hi*f1[i];
    }
    double[] f2 = this.ode.feval(t + 0.5*hi,ytmp);
    for(int i=0;i<y.length;i++){
      ytmp[i] = y[i] + 0.75*hi*f2[i];
    }
    double[] f3 = this.ode.feval(t + 0.75*hi, ytmp);
    for(int i=0;i<y.length;i++){
      y[i] += (hi/9)*(2*f1[i] + 3*f2[i] + 4*f3[i]);
    }
    t = ti;
    nsteps++;
    nfevals += 3;
  }
  
  public ODE3(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
    // The default step spans the whole interval, e.g. tspan {0, 2} gives h = 2.
    this(ode, writer, tspan, y0, tspan[tspan.length -1] - tspan[0]);
  }
  
  public ODE3(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double h) {
    this.t = tspan[0];
    this.tspan = tspan.clone();
    this.y0 = y0.clone();
    this.h = h;
    this.writer = writer;
    this.ode = ode;
  }
}
