package se.belbezo.math.ode.solvers;

import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;

/**
 * ODE1 is an implementation of the simplest Euler method of fixed step size for the solution of ordinary
 * differential equations (ODEs).  ODE1 implements forward Euler scheme.
 */
public class ODE1 extends AbstractFixedStepSolver
{
    private static final long serialVersionUID = 1L;

    /**
     * One forward Euler step in place: with y = 1, f = 2 and hi = 0.1, y becomes 1.2. f is taken
     * at the old t, before t advances to ti.
     */
    @Override public void eval(double ti, double y[], double hi)
    {
        double f[] = ode.feval(t, y);
        for (int j = 0; j < y.length; ++j)
        {
            y[j] += hi*f[j];
        }
        t = ti;
        ++nsteps;
        ++nfevals;
    }

    public ODE1 (ODE ode, ODEWriter writer, double tspan[], double y0[])
    {
        // Default step is the whole span, so tspan {0, 2} gives a single step of 2.
        this (ode, writer, tspan, y0, tspan[tspan.length-1]-tspan[0]);
    }

    public ODE1 (ODE ode, ODEWriter writer, double tspan[], double y0[], double h)
    {
        t        = tspan[0];
        this.tspan  = tspan.clone();
        this.y0     = y0.clone();
        this.h      = h;
        this.writer = writer;
        this.ode    = ode;
    }
}
