package se.belbezo.math.ode.solvers;

import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.optim.IFun;

/**
 * <p>
 * Implicit first-order solver with a fixed step size. In each time step the residual of the implicit step equation is
 * minimized with the Nelder Mead algorithm (Fminsearch), starting from the current value.
 */
public class ODE1Implicit extends AbstractFixedStepSolver {
    private static final long serialVersionUID = 1L;

    /**
     * Computes the ode step for the ODE1 integrator.
     * 
     * The first parameter is the time point, y[] contains the initial value and this value will be set to be the value at
     * the time point ti when the algebraic equation solver is finished.
     * 
     * @param ti Time point
     * @param y On entry: Initial value At exit: The value after one timestep.
     * @param hi Step size
     */
    @Override
    public void eval(double ti, double y[], double hi) {

        /*
         * Residual of the implicit step equation.
         */
        class Residual implements IFun {
            /**
             * Residual of yi = y + hi*f(ti, yi), as a Euclidean norm, so it is zero only at an
             * exact solution. It reads y, which must not change until the optimizer finishes.
             */
            @Override
            public double feval(double[] yi) {
                double residual = 0;
                double[] f = ode.feval(ti, yi);

                for (int i = 0; i < yi.length; i++) {
                    residual += Math.pow(y[i] + f[i] * hi - yi[i], 2);
                }

                return Math.sqrt(residual);
            }

            @Override
            public double feval(double x) {
                // Scalar form for one-component systems; it compares against y[0] only.
                return feval(new double[] {x});
            }
        }

        // Solve the algebraic equation
        Residual residual = new Residual();
        // The search starts from the current value, which is the previous step's result.
        Fminsearch optim = new Fminsearch(residual, y);
        optim.solve();
        double[] yi = optim.getX();

        for (int i = 0; i < yi.length; i++) {
            y[i] = yi[i];
        }

        t = ti;
        nsteps++;
        nfevals++;
    }

    public ODE1Implicit(ODE ode, ODEWriter writer, double tspan[], double y0[]) {
        // Without h the step is the whole span, so the integration takes a single step.
        this(ode, writer, tspan, y0, tspan[tspan.length - 1] - tspan[0]);
    }

    public ODE1Implicit(ODE ode, ODEWriter writer, double tspan[], double y0[], double h) {
        t = tspan[0];
        this.tspan = tspan.clone();
        this.y0 = y0.clone();
        this.h = h;
        this.writer = writer;
        this.ode = ode;
    }
}
