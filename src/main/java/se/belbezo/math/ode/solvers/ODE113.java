/*
 * Integrates a non-stiff ODE system from tspan[0] to the last entry of tspan with a variable-step,
 * variable-order Adams predictor-corrector of orders 1 to maxk. solve() picks a first step from
 * the derivative at t0, then loops: it predicts with the difference array phi and the coefficient
 * arrays psi, alpha, beta, sig and g, evaluates the derivative, estimates errors at orders k, k-1
 * and k-2, and either retries with a smaller step or accepts, corrects y and updates phi. After
 * each accepted step it chooses the next order, clamps non-negative components, searches for event
 * zero crossings and emits output through writer, the ode callbacks and the Ntrp113 interpolator
 * set by the constructors. The counters in statistics are reset by each solve() and read by
 * getStatistics().
 */
package se.belbezo.math.ode.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.ODEZero;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.SolverUtil;
import se.belbezo.math.ode.solvers.interpolation.Ntrp113;
import se.belbezo.math.ode.solvers.message.StatisticsVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;

/**
 * This class implements an explicit Adams-Bashforth-Moulton PECE solver of orders 1 to 12 (Adams-Bashforth <br/>
 * predictor, Adams-Moulton corrector). The default is tolerances 1e-3 and 1e-6, max 12 order and maximum step size <br/>
 * (tfinal-t0)/10.
 */
public class ODE113 extends AbstractVariableStepSolver {
    private static final long serialVersionUID = 1L;

    /**
     * Indices into statistics for successful steps, failed attempts and derivative evaluations.
     */
    private static final int NSTEPS  = 0;

    private static final int NFAILED = 1;

    private static final int NFEVALS = 2;

    /**
     * Highest order allowed; it also sizes the work arrays, with phi holding maxk + 2 rows and sig
     * and g holding maxk + 1 entries, because indices k and k + 1 are reached.
     */
    private final int        maxk    = 12;

    /**
     * Holds the counters of the latest solve(); before any solve() getStatistics() reports zeros.
     */
    private int[]            statistics = { 0, 0, 0 };

