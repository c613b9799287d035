/*
 * Checks ODE45, ODE23 and ODE113, and in places NOTODE and RADAU5, through the settings of
 * AbstractVariableStepSolver: events, output options, refinement, non-negative states, minimum
 * step, step limits and backward spans. Each case writes to an ODEMemoryWriter and reads back the
 * last row, the times or a column. A written row holds the time first and then the states.
 */
package se.belbezo.math.ode.solvers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.ISolver;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEMemoryWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.functions.Ballode;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;

class VariableStepSolverTest {

    /** dy/dt = rate(t,y). */
    private interface Rate extends ODE {
        default void outputFcn(double t, double[] y) {
        }

        default void acceptedFcn(double t, double[] y) {
        }
    }

    private static final Rate DECAY = (t, y) -> new double[] { -y[0] };

    /**
     * Index 0 gives ODE45, 1 gives ODE23 and any other gives ODE113, all built without tolerance
     * arguments.
     */
    private static AbstractVariableStepSolver solver(int k, ODE ode, ODEMemoryWriter w, double[] tspan, double[] y0) {
        return k == 0 ? new ODE45(ode, w, tspan, y0) : k == 1 ? new ODE23(ode, w, tspan, y0) : new ODE113(ode, w, tspan, y0);
    }

    @Test
    void explicitSolversSolveDecayAndVanDerPol() throws SolverException {
        Rate vdp = (t, y) -> new double[] { y[1], (1 - y[0] * y[0]) * y[1] - y[0] };
        for (int k = 0; k < 3; k++) {
            ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
            solver(k, DECAY, w, new double[] { 0, 1 }, new double[] { 1 }).solve();
            assertArrayEquals(new double[] { 1, Math.exp(-1) }, w.getLastRow(), 1e-4);
            // Van der Pol, mu = 1; y(5) from ODE45 at rtol 1e-11
            w = new ODEMemoryWriter(1000, 2);
            solver(k, vdp, w, new double[] { 0, 5 }, new double[] { 2, 0 }).solve();
            assertArrayEquals(new double[] { 5, -0.83708, 1.30709 }, w.getLastRow(), 5e-3);
        }
    }

    @Test
    void terminalEventsStopTheSolvers() throws SolverException {
        for (int k = 0; k < 3; k++) {
            Ballode ball = new Ballode();
            ODEMemoryWriter w = new ODEMemoryWriter(1000, 2);
            AbstractVariableStepSolver s = solver(k, ball, w, new double[] { 0, 30 }, new double[] { 0, 20 });
            s.setEventFcn(ball);
            s.solve();
            // The expected row is the first ground contact. Starting at height 0 with speed 20,
            // the ball returns at t = 40/9.8, about 4.08, with velocity -20.
            assertArrayEquals(new double[] { 40 / 9.8, 0, -20 }, w.getLastRow(), 1e-9);
        }
        // a time event of a model without states (IEvent.value of TimeZero)
        IEvent atHalf = new IEvent() {
            public double[] value(double t, double[] y) {
                return new double[] { t - 0.55 };
            }

            public boolean[] isTerminal() {
                return new boolean[] { true };
            }

            public int[] direction() {
                return new int[] { 1 };
            }

            public void eventOccured(boolean[] is) {
            }

            public double[] performEvents() {
                return new double[0];
            }
        };
        // The writer has no state columns, because NOTODE gets null initial states.
        ODEMemoryWriter w = new ODEMemoryWriter(100, 0);
        NOTODE notode = new NOTODE((Rate) (t, y) -> y, w, new double[] { 0, 1 }, null);
        notode.setEventFcn(atHalf);
        notode.solve();
        // Seven rows are written in all, and the last one is at the terminal event time 0.55
        // rather than at the span end 1.
        assertEquals(7, w.getRowCount());
        assertEquals(0.55, w.getLastTime(), 1e-12);
    }

    @Test
    void eventsAtOneTimeDoNotHideALaterTerminalEvent() throws SolverException {
        // two non-terminal events at t=0.3 and a terminal one at t=0.6, all in one step
        IEvent events = new IEvent() {
            public double[] value(double t, double[] y) {
                // The first two components cross zero together at 0.3 and the third at 0.6.
                // Direction 0 accepts crossings either way.
                return new double[] { t - 0.3, t - 0.3, t - 0.6 };
            }

            public boolean[] isTerminal() {
                return new boolean[] { false, false, true };
            }

            public int[] direction() {
                return new int[] { 0, 0, 0 };
            }

            public void eventOccured(boolean[] is) {
            }

            public double[] performEvents() {
                return new double[0];
            }
        };
        Rate still = (t, y) -> new double[] { 0 };
        // k = 3 adds NOTODE to the three explicit solvers.
        for (int k = 0; k < 4; k++) {
            ODEMemoryWriter w = new ODEMemoryWriter(100, 1);
            AbstractVariableStepSolver s = k < 3 ? solver(k, still, w, new double[] { 0, 1 }, new double[] { 1 })
                    : new NOTODE(still, w, new double[] { 0, 1 }, new double[] { 1 });
            // An initial and maximum step of 1 make the whole span a single step. All three
            // crossings fall inside it, so the solver must still stop at 0.6 after the pair at
            // 0.3.
            s.setInitialStep(1);
            s.setMaxStep(1);
            s.setEventFcn(events);
            s.solve();
            assertEquals(0.6, w.getLastTime(), 1e-9, "solver " + k);
        }
    }

