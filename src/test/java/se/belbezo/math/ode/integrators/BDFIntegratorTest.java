/*
 * Exercises the BDF integrator through its builder. Each case sets a time span and tolerances,
 * plus optionally a Jacobian pattern, an event handler, a writer or discrete time points, then
 * calls integrate with an initial state. It checks getTime and getStateVector against closed-form
 * or reference values. The last case calls SparseNumericalJacobian directly and compares its
 * finite-difference Jacobian with the analytic one of a five-state system.
 */
package se.belbezo.math.ode.integrators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEMemoryWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.functions.Ballode;
import se.belbezo.math.ode.functions.Rober;

class BDFIntegratorTest {

    @Test
    void builderIntegratesRoberDenseAndWithPattern() throws SolverException {
        // The third row has zeros in its first and last entries, so the third equation depends
        // only on the second state.
        CCSMatrix pattern = new CCSMatrix(new double[][] { { 1, 1, 1 }, { 1, 1, 1 }, { 0, 1, 0 } });
        // Solves the same problem twice. With m == 0 the builder gets no Jacobian pattern, and
        // with m == 1 it gets the pattern and a grouping, so both paths must reach the same
        // reference.
        for (int m = 0; m < 2; m++) {
            BDFIntegrator.BDFIntegratorBuilder b = BDFIntegrator.create(new Rober(), 3)
                    .timeSpan(new double[] { 0, 40 }).relTol(1e-4).absTol(1e-10);
            if (m == 1) {
                b.jacobian(pattern, new int[] { 1, 2, 3 });
            }
            BDFIntegrator bdf = b.build();
            bdf.integrate(new double[] { 1, 0, 0 });
            assertEquals(40, bdf.getTime());
            // Rober at t=40, from RADAU5 at rtol 1e-6
            double[] y = bdf.getStateVector(), ref = { 0.7158271, 9.185532e-6, 0.2841637 };
            for (int i = 0; i < 3; i++) {
                // The bound is relative to each reference component, so the tiny second value,
                // about 9.2e-6, is held to about 9e-9.
                assertEquals(ref[i], y[i], 1e-3 * ref[i]);
            }
        }
    }

    @Test
    void eventsRestartAndPositiveStatesStayAtZero() throws SolverException {
        // the ball bounces at t=40/9.8 with 0.9 of its speed
        Ballode ball = new Ballode() {
            // Keeps the state from the latest value call, so performEvents can read the velocity
            // at the contact.
            double[] at;

            // Overrides the event function to return the height x[0] alone, so the event fires
            // when the height crosses zero.
            public double[] value(double t, double[] x) {
                at = x;
                return new double[] { x[0] };
            }

            public double[] performEvents() {
                // The state after a bounce has height zero and the velocity reversed and scaled by
                // 0.9.
                return new double[] { 0, -0.9 * at[1] };
            }
        };
        BDFIntegrator bdf = BDFIntegrator.create(ball, 2).timeSpan(new double[] { 0, 6 }).relTol(1e-6).absTol(1e-8)
                .eventHandler(ball).build();
        bdf.integrate(new double[] { 0, 20 });
        // The ball hits at 40/9.8, about 4.082, with velocity -20 and leaves with 18, so s is
        // about 1.918 and the expected state is 18s - 4.9s² and 18 - 9.8s.
        double s = 6 - 40 / 9.8;
        assertArrayEquals(new double[] { 18 * s - 4.9 * s * s, 18 - 9.8 * s }, bdf.getStateVector(), 1e-6);

        ODE drain = new ODE() {
            public double[] feval(double t, double[] y) {
                return new double[] { -1 };
            }

            public void outputFcn(double t, double[] y) {
            }

            public void acceptedFcn(double t, double[] y) {
            }
        };
        // Every value in column 1 of this writer is checked below, so the run records all written
        // states.
        ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
        // dy/dt = -1 from y = 1 would reach -1 at t = 2, so allPositive must hold the state at
        // zero from t = 1 on.
        bdf = BDFIntegrator.create(drain, 1).timeSpan(new double[] { 0, 2 }).allPositive().writer(w).build();
        bdf.integrate(new double[] { 1 });
        for (double v : w.getColumn(1)) {
            assertTrue(v >= 0);
        }
        assertEquals(0, bdf.getStateVector()[0]);

        // a non-terminal and a terminal event at one time, inside a step and at its end: the state
        // is reset to 0 there
        ODE ramp = new ODE() {
            public double[] feval(double t, double[] y) {
                return new double[] { 1 };
            }

            public void outputFcn(double t, double[] y) {
            }

            public void acceptedFcn(double t, double[] y) {
            }
        };
        // The expected final state 1 - te means the state is reset to 0 at te and then grows at
        // rate 1 up to t = 1, so te = 0.25 ends at 0.75.
        for (double te : new double[] { 0.25, 0.3 }) {
            IEvent both = new IEvent() {
                public double[] value(double t, double[] y) {
                    // Both components cross zero at t = te, so the two events fall at the same
                    // time.
                    return new double[] { t - te, t - te };
                }

                public boolean[] isTerminal() {
                    return new boolean[] { false, true };
                }

                public int[] direction() {
                    return new int[] { 0, 0 };
                }

                public void eventOccured(boolean[] is) {
                }

                // The state set by the events is y = 0.
                public double[] performEvents() {
                    return new double[] { 0 };
                }
            };
            bdf = BDFIntegrator.create(ramp, 1).timeSpan(new double[] { 0, 1 }).eventHandler(both).build();
            bdf.integrate(new double[] { 0 });
            assertEquals(1 - te, bdf.getStateVector()[0], 1e-6);
        }
    }