    /**
     * Integrates the ODE over tspan, writing the output to the writer and, if enabled, logging the statistics at the end.
     */
    @Override
    public void solve() throws SolverException {
        // Fresh counters, so a repeated solve() counts only its own run.
        statistics = new int[] { 0, 0, 0 };
        // ODE113 Solve non-stiff differential equations, variable order method.

        double[] valt = null;
        boolean stop = false;

        // tspan needs at least two entries because tspan[1] is read below; with exactly two, they
        // are just the start and end times.
        int ntspan = tspan.length;
        double t0 = tspan[0];
        double tfinal = tspan[ntspan - 1];

        // The first output interval caps the automatically chosen initial step.
        double htspan = Math.abs(tspan[1] - tspan[0]);
        // One-based index into tspan of the next requested output point; it starts at the second
        // entry because tspan[0] is the start.
        int next = 2;

        //     Initialize
        int neq = y0.length;

        // +1 for forward and -1 for backward integration; step sizes are kept as positive absh and
        // turned into signed h by multiplying with tdir.
        double tdir = Math.signum(tfinal - t0);

        // Sixteen units in the last place of t0 keep t + h distinct from t. For t0 = 1.0 that is
        // about 3.6e-15; hmintry raises it when positive.
        double hmin = 16 * Math.ulp(t0);
        if (hmintry > 0)
            hmin = Math.max(hmin, hmintry);
        double normy = 0.0;
        // normy is used only for the automatic initial step under norm control.
        if (normcontrol)
            normy = MatrixUtil.norm(y0);
        int idxNonNegative[] = SolverUtil.getIdxNonNegative(this.nonNegative);
        // A null index array means no component is constrained, and all non-negative handling is
        // skipped.
        boolean nonNegative = (idxNonNegative != null);

        // A negative hmaxtry means unset, giving a tenth of the span; tspan from 0 to 5 gives 0.5.
        // Otherwise hmaxtry is capped at the span length.
        double hmax = 0;
        // Max integration time may be negative for backward integration.
        if (hmaxtry < 0)
            hmax = Math.abs(0.1 * (tfinal - t0));
        else
            hmax = Math.min(hmaxtry, Math.abs(tfinal - t0));

        // Weights divide by max(|y_i|, threshold_i), so each error estimate compares directly with
        // rtol. abstol 1e-6 with rtol 1e-3 gives a threshold of 1e-3. Under norm control only
        // threshold[0] is read.
        double threshold[] = new double[neq];
        for (int i = 0; i < neq; i++)
            threshold[i] = abstol[i] / rtol;

        // Initialize event function.
        if (haveEventFcn)
            valt = event.value(t0, y0);

        t = t0;
        // y is a clone updated in place on each step, so y0 keeps the initial condition.
        y = y0.clone();
        if (storeInitialCondition) {
            writer.write(t0, y0);
            ode.outputFcn(t0, y0);
            ode.acceptedFcn(t0, y0);
        }

        // Call ydot(t0,y) to get starting derivative...
        double f0[] = ode.feval(t0, y0);
        // Each feval call is counted, including this starting one and the two per attempt below.
        statistics[NFEVALS]++;

        // compute initial step
        boolean done = false;

        double[] yp = f0.clone();

        double absh;
        // A negative htry means an automatic first step based on the weighted size of the starting
        // derivative, rh.
        if (htry < 0) {
            double rh = 0.0;
            if (normcontrol) {
                rh = MatrixUtil.norm(yp) / Math.max(normy, threshold[0]);
            } else {
                for (int i = 0; i < neq; i++) {
                    rh = Math.max(rh, Math.abs(yp[i] / Math.max(Math.abs(y0[i]), threshold[i])));
                }
            }
            //      The step size is limited by hmax and by the smallest interval
            //      for which 64-bit floating point arithmetic gives
            //      meaningful results upon adding or subtracting two neighboring
            //      grid points.
            rh = rh / (0.25 * Math.sqrt(rtol));
            // absh starts at min(hmax, htspan) and is shortened until absh * rh <= 1, that is absh
            // <= 0.25*sqrt(rtol) divided by the raw rate. For rtol 1e-3 and a weighted rate of 1,
            // rh is about 126.5 and absh at most about 0.0079. The repeated pair ends with the
            // hmin floor, so the result is never below hmin.
            absh = Math.min(hmax, htspan);
            if ((absh * rh) > 1.0)
                absh = 1.0 / rh;

            absh = Math.max(absh, hmin);
            if ((absh * rh) > 1.0)
                absh = 1.0 / rh;
            absh = Math.max(absh, hmin);

        } else {
            // An explicit htry is only clamped into [hmin, hmax].
            absh = Math.min(hmax, Math.max(hmin, htry));
        }
        double h = tdir * absh;
        //     Initialize.
        //     k   = order of polynomial=number of delta values used
        //     klast = k used in last successful step
        int k = 1;

        //     Allocate storage for the phi arrays.
        double[][] phi = new double[maxk + 2][neq]; // Stores the phi-values.
        // phi[0] holds the derivative at the current point and higher rows hold the modified
        // divided differences; rows k and k + 1 serve as scratch for the newest difference and its
        // change.
        phi[0] = yp.clone();
        // psi holds cumulative distances from the new point back to earlier mesh points, rebuilt
        // whenever the step size changes.
        double[] psi = new double[maxk]; // Stores the differences of t-values
        //          beta[0] always equals 1, and beta[1..k-1]=multiplying factors used to 
        //          change phi to phi* which corresponds to the zero-indexing of g.
        //			alpha[0] is actually alpha[1]
        double[] alpha = new double[maxk], beta = new double[maxk];
        // sig and g reach index k, one past alpha and beta, hence the extra entry.
        double[] sig = new double[maxk + 1];
        double[] w = new double[maxk], v = new double[maxk];
        double[] g = new double[maxk + 1];

        // Base values of the recurrences: sig[0] = 1, g[0] = 1 and g[1] = 0.5.
        sig[0] = 1;
        g[0] = 1;
        g[1] = 0.5;

        //     Initialize other variables.
        int klast = 0;

        // hlast starts at 0, so the first pass always sees h != hlast and resets ns.
        double hlast = 0;

        //     This flag is true for the first {maxk} successful steps or steps immediately
        //     following a change in order, otherwise false.
        boolean phase1 = true;
        // invwt holds reciprocal weights per component, or only invwt[0] under norm control; p is
        // the predicted solution; phikp1 is the derivative at the predictor minus the predicted
        // derivative.
        double[] invwt = new double[neq], phikp1 = new double[neq], p = new double[neq];
        // ns counts steps taken with the current h, growing by one per attempt up to klast + 1;
        // coefficients below index ns stay valid while h is unchanged.
        int ns = 0;

        //     h loop.
        int consecutiveMinStep = 0;
        // Each pass tries steps until one is accepted, then handles order, events, output and the
        // next step size.
        while (!done && !stopFlag) {
            // hmin is recomputed because the ulp of t grows with |t|.
            hmin = 16.0 * Math.ulp(t);
            if (hmintry > 0)
                hmin = Math.max(hmin, hmintry);
            absh = Math.min(hmax, Math.max(hmin, absh));
            h = tdir * absh;
            //    Stretch the step if within 10% of tfinal-t.
            if (1.1 * absh >= Math.abs(tfinal - t)) {
                h = tfinal - t;
                absh = Math.abs(h);
                done = true;
            }
            // Store variables at the start of the step in case of event function.
            double[][] phi_start = null;
            double[] psi_start = null;
            // Copies of phi and psi before the step, needed only to rebuild both at an event time.
            if (haveEventFcn) {
                phi_start = new double[phi.length][];
                for (int i = 0; i < phi.length; i++)
                    phi_start[i] = phi[i].clone();
                psi_start = psi.clone();
            }

            // LOOP FOR ADVANCING ONE STEP.

            int failed = 0;
            //     Compute the weighted absolute tolerance.
            double err, erk, erkm1, erkm2;
            double tlast;

            // Weights come from y at the start of the step and are reused for every retry of that
            // step.
            if (normcontrol) {
                invwt[0] = 1.0 / Math.max(MatrixUtil.norm(y), threshold[0]);
            } else {
                for (int i = 0; i < neq; i++)
                    invwt[i] = 1.0 / Math.max(Math.abs(y[i]), threshold[i]); // Absolute tolerance.  
            }

            //     PREDICT.
            int knew;
            // The retry loop ends on an accepted step, or when a reduced step would drop to hmin.
            while (true) {
                // Any change of h makes the stored coefficients stale, so ns restarts and they are
                // rebuilt.
                if (h != hlast) {
                    // this happens at the first step or if the step size is changed
                    ns = 0;
                }
                if (ns <= klast)
                    ++ns;

                // Coefficients with index ns..k depend on the current step history and are
                // recomputed; lower ones are reused. On the very first step ns = k = 1, giving
                // beta[0] = 1, alpha[0] = 1, sig[1] = 1 and psi[0] = h.
                if (k >= ns) {
                    // reinitialize h, g, psi, sig, beta
                    beta[ns - 1] = 1;
                    alpha[ns - 1] = 1.0 / (double) ns;
                    double temp1 = h * (double) ns;
                    sig[ns] = 1;
                    // Each psi[i-2] takes the running distance temp1, and temp1 becomes the old
                    // psi value plus h; beta, alpha and sig follow from these ratios.
                    for (int i = ns + 1; i <= k; ++i) {
                        double temp2 = psi[i - 2];
                        psi[i - 2] = temp1;
                        temp1 = temp2 + h;
                        beta[i - 1] = beta[i - 2] * psi[i - 2] / temp2;
                        alpha[i - 1] = h / temp1;
                        sig[i] = i * alpha[i - 1] * sig[i - 1];
                    }
                    psi[k - 1] = temp1;

                    // compute coefficients g
                    if (ns == 1) { // direct initialization of s and w (v=w), eqn (3.18) pp. 13
                        // With a fresh step size, v and w start as 1/((i+1)(i+2)): 1/2, 1/6, 1/12,
                        // and so on.
                        for (int i = 0; i < k; ++i) {
                            v[i] = 1.0 / ((i + 1) * (i + 2));
                            w[i] = v[i];
                        }
                    } else { // eqn (3.19) pp. 13
                        // When the order rose since the last step, only the new last element of v
                        // is added and brought up to date with the earlier alpha values.
                        if (k > klast) {
                            // The following lines compute only the new element.
                            v[k - 1] = 1.0 / (k * (k + 1));
                            for (int j = 1; j <= ns - 2; ++j)
                                v[k - j - 1] = v[k - j - 1] - alpha[j] * v[k - j];
                        }
                        // v is advanced in place with alpha[ns-1], and w starts as a copy of it.
                        for (int iq = 1; iq <= k + 1 - ns; ++iq) {
                            v[iq - 1] = v[iq - 1] - alpha[ns - 1] * v[iq];
                            w[iq - 1] = v[iq - 1];
                        }
                        g[ns] = w[0];
                    }
                    // Each pass shortens the active part of w by one, and its w[0] becomes the
                    // next g, filling g up to index k.
                    for (int i = ns + 2; i <= (k + 1); ++i) {
                        for (int iq = 1; iq <= k + 2 - i; ++iq) {
                            w[iq - 1] = w[iq - 1] - alpha[i - 2] * w[iq];
                        }
                        g[i - 1] = w[0];
                    }
                }

                // change phi to phi star
                for (int i = ns + 1; i <= k; ++i)
                    for (int j = 0; j < neq; ++j)
                        phi[i - 1][j] = beta[i - 1] * phi[i - 1][j];

                // predict solution and differences
                phi[k + 2 - 1] = phi[k + 1 - 1].clone();
                // Row k + 1 keeps the previous last difference for the update at acceptance; row k
                // is zeroed so the backward sum below starts from nothing there.
                Arrays.fill(phi[k + 1 - 1], 0.0);
                Arrays.fill(p, 0.0);

                // Summing from the highest row down, p accumulates g[i-1]*phi[i-1], and each row
                // adds the row above it, so phi[0] ends as the predicted derivative.
                for (int i = k; i >= 1; --i) {
                    for (int j = 0; j < neq; ++j) {
                        p[j] = p[j] + g[i - 1] * phi[i - 1][j];
                        phi[i - 1][j] = phi[i - 1][j] + phi[i][j];
                    }
                }
                // Predicted solution p = y + h * sum.
                for (int i = 0; i < neq; ++i)
                    p[i] = y[i] + h * p[i];

                // t moves forward before the derivative call and is set back to tlast if the
                // attempt is rejected.
                tlast = t;
                t = tlast + h;
                // On the final step t is set exactly to tfinal, so rounding in tlast + h cannot
                // miss the end.
                if (done)
                    t = tfinal;

                //     Evaluate the derivative function at the predictor.
                yp = ode.feval(t, p);
                statistics[NFEVALS]++;

                //     CORRECT AND EVALUATE.
                for (int i = 0; i < neq; ++i)
                    phikp1[i] = yp[i] - phi[0][i];

                // err uses g[k-1] - g[k]; erk, erkm1 and erkm2 estimate the error at orders k, k-1
                // and k-2 with sig and gstar. Under norm control the weighted size is
                // MatrixUtil.norm times invwt[0]; otherwise it is the largest weighted component.
                if (normcontrol) {
                    //     Estimate the errors at orders k, k-1, k-2.
                    double temp3 = MatrixUtil.norm(phikp1) * invwt[0];
                    err = absh * ((g[k - 1] - g[k + 1 - 1]) * temp3);
                    erk = absh * (sig[k + 1 - 1] * gstar[k - 1] * temp3);

                    // Lower-order estimates exist only when the order allows them, and are set to
                    // 0 otherwise.
                    if (k >= 2) {
                        double[] phiPlusPhikp1 = new double[neq];
                        for (int i = 0; i < neq; ++i)
                            phiPlusPhikp1[i] = phi[k - 1][i] + phikp1[i];
                        erkm1 = absh * (sig[k - 1] * gstar[k - 1 - 1] * (MatrixUtil.norm(phiPlusPhikp1) * invwt[0]));
                    } else {
                        erkm1 = 0;
                    }

                    if (k >= 3) {
                        double[] phiPlusPhikp1 = new double[neq];
                        for (int i = 0; i < neq; ++i)
                            phiPlusPhikp1[i] = phi[k - 2][i] + phikp1[i];
                        erkm2 = absh * (sig[k - 2] * gstar[k - 3] * (MatrixUtil.norm(phiPlusPhikp1) * invwt[0]));

                    } else {
                        erkm2 = 0;
                    }
                } else {
                    //     Estimate the errors at orders k, k-1, k-2.
                    double temp3 = 0.0;
                    for (int i = 0; i < neq; ++i)
                        temp3 = Math.max(temp3, Math.abs(phikp1[i] * invwt[i]));
                    err = absh * ((g[k - 1] - g[k + 1 - 1]) * temp3);
                    erk = absh * (sig[k + 1 - 1] * gstar[k - 1] * temp3);

                    if (k >= 2) {
                        temp3 = 0.0;
                        for (int i = 0; i < neq; ++i)
                            temp3 = Math.max(temp3, Math.abs((phi[k - 1][i] + phikp1[i]) * invwt[i]));
                        erkm1 = absh * (sig[k - 1] * gstar[k - 1 - 1] * temp3);
                    } else {
                        erkm1 = 0.0;
                    }

                    if (k >= 3) {
                        temp3 = 0.0;
                        for (int i = 0; i < neq; ++i)
                            temp3 = Math.max(temp3, Math.abs((phi[k - 2][i] + phikp1[i]) * invwt[i]));
                        erkm2 = absh * (sig[k - 2] * gstar[k - 3] * temp3);
                    } else {
                        erkm2 = 0.0;
                    }
                }
                //       Decide whether the order may be lowered.
                knew = k;
                // At k = 2 the order drops if erkm1 is at most half of erk; above 2 it drops if
                // both lower estimates are at most erk. With erk 1e-4 and erkm1 4e-5 at k = 2,
                // knew becomes 1.
                if ((k == 2) && (erkm1 <= 0.5 * erk))
                    knew = k - 1;
                if ((k > 2) && (Math.max(erkm1, erkm2) <= erk))
                    knew = k - 1;
                // Only a step that already passes the error test is checked. A negative
                // constrained component of p gets an error equal to its depth below zero over its
                // threshold; p = -2e-3 with threshold 1e-3 gives errNN = 2, which exceeds rtol and
                // forces a retry.
                if (nonNegative && err <= rtol) { // we have to check for negative
                    // component
                    // in y and go back to
                    // integration step if necessary.
                    boolean negative = false;
                    for (int i = 0; i < idxNonNegative.length; ++i) {
                        if (p[idxNonNegative[i]] < 0) {
                            negative = true;
                            break;
                        }
                    }
                    if (negative) {
                        double errNN;
                        if (normcontrol) {
                            double[] max0negYnew = new double[idxNonNegative.length];
                            for (int i = 0; i < max0negYnew.length; ++i)
                                max0negYnew[i] = Math.max(0, -(p[idxNonNegative[i]]));
                            errNN = MatrixUtil.norm(max0negYnew) * invwt[0];
                        } else {
                            errNN = 0.0;
                            for (int i = 0; i < idxNonNegative.length; ++i) {
                                errNN = Math.max(errNN, Math.abs(Math.max(0, -(p[idxNonNegative[i]])) / threshold[idxNonNegative[i]]));
                            }
                        }
                        if (errNN > rtol) {
                            err = errNN;
                        }
                    }
                }
                if (err > rtol) {
                    // failed step
                    statistics[NFAILED]++;
                    // If the rejected step is already at hmin, no smaller step is possible and
                    // integration stops with an exception.
                    if (absh <= hmin) {
                        throw new SolverException("JAVA:ode113:IntegrationTolNotMet\nFailure at t=" + tlast + ".  " +
                            "Unable to meet integration tolerances without reducing the step size below the smallest value allowed (" +
                            hmin + ") at time t.");
                    }
                    failed++;
                    double reduce = 0.5;
                    // The third failure in a row falls back to order 1; from the fourth on, the
                    // cut uses sqrt(0.5*rtol/erk), at most 0.5. With rtol 1e-3 and erk 0.5 the
                    // factor is about 0.032.
                    if (failed == 3) {
                        knew = 1;
                    } else if (failed > 3) {
                        reduce = Math.min(0.5, Math.sqrt(0.5 * rtol / erk));
                    }
                    double abshlast = absh;
                    absh = Math.max(reduce * absh, hmin);
                    // If the cut step lands on hmin, a warning is logged after
                    // maxConsecutiveMinStep repeats, absh is put back and the retry loop is left.
                    if (absh <= hmin) {
                        ++consecutiveMinStep;
                        if (consecutiveMinStep >= maxConsecutiveMinStep) {
                            log(new StepSizeWarningMessage(hmin, consecutiveMinStep, t, err, rtol));
                        }
                        absh = abshlast;
                        break;
                    }
                    // restore t, phi, and psi.
                    phase1 = false;
                    // Undoes the prediction: rows of phi are differenced back and divided by beta,
                    // and psi is shifted back by h, restoring the state before the attempt.
                    t = tlast;
                    for (int i = 1; i <= k; ++i)
                        for (int j = 0; j < neq; ++j)
                            phi[i - 1][j] = (phi[i - 1][j] - phi[i][j]) / beta[i - 1];
                    for (int i = 2; i <= k; ++i)
                        psi[i - 2] = psi[i - 1] - h;
                    h = tdir * absh;
                    // The new order applies to the retry; done is cleared because the shorter step
                    // no longer reaches tfinal.
                    k = knew;
                    done = false;
                } else {
                    // A passing step clears the run of minimum-step failures.
                    consecutiveMinStep = 0;
                    break;
                }
            }
            // successful step
            statistics[NSTEPS]++;
            // klast and hlast record the accepted step; comparing the next h with hlast decides
            // whether ns keeps growing.
            klast = k;
            hlast = h;

            // ylast is the state at tlast, needed by the event search over this step.
            double[] ylast = y.clone();
            // Correct the predicted solution.

            for (int i = 0; i < neq; ++i)
                y[i] = p[i] + h * g[k] * phikp1[i];

            // Update auto tolerance.
            if (autoupdateabstol) {
                updateAbsTol(y, threshold);
            }

            //     Evaluate the derivative function at the corrector.
            // Update differences, and t and y.
            yp = ode.feval(t, y);
            ++statistics[NFEVALS];

            //                PHI(:,k+1) = f(t,y)-PHI(:,1)
            for (int i = 0; i < neq; ++i)
                phi[k][i] = yp[i] - phi[0][i];
            // Row k + 1 becomes the change in the last difference, the basis for the order k + 1
            // error estimate.
            for (int i = 0; i < neq; ++i)
                phi[k + 1][i] = phi[k][i] - phi[k + 1][i];
            // Adding the new difference to rows 0..k-1 turns the predicted differences into the
            // corrected ones at the new point.
            for (int i = 1; i <= k; ++i)
                for (int j = 0; j < neq; ++j)
                    phi[i - 1][j] = phi[i - 1][j] + phi[k][j];

            //     Use error estimates to decide when order can be changed.
            if ((knew == (k - 1)) || (k == maxk))
                phase1 = false;
            // In phase 1 the order rises by one per accepted step, until a lower order is
            // suggested or maxk is reached; any failure also ends phase 1.
            if (phase1) {
                k = k + 1;
            } else if (knew == (k - 1)) {
                k = k - 1;
                erk = erkm1;
            } else if ((k + 1) <= ns) {
                double tmp = 0;
                if (normcontrol) {
                    tmp = MatrixUtil.norm(phi[k + 1]) * invwt[0];
                } else {
                    for (int i = 0; i < neq; ++i)
                        tmp = Math.max(tmp, Math.abs(phi[k + 1][i] * invwt[i]));
                }
                double erkp1 = absh * (gstar[k] * tmp);

                if (k == 1) {
                    if (erkp1 < 0.5 * erk) {
                        k = k + 1;
                        erk = erkp1;
                    }
                } else if (erkm1 <= Math.min(erk, erkp1)) {
                    k = k - 1;
                    erk = erkm1;
                } else if ((k < maxk) && (erkp1 < erk)) {
                    k = k + 1;
                    erk = erkp1;
                }
            }

            // Non negative refinement
            boolean NNreset_phi = false;
            // Marks which constrained components were clamped to zero, so their phi entries can be
            // cleared before the next step.
            boolean NNidx[] = null;
            if (nonNegative) {
                NNidx = new boolean[idxNonNegative.length];
                for (int i = 0; i < idxNonNegative.length; ++i) {
                    if (y[idxNonNegative[i]] < 0) {
                        y[idxNonNegative[i]] = 0.0;
                        NNidx[i] = true;
                        NNreset_phi = true;
                    }
                }
            }

            // Check for zero events.
            if (haveEventFcn) {
                // ODEZero.eval fills tout, yout and iout; when it returns true, the last tout and
                // yout entries become the new end point.
                List<Double> tout = new ArrayList<Double>();
                List<double[]> yout = new ArrayList<double[]>();
                List<Integer> iout = new ArrayList<Integer>();
                stop = ODEZero.eval(ntrp, event, valt, tlast, ylast, t, y, t0, tout, yout, iout, klast, phi, psi, idxNonNegative);
                if (stop) {
                    // Recreate phi and psi at the event point.
                    double te = tout.get(tout.size() - 1);
                    double tzc = te;
                    // The derivative at the event time comes from the interpolator over the
                    // accepted step.
                    double[] ypzc = ntrp.ypinterp(tzc, 0, null, t, y, klast, phi, psi, idxNonNegative);

                    // Starting from the step-start psi, the same recurrence as in prediction
                    // rebuilds psi and beta for a step of length hzc = te - tlast, so
                    // interpolation in the output below covers only up to te.
                    psi = psi_start.clone();
                    double hzc = tzc - tlast;
                    beta[0] = 1.0;
                    double temp1 = hzc;
                    for (int i = 1; i < klast; ++i) {
                        double temp2 = psi[i - 1];
                        psi[i - 1] = temp1;
                        temp1 = temp2 + hzc;
                        beta[i] = beta[i - 1] * psi[i - 1] / temp2;
                    }
                    psi[klast - 1] = temp1;

                    for (int i = 0; i < phi_start.length; ++i)
                        phi[i] = phi_start[i].clone();
                    // Rows 1..klast-1 of the step-start phi are scaled by the new beta.
                    for (int i = 1; i < klast; ++i)
                        for (int j = 0; j < neq; ++j)
                            phi[i] [j] *= beta[i];
                    // Rebuild phi from the derivative at the zero crossing point.
                    double[][] cumsum = new double[klast+2][];

                    // Row i becomes ypzc minus the sum of the first i scaled rows, giving klast +
                    // 2 rows of differences anchored at the event point.
                    cumsum[0] = ypzc.clone();
                    for(int i=1;i<klast+2; ++i) {
                        cumsum[i] = cumsum[i-1].clone();
                        for(int j=0;j<neq;++j)
                            cumsum[i][j] += - phi[i-1][j];
                    }
                    for(int i=0; i< cumsum.length; ++i)
                        phi[i] = cumsum[i].clone();

                    // t and y move to the event, and done ends the outer loop after this pass.
                    t = te;
                    y = yout.get(yout.size() - 1).clone();
                    done = true;
                }
            }

            switch (outputOption) {
                case RefinedOutput:
                    // With refine > 1, refine - 1 evenly spaced interpolated points precede the
                    // step end; refine 4 over [0, 1] gives 0.25, 0.5 and 0.75.
                    if (refine > 1) {
                        for (int i = 0; i < refine - 1; ++i) {
                            double tref = (double) tlast + (t - tlast) * (i + 1) / (double) refine;
                            double[] yinterp = ntrp.yinterp(tref, 0, null, t, y, klast, phi, psi, idxNonNegative);
                            writer.write(tref, yinterp);
                            ode.outputFcn(tref, yinterp);
                            ode.acceptedFcn(tref, yinterp);
                        }
                    }
                    // On the last step the end point is written only if storeFinalValue is set,
                    // though the callbacks still run.
                    if (!done || storeFinalValue) {
                        writer.write(t, y);
                    }
                    ode.outputFcn(t, y);
                    ode.acceptedFcn(t, y);
                    break;
                case AdditionalOutput:
                    // Every tspan point reached by this step is interpolated, except one equal to
                    // t, which the endpoint write below already covers.
                    while (next <= ntspan && !(tdir * (t - tspan[next - 1]) < 0)) {
                        if (tspan[next - 1] != t) {
                            double[] yinterp = ntrp.yinterp(tspan[next - 1], 0, null, t, y, klast, phi, psi, idxNonNegative);
                            writer.write(tspan[next - 1], yinterp);
                            ode.outputFcn(tspan[next - 1], yinterp);
                            ode.acceptedFcn(tspan[next - 1], yinterp);
                        }
                        next++;
                    }
                    if (!done || storeFinalValue) {
                        writer.write(t, y);
                    }
                    ode.outputFcn(t, y);
                    ode.acceptedFcn(t, y);
                    break;
                case SpecifiedOutput:
                    // Only tspan points are output: an exact hit writes y, a passed point is
                    // interpolated, and the loop stops at the first point still ahead.
                    while (next <= ntspan) {
                        if (!(tdir * (t - tspan[next - 1]) < 0)) {
                            if (t == tspan[next - 1]) {
                                //When there has been a zero crossing the t might not be equal to the tspan value.
                                if (!done || storeFinalValue || next < ntspan) {
                                    writer.write(t, y);
                                }
                                ode.outputFcn(t, y);
                            } else {
                                double[] yinterp = ntrp.yinterp(tspan[next - 1], 0, null, t, y, klast, phi, psi, idxNonNegative);
                                writer.write(tspan[next - 1], yinterp);
                                ode.outputFcn(tspan[next - 1], yinterp);
                                ode.acceptedFcn(tspan[next - 1], yinterp);
                            }
                            next++;
                            continue;
                        }
                        // An event stop before the next tspan point still reports the event state.
                        if (haveEventFcn && stop) { // Stop on event
                            if (!done || storeFinalValue) {
                                writer.write(t, y);
                            }
                            ode.outputFcn(t, y);
                            ode.acceptedFcn(t, y);
                        }
                        break;
                    }
                    ode.acceptedFcn(t, y);
                    break;
                default:
                    break;
            }
            // The step size changes only if integration continues.
            if (!done) {
                // Compute step size for next step
                if (phase1) {
                    //      Phase 1, only allow the step size to double.
                    absh = 2 * absh;
                } else if (0.5 * rtol >= (erk * two[k])) {
                    absh = 2 * absh;
                } else if (0.5 * rtol < erk) {
                    double reduce = Math.pow(0.5 * rtol / erk, 1.0 / (k + 1));
                    absh = absh * Math.max(0.5, Math.min(0.9, reduce));
                }

                // Clamped components get zero in every phi row, so the next prediction uses no
                // derivative history there.
                if (NNreset_phi) {
                    for (int i = 0; i < NNidx.length; ++i) {
                        if (NNidx[i]) {
                            // zero all values in phi on this position.
                            for (int j = 0; j < maxk + 2; ++j) {
                                phi[j][idxNonNegative[i]] = 0.0;
                            }
                        }
                    }
                }
            } else if (stop) {
                // Only modify the y-value if an event has occurred.
                y = event.performEvents();
            }
        }
        // Done integrating
        if (stats) {
            // Counters are logged only when stats is set.
            log(new StatisticsVariableSolverMessage(statistics[NSTEPS], statistics[NFAILED], statistics[NFEVALS]));
        }
    }

