/*
 * Runs the fixed-step solvers ODE1 to ODE5 and ODE1Implicit with step 0.1 on dy/dt = -y and dy/dt
 * = t, reading the states from an ODEFastMemoryWriter. It also checks Pade.expm and both forms of
 * Krylov.expv against a truncated Taylor series of the matrix exponential.
 */
package se.belbezo.math.ode.solvers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEFastMemoryWriter;

class FixedStepAndExpmTest {

    /**
     * Maps the index 0 to 5 onto a solver. Any k above 4 gives ODE1Implicit, so index 5 in the
     * loops is implicit Euler, and every solver uses step 0.1.
     */
    private static AbstractFixedStepSolver solver(int k, ODE ode, ODEFastMemoryWriter w, double[] tspan, double[] y0) {
        return k == 0 ? new ODE1(ode, w, tspan, y0, 0.1) : k == 1 ? new ODE2(ode, w, tspan, y0, 0.1)
                : k == 2 ? new ODE3(ode, w, tspan, y0, 0.1) : k == 3 ? new ODE4(ode, w, tspan, y0, 0.1)
                : k == 4 ? new ODE5(ode, w, tspan, y0, 0.1) : new ODE1Implicit(ode, w, tspan, y0, 0.1);
    }

    @Test
    void fixedStepSolversConvergeWithTheirOrder() {
        ODE decay = new ODE() {
            public double[] feval(double t, double[] y) {
                return new double[] { -y[0] };
            }

            public void outputFcn(double t, double[] y) {
            }

            public void acceptedFcn(double t, double[] y) {
            }
        };
        double[] tspan = { 0, 1 };
        double[] y0 = { 1 };
        // One error bound per solver index, tighter for the higher orders. Euler and implicit
        // Euler, first and last, share 2e-2.
        double[] tol = { 2e-2, 1e-3, 3e-5, 5e-7, 3e-9, 2e-2 };
        for (int k = 0; k < tol.length; k++) {
            ODEFastMemoryWriter w = new ODEFastMemoryWriter(100, 1);
            AbstractFixedStepSolver s = solver(k, decay, w, tspan, y0);
            s.solve();
            double[] y = w.getStates(0);
            // Starting at t = 0 with step 0.1, index 5 of the written states is t = 0.5, where the
            // exact value is e^-0.5.
            assertEquals(Math.exp(-0.5), y[5], tol[k], s.getClass().getSimpleName());
            assertEquals(Math.exp(-1), y[y.length - 1], tol[k], s.getClass().getSimpleName());
        }
        // dy/dt = t: Euler sums the steps' left ends, implicit Euler their right ends, the others are exact
        ODE ramp = new ODE() {
            public double[] feval(double t, double[] y) {
                return new double[] { t };
            }

            public void outputFcn(double t, double[] y) {
            }

            public void acceptedFcn(double t, double[] y) {
            }
        };
        for (int k = 0; k < tol.length; k++) {
            ODEFastMemoryWriter w = new ODEFastMemoryWriter(100, 1);
            AbstractFixedStepSolver s = solver(k, ramp, w, tspan, y0);
            s.solve();
            double[] y = w.getStates(0);
            // y0 = 1 plus the integral of t over [0,1] gives 1.5. The left sum 0.1*(0+...+0.9)
            // adds 0.45 and the right sum 0.1*(0.1+...+1) adds 0.55.
            assertEquals(k == 0 ? 1.45 : k == 5 ? 1.55 : 1.5, y[y.length - 1], 1e-3, s.getClass().getSimpleName());
        }
    }

    @Test
    void expmAndExpvAgreeWithTheSeries() throws Exception {
        double[][] A = { { 1, 2, 3 }, { 1, 2, 3 }, { 1, 1, 1 } };
        double[][] series = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
        double[][] term = series;
        // Builds I + A + A²/2! + ... + A^59/59!. Each pass multiplies the previous term by A and
        // divides it by k, so term holds A^k/k!.
        for (int k = 1; k < 60; k++) {
            term = MatrixUtil.mxm(term, A);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    term[i][j] /= k;
                    series[i][j] += term[i][j];
                }
            }
        }
        double[][] E = Pade.expm(A);
        for (int i = 0; i < 3; i++) {
            // Each row's tolerance scales with that row's diagonal entry of the series.
            assertArrayEquals(series[i], E[i], 1e-12 * series[i][i]);
        }
        double[] v = { 1, 2, 3 };
        assertArrayEquals(MatrixUtil.mxv(series, v), Krylov.expv(1.0, A, v), 1e-6);
        // The second expv takes A flattened row by row into nine entries.
        assertArrayEquals(MatrixUtil.mxv(series, v), Krylov.expv(1.0, new double[] { 1, 2, 3, 1, 2, 3, 1, 1, 1 }, v), 1e-6);
    }
}