    @Test
    void discreteTimePointsAndBackwardRunsFollowTheDecay() throws SolverException {
        ODE decay = new ODE() {
            public double[] feval(double t, double[] y) {
                return new double[] { -y[0] };
            }

            public void outputFcn(double t, double[] y) {
            }

            public void acceptedFcn(double t, double[] y) {
            }
        };
        // Discrete time points inside the span must leave the result at t = 2 at e^-2, about
        // 0.1353.
        BDFIntegrator bdf = BDFIntegrator.create(decay, 1).timeSpan(new double[] { 0, 2 })
                .discreteTimePoints(new double[] { 0.5, 1 }).relTol(1e-6).absTol(1e-10).build();
        bdf.integrate(new double[] { 1 });
        assertEquals(Math.exp(-2), bdf.getStateVector()[0], 1e-5);

        // The reversed span runs from t = 2 back to 0, so y = 1 at t = 2 becomes e^2, about 7.389,
        // at t = 0.
        bdf = BDFIntegrator.create(decay, 1).timeSpan(new double[] { 2, 0 }).relTol(1e-6).absTol(1e-10).build();
        bdf.integrate(new double[] { 1 });
        assertEquals(0, bdf.getTime());
        assertEquals(Math.exp(2), bdf.getStateVector()[0], 1e-4);
    }

    @Test
    void sparseNumericalJacobianMatchesTheAnalyticOne() {
        ODE rigid5 = new SparseNumericalJacobian.Rigid();
        double[][] S = { { 0, 1, 1, 0, 0 }, { 1, 0, 1, 0, 0 }, { 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 1 }, { 0, 1, 0, 0, 1 } };
        double[] y = { 5, 10, 15, 20, 25 };
        // Columns with the same group number have no row in common in S, so they can be perturbed
        // together. Columns 0 and 1 touch rows {1,2} and {0,4}, and columns 2 and 3 touch rows
        // {0,1,3} and {2}.
        SparseNumericalJacobian numjac = new SparseNumericalJacobian(rigid5, 5, 5, new CCSMatrix(S), new int[] { 1, 1, 2, 2, 3 });
        // dFdy takes the unperturbed derivative rigid5.feval(0, y) and fills the matrix later read
        // back by getJacobian.
        numjac.dFdy(0, y, rigid5.feval(0, y), new double[] { 1e-2, 1e-2, 1e-2, 1e-2, 1e-2 });
        // These are the analytic values at y = (5, 10, 15, 20, 25). Each nonzero entry sits where
        // S has a one.
        double[][] J = { { 0, 15, 10, 0, 0 }, { -15, 0, -5, 0, 0 }, { -10, 0, 0, -2.5, 0 }, { 0, 0, 25, 0, 15 },
            { 0, 25, 0, 0, 10 } };
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                assertEquals(J[i][j], numjac.getJacobian().get(i, j), 1e-6);
            }
        }
    }
}