    @Override
    public String getStatistics() {
        // Formats the counters of the latest solve(), one per line.
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        out.printf("%d successful steps\n", statistics[NSTEPS]);
        out.printf("%d failed attempts\n", statistics[NFAILED]);
        out.printf("%d function evaluations\n", statistics[NFEVALS]);
        return w.toString();
    }

    public ODE113(ODE ode, ODEWriter writer, double tspan[], double y0[]) {
        // Defaults: abstol 1e-6 and rtol 1e-3.
        this(ode, writer, tspan, y0, 1.0e-6, 1.0e-3);
    }

    public ODE113(ODE ode, ODEWriter writer, double tspan[], double y0[], double abstol, double rtol) {
        // A scalar abstol is spread by getAbsTolVector to one entry per component of y0.
        this(ode, writer, tspan, y0, getAbsTolVector(abstol, y0.length), rtol);
    }

    /**
     * Input arrays are cloned, so later changes by the caller do not reach the solver. Ntrp113
     * serves both the output interpolation and the event search.
     */
    public ODE113(ODE ode, ODEWriter writer, double tspan[], double y0[], double abstol[], double rtol) {
        super();
        t = tspan[0];
        this.ode = ode;
        this.tspan = tspan.clone();
        this.y0 = y0.clone();
        this.abstol = abstol.clone();
        this.rtol = rtol;
        this.writer = writer;
        setNtrp(new Ntrp113());
    }

    //     Current knowledge based upon the articles
    //
    //     [1] L. F. Shampine and M. K. Gordon, Solving Ordinary Differential
    //     Equations I: Nonstiff Problems, 2nd Edition, Springer-Verlag, 1993.
    //
    //     [2] L. F. Shampine, and M. W. Reichelt,  "The MATLAB ODE Suite,"
    //     SIAM Journal on Scientific Computing, 18-1, 1997.
    //
    //     [3]  C. W. Gear, "The automatic integration of ordinary differential
    //     equations," Comm. ACM, 14-3, 1971.
    //

    // Method parameters.
    private static final int[] two = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 };

    /**
     * gstar[k-1] scales the order-k error estimate; its 13 entries, like those of two, keep index
     * k = maxk in range for the order k + 1 estimate.
     */
    private static final double gstar[] = { 0.5000, 0.0833, 0.0417, 0.0264, 0.0188, 0.0143, 0.0114, 0.00936, 0.00789, 0.00679, 0.00592, 0.00524, 0.00468 };
}