    @Test
    void radau5IntegratesBackwardAndRefinesBetweenSteps() throws SolverException {
        ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
        // The span {1, 0} runs backward, so y = 1 at t = 1 becomes e at t = 0 under dy/dt = -y.
        new RADAU5(DECAY, w, new double[] { 1, 0 }, new double[] { 1 }, new double[] { 1e-10 }, 1e-8).solve();
        assertArrayEquals(new double[] { 0, Math.E }, w.getLastRow(), 1e-6);

        w = new ODEMemoryWriter(1000, 1);
        RADAU5 radau = new RADAU5(DECAY, w, new double[] { 0, 1 }, new double[] { 1 }, new double[] { 1e-10 }, 1e-8);
        // Refine 4 adds interpolated rows between steps. Every written time must increase and
        // match e^-t within 1e-6.
        radau.setRefine(4);
        radau.solve();
        double[] t = w.getTime();
        for (int i = 1; i < t.length; i++) {
            assertTrue(t[i] > t[i - 1]);
            assertEquals(Math.exp(-t[i]), w.getValueAt(i, 1), 1e-6);
        }
    }

    @Test
    void outputOptionsChooseTheTimesWritten() throws SolverException {
        double[] tspan = { 0, 0.3, 0.5, 1 };
        for (int k = 0; k < 3; k++) {
            ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
            AbstractVariableStepSolver s = solver(k, DECAY, w, tspan, new double[] { 1 });
            // SpecifiedOutput writes only the tspan times, so the times equal {0, 0.3, 0.5, 1} and
            // row 1 is at t = 0.3.
            s.setOutputOption(ISolver.OutputOption.SpecifiedOutput);
            s.solve();
            assertArrayEquals(tspan, w.getTime());
            assertEquals(Math.exp(-0.3), w.getValueAt(1, 1), 1e-4);

            w = new ODEMemoryWriter(1000, 1);
            s = solver(k, DECAY, w, tspan, new double[] { 1 });
            // The asserts require more than the four tspan times, with 0.3 and 0.5 among them.
            // Because the initial condition is not stored, the first time is above 0.
            s.setOutputOption(ISolver.OutputOption.AdditionalOutput);
            s.setStoreInitialCondition(false);
            s.solve();
            double[] times = w.getTime();
            assertTrue(times.length > 3 && times[0] > 0);
            assertTrue(Arrays.binarySearch(times, 0.3) >= 0 && Arrays.binarySearch(times, 0.5) >= 0);
        }
        // refine 4 of ODE45: three interpolated points between steps
        ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
        ODE45 s = new ODE45(DECAY, w, new double[] { 0, 1 }, new double[] { 1 });
        s.stats(true);
        s.solve();
        // 41 rows: the initial row plus four rows for each of the ten steps, three interpolated
        // and one at the step end.
        assertEquals(4 * 10 + 1, w.getRowCount());
        assertTrue(s.getLog().startsWith("10 successful steps"));
    }

    @Test
    void nonNegativeStatesStayAtZero() throws SolverException {
        Rate knee = (t, y) -> new double[] { ((1 - t) * y[0] - y[0] * y[0]) / 1e-3 };
        Rate drain = (t, y) -> new double[] { -1 };
        for (int k = 0; k < 3; k++) {
            ODEMemoryWriter w = new ODEMemoryWriter(10000, 1);
            AbstractVariableStepSolver s = solver(k, knee, w, new double[] { 0, 2 }, new double[] { 1 });
            // knee's quasi-steady value 1 - t turns negative after t = 1. The non-negative flag
            // must keep every written value at or above zero.
            s.setNonNegative(new boolean[] { true });
            s.solve();
            for (double v : w.getColumn(1)) {
                assertTrue(v >= 0);
            }
            // at zero the derivative may not point below zero, so the steps stay long
            w = new ODEMemoryWriter(10000, 1);
            s = solver(k, drain, w, new double[] { 0, 2 }, new double[] { 1 });
            s.setNonNegative(new boolean[] { true });
            // Refine 1 writes only the step ends, so the row count counts the steps. y reaches
            // zero at t = 1 and must stay there until t = 2.
            s.setRefine(1);
            s.solve();
            assertEquals(0, w.getLastRow()[1]);
            assertTrue(w.getRowCount() < 100);
        }
    }

    @Test
    void minimumStepWarnsOrFails() throws SolverException {
        Rate fast = (t, y) -> new double[] { -50 * y[0] };
        ODEMemoryWriter w = new ODEMemoryWriter(1000, 1);
        ODE45 ode45 = new ODE45(fast, w, new double[] { 0, 1 }, new double[] { 1 });
        // The tests expect rate -50 to hit the 0.05 floor. Plain ODE45 only logs a
        // StepSizeWarningMessage and still ends at t = 1, while ODE45 with norm control and ODE23
        // throw SolverException.
        ode45.setMinStep(0.05);
        ode45.solve();
        assertTrue(ode45.getLogEntries().get(0) instanceof StepSizeWarningMessage);
        assertEquals(1, w.getLastTime());

        ode45 = new ODE45(fast, w, new double[] { 0, 1 }, new double[] { 1 });
        ode45.setMinStep(0.05);
        ode45.setNormControl(true);
        assertThrows(SolverException.class, ode45::solve);

        ODE23 ode23 = new ODE23(fast, w, new double[] { 0, 1 }, new double[] { 1 });
        ode23.setMinStep(0.05);
        assertThrows(SolverException.class, ode23::solve);
    }
}
