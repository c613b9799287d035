/*
 * Advances an ODE solution by one fixed step with an explicit six-stage Runge-Kutta scheme. eval
 * calls the right-hand side six times. Each stage is evaluated at a time offset C[i]*h and at a
 * state made from y plus h times the earlier stage slopes, weighted by a row of A. eval then adds
 * h times the B-weighted slopes to y in place. The constructors copy the span and initial state
 * and fill A, which must be set before the first eval.
 */
package se.belbezo.math.ode.solvers;

import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;

public class ODE5 extends AbstractFixedStepSolver {
	private static final long serialVersionUID = 1L;
	/** Runge-Kutta coefficient matrix. */
	private double[][] A = new double[5][5];;
	private final double[] B = {0.09114583333333333,0.0,0.44923629829290207,0.6510416666666666,-0.322376179245283,0.13095238095238096};
	private final double[] C = {0.0,0.2,0.3,0.8,0.8888888888888888,1.0};
	/**
	 * Stage slopes, kept between calls; row i holds the slope returned by the i-th feval of the
	 * current step.
	 */
	private final double[][] f = new double[6][]; 

	
	@Override
	public void eval(double t, double[] y, double h) {
		
		double[] ytmp = y.clone();
		
		for (int i = 0; i < 5; i++) {
			// Stage times use the field t, which still holds the start-of-step time; it is set to
			// the argument t only after all six stages.
			f[i] = ode.feval(this.t+C[i]*h,ytmp);

			for (int j = 0; j < y.length; j++) {
				ytmp[j] = y[j];
				// Row i of A feeds the state for stage i+1, so only slopes 0..i are combined.
				for (int k = 0; k <= i; k++) {
					ytmp[j] += h*A[i][k]*f[k][j];
				}
			}
		}
		
		f[5] = ode.feval(this.t+C[5]*h,ytmp);
		for (int i = 0; i < y.length; i++) {
			for (int j = 0; j < 6; j++) {
				y[i] += h*f[j][i]*B[j];
			}
		}
		this.t = t;
		this.nsteps++;
		this.nfevals +=6;
	}
	
	public ODE5(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
		// The default step is the whole span, e.g. tspan {0, 2} gives h = 2.
		this(ode, writer, tspan, y0, tspan[tspan.length-1]-tspan[0]);
	}
	
	public ODE5(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double h) {
		t = tspan[0];
		this.tspan = tspan.clone();
		this.y0 = y0.clone();
		this.h=h;
		this.writer = writer;
		this.ode = ode;
		
		A[0][0] = 0.2;
	
		A[1][0] = 0.075;
		A[1][1] = 0.225;		
		
		A[2][0] = 0.9777777777777777;
		A[2][1] = -3.7333333333333334;
		A[2][2] = 3.5555555555555554;
		
		A[3][0] = 2.9525986892242035;
		A[3][1] = -11.595793324188385;
		A[3][2] = 9.822892851699436;
		A[3][3] = -0.2908093278463649;
		
		A[4][0] = 2.8462752525252526;
		A[4][1] = -10.757575757575758;
		A[4][2] = 8.906422717743473;
		A[4][3] = 0.2784090909090909;
		A[4][4] = -0.2735313036020583;
}
	
}
