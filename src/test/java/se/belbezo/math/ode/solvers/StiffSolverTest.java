/*
 * Solves the Rober problem to t = 40 with ODE15s, ODE23s, ODE23t, ODE23tb and RADAU5 under the
 * dense, sparse and very sparse modes. The sparsity mode, pattern and grouping are set on each
 * solver before solve. Each run must end at written time 40 with getY within a relative 1e-3 of
 * the reference values.
 */
package se.belbezo.math.ode.solvers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.IVariableStepSolver.ESparsityMode;
import se.belbezo.math.ode.ODEMemoryWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.functions.Rober;

class StiffSolverTest {
    /** Rober at t=40, from RADAU5 at rtol 1e-6. */
    static final double[] ROBER40 = { 0.7158271, 9.185532e-6, 0.2841637 };
    /**
     * The zeros in the last row mean the third equation depends only on the second state.
     */
    static final CCSMatrix ROBER_PATTERN = new CCSMatrix(new double[][] { { 1, 1, 1 }, { 1, 1, 1 }, { 0, 1, 0 } });

    /**
     * Builds solver k with absolute tolerance 1e-10 per state and relative tolerance 1e-4. Any k
     * of 4 or more gives RADAU5.
     */
    private static AbstractVariableStepSolver solver(int k, ODEMemoryWriter w) {
        double[] tspan = { 0, 40 }, y0 = { 1, 0, 0 }, atol = { 1e-10, 1e-10, 1e-10 };
        Rober ode = new Rober();
        switch (k) {
        case 0: return new ODE15s(ode, w, tspan, y0, atol, 1e-4);
        case 1: return new ODE23s(ode, w, tspan, y0, atol, 1e-4);
        case 2: return new ODE23t(ode, w, tspan, y0, atol, 1e-4);
        case 3: return new ODE23tb(ode, w, tspan, y0, atol, 1e-4);
        default: return new RADAU5(ode, w, tspan, y0, atol, 1e-4);
        }
    }

    static void assertRober40(double[] y) {
        for (int i = 0; i < 3; i++) {
            // Each component is held to a thousandth of its own size, so the second one, near
            // 9.2e-6, must be within about 9e-9.
            assertEquals(ROBER40[i], y[i], 1e-3 * ROBER40[i]);
        }
    }

    private static void assertSolvesRober(ESparsityMode mode, CCSMatrix pattern, int[] grouping) throws SolverException {
        for (int k = 0; k < 5; k++) {
            ODEMemoryWriter w = new ODEMemoryWriter(10000, 3);
            AbstractVariableStepSolver s = solver(k, w);
            s.setSparsityMode(mode);
            s.setSparsityPattern(pattern);
            s.setGrouping(grouping);
            s.solve();
            assertEquals(40, w.getLastTime());
            assertRober40(s.getY());
        }
    }

    @Test
    void stiffSolversSolveRoberDense() throws SolverException {
        assertSolvesRober(ESparsityMode.DENSE, null, null);
    }

    @Test
    void stiffSolversSolveRoberSparse() throws SolverException {
        assertSolvesRober(ESparsityMode.SPARSE, ROBER_PATTERN, null);
        assertSolvesRober(ESparsityMode.VERY_SPARSE, ROBER_PATTERN, new int[] { 1, 2, 3 });
        // With SPARSE mode and no pattern or grouping, the solvers must still reach the reference.
        assertSolvesRober(ESparsityMode.SPARSE, null, null);
    }
}
