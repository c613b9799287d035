/*
 * Integrates an ODE system with a variable-step implicit scheme: a starting step with gamma 1,
 * then trapezoidal steps with gamma 0.5. A simplified Newton iteration solves each step's implicit
 * equation against a factorized iteration matrix. solve() picks an initial step, then loops: it
 * refreshes the Jacobian and LU factorization only when needed, calls itsolve, and estimates the
 * local error from divided differences of the stored solution points. It then accepts the step or
 * shrinks it. Accepted steps pass to event detection and to output through the writer and the ODE
 * callbacks. The gamma, pow, rate and havrate fields are shared between solve and itsolve, and the
 * statistics counters are reset by each solve and formatted by getStatistics.
 */
package se.belbezo.math.ode.solvers;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.la4j.matrix.dense.Basic2DMatrix;
import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.CompressedColumns;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.ODEZero;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.SolverUtil;
import se.belbezo.math.ode.solvers.interpolation.Ntrp23t;
import se.belbezo.math.ode.solvers.message.StatisticsStiffVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;
import se.belbezo.math.umfpack.ILinearSystemSolver;

/**
 * Solver whose whole integration happens in one solve() call; tolerances, span, initial values and
 * the interpolant are fixed by the constructors, and the run-time flags come from the base class.
 */
public class ODE23t extends AbstractVariableStepSolver {
    private static final long serialVersionUID = 1L;
    /**
     * Indices into the statistics array; each slot counts one kind of work done during the latest
     * solve().
     */
    final private static int NSTEPS = 0;
    final private static int NFAILED = 1;
    final private static int NFEVALS = 2;
    final private static int NPDS = 3;
    final private static int NDECOMPS = 4;
    final private static int NSOLVES = 5;
    /**
     * Six counters indexed by the constants above, cleared at the start of solve() and read by the
     * stats message and getStatistics.
     */
    final private int[] statistics = new int[6];
    
    /**
     * Simplified Newton iteration for the implicit stage. In each iteration the
     * correction del of h*f(time, y) - z is solved with the factorized iteration
     * matrix, and the increment z and the solution y are updated in place.
     * @param time time of the new point
     * @param y predicted solution, replaced by the corrected solution
     * @param z predicted increment, replaced by the corrected increment
     * @param h step size
     * @param wt error weights
     * @param umf solver holding the factorized iteration matrix
     * @return true if the iteration failed to converge
     */
    private boolean itsolve(double time, double[] y, double[] z, double h, double[] wt, ILinearSystemSolver umf) {
        // Iteration is capped at five passes. Convergence is judged from the contraction rate
        // between successive correction norms, kept in the rate field across calls until the next
        // LU factorization resets havrate.
        int neq = y.length;
        int maxiter = 5;
        double kappa = 0.5;
    
        // minnrm is a roundoff floor: corrections this small relative to the weights count as
        // converged. If max|y/wt| is 1, minnrm is 100*2.22e-16, about 2.2e-14.
        double minnrm = 0.0;
        for (int i=0; i<neq; i++) {
            minnrm = Math.max(minnrm, Math.abs(y[i]/wt[i]));
        }
        minnrm *= 100. * Math.ulp(1.);  // unit roundoff
    
        double oldnrm = 0;
        int iter;
        for (iter=1;iter<=maxiter;iter++) {
            // Residual of the implicit equation: h*f(time, y) - z, so z converges towards h times
            // the derivative at the new point.
            double[] rhs = ode.feval(time, y);
    
            for(int i=0;i<neq;i++) {
                rhs[i] = (rhs[i]*h) - z[i];
            }
    
            //Solve the system LU*x=b
            double[] del = umf.solve(rhs);
    
            // Both increment and solution move by the same correction del, y scaled by gamma, so y
            // - yold stays gamma times z for the current stage.
            double newnrm = 0.;
            for (int i=0;i<neq;i++) {
                z[i] = z[i] + del[i];
                y[i] = y[i] + (gamma * del[i]);
                // Weighted max norm of the correction; the weight uses the larger of wt and the
                // updated |y|.
                newnrm = Math.max(newnrm, Math.abs(del[i] / Math.max(wt[i], Math.abs(y[i]))));
            }
            // The roundoff floor wins over every rate test, so an exact predictor stops after one
            // solve.
            if (newnrm <= minnrm)
                break;                  // Error is small enough for iterates to have converged
            // On the first pass only a rate kept from an earlier call under the same factorization
            // can prove convergence, and then with the stricter bound 0.05*rtol; otherwise rate
            // restarts at zero.
            if (iter == 1) {
                if (havrate) {
                    // errit bounds the remaining error of a geometric series: with rate 0.5 and
                    // newnrm 1e-4, errit is 1e-4*0.5/0.5 = 1e-4.
                    double errit = newnrm * rate / (1 - rate);
                    if (errit <= 0.05 * rtol)
                        break;                       // Converged according to the previous rate
                } else {
                    rate = 0;
                    havrate = true;
                }
            } else {
                // A correction that shrank by less than 10% counts as divergence; the caller
                // reduces the step or refreshes the Jacobian.
                if (newnrm > 0.9 * oldnrm){
                    statistics[NFEVALS] += iter;
                    statistics[NSOLVES] += iter;
                    // return iterations cancelled
                    return true;
                } else {
                    // The rate never drops below 90% of its last value, which keeps the
                    // convergence estimate from becoming too optimistic after one lucky step.
                    rate = Math.max(0.9 * rate, newnrm / oldnrm);
                    havrate = true;
                    // With rate 0.8 and newnrm 1e-3, errit is 4e-3; for rtol 1e-3 that exceeds
                    // 0.5*rtol, so iteration continues.
                    double errit = newnrm * rate / (1 - rate);
                    if (errit <= 0.5 * rtol){
                        // Converged
                        break;
                    } else if (iter == maxiter) {
                        statistics[NFEVALS] += iter;
                        statistics[NSOLVES] += iter;
                        // return iterations cancelled
                        return true;
                    } else {
                        // error is still too big. If the predicted rate cannot bring it
                        // below the tolerance within the remaining iterations, bail out
                        if (0.5 * rtol < errit * Math.pow(rate, maxiter - iter)) {
                            // The forecast failed: errit times rate to the power of the remaining
                            // passes is still above 0.5*rtol. With rate 0.8, errit 1e-2 at pass 2,
                            // that is 1e-2*0.512 = 5.1e-3 > 5e-4.
                            statistics[NFEVALS] += iter;
                            statistics[NSOLVES] += iter;
                            // return iterations cancelled
                            return true;
                        }
                    }
                } // End else-if (newnrm > 0.9*oldnrm)
            }
            // Every path that reaches this point passed the tests above, so the next pass compares
            // against this norm.
            oldnrm = newnrm ;
        } // End for-loop
        // After a break, iter equals the number of passes done, each with one evaluation and one
        // solve.
        statistics[NFEVALS] += iter;
        statistics[NSOLVES] += iter;
        return false;
    }    
        
    /**
     * Integrates from tspan[0] to the last tspan entry, which requires at least two tspan entries
     * because tspan[1] sets the initial step bound. The linear solver is released in a finally
     * block even when a SolverException ends the run.
     */
    @Override
    public void solve() throws SolverException {
        // Counters refer only to this run, so a reused solver object reports fresh statistics.
        Arrays.fill(statistics, 0);
    
        // 0.  Constants and Initializations
        int ntspan = tspan.length;
        // t_1 and t_2 start equal to t; they are only used after the first accepted step fills the
        // history.
        double t0 = tspan[0];
        double t_1 = t;
        double t_2 = t;
        double tfinal = tspan[ntspan-1];
        double htspan = Math.abs(tspan[1] - tspan[0]);
        int next = 2;
        int neq = y0.length;
        // tdir is +1 or -1 and lets the code work with positive step magnitudes absh in either
        // direction.
        double tdir = Math.signum(tfinal - t0);
        double hmin, absh, abshlast, hmax;
        // Without a user maximum, hmax is a tenth of the span: for tspan [0, 10] it is 1. A user
        // value is still capped by the span length.
        if(hmaxtry < 0) 
            hmax = Math.abs(0.1*(tfinal-t0));
        else
            hmax = Math.min(hmaxtry, Math.abs(tfinal-t0));
        double[] threshold = new double[neq];
        // threshold = abstol/rtol, for example 1e-6/1e-3 = 1e-3; components smaller than this are
        // weighted as if they had this size.
        for (int i=0;i<neq;i++)
            threshold[i]= abstol[i]/rtol;
    
        double[] valt = null;
        if(haveEventFcn){
            // Event function values at the start are kept so ODEZero can detect sign changes over
            // the first step.
            valt = event.value(t0, y0);
        }
    
        double[] y_1, y_2;                   // Numerical solutions at t_1 and t_2
        boolean start, nofailed, done;
        double[] wt, yp, ynew, znew, f0;
        double[] dfdt, DfDt;
        double[][] dfdy;
        double err = 0;
        double a1, a2, a3;
        double nu, normy = 0, normynew = 0;
        double q, ratio, rh;
        double d1, d2 , d3;
        double[] max0negYnew;
        double tnew;
        ILinearSystemSolver umf = null;
        boolean stop = false;
        boolean NNrejectStep, NNreset_znew = false;
        int itfailed;
        boolean [] NNidx;
        int consecutiveMinStep = 0;
        
        start = true;
        nu = .5;
    
        // pow and gamma start in the starting-step setting; both change after the first accepted
        // step or on a restart.
        pow = nu;
        gamma = 1;
    
        if(normcontrol) {
            normy = MatrixUtil.norm(y0);
        }
    
        // A null index array means no component is constrained to stay nonnegative.
        int[] idxNonNegative = SolverUtil.getIdxNonNegative(this.nonNegative);
        boolean nonNegative = idxNonNegative != null;
        
        t = t0;
        y = y0.clone();
        tnew = t0;
        ynew = y0.clone();
        // Initial values are written and reported once, before any step is attempted.
        if (storeInitialCondition) {
            writer.write(t0, y0);
            ode.outputFcn(t0, y0);
            ode.acceptedFcn(t0, y0);
        }
        // f0 at the initial point gives both the first derivative estimate yp and the base point
        // for the numerical Jacobian.
        f0 = ode.feval(t0, y0);
        statistics[NFEVALS]++;
        znew = new double[neq];
        y_1 = new double[neq];
        y_2 = new double[neq];
        yp = f0.clone();
        createNumjac(neq);
        // dFdy returns how many function evaluations the numerical Jacobian used, and those are
        // added to the count.
        statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
        statistics[NPDS]++;
    
        // Jcurrent marks that the Jacobian was evaluated at the current y, so a Newton failure
        // must be cured by a smaller step rather than a new Jacobian.
        boolean Jcurrent = true;        // TRUE when J is current wrt y
        boolean needNewJ = false;
    
        try {
        // The solver is created inside the try so the finally block frees it on every exit.
        umf = createLinearSystemSolver();
    
        // Smallest acceptable step
        hmin = 16 * Math.ulp(1.0) * Math.abs(t);
        // hmin grows with |t|, so it stays above what roundoff can resolve; a positive user
        // minimum can raise it further.
        if(hmintry > 0)
            hmin = Math.max(hmin, hmintry);
    
        // A negative htry means no user step, so one is estimated from the second derivative of
        // the solution.
        if (htry<0) {
            rh = 0.0;
            if (normcontrol)
                rh = MatrixUtil.norm(yp) / Math.max(normy, threshold[0]);
            else {
                for (int i=0; i<neq; i++)
                    rh = Math.max(rh, Math.abs(yp[i] / Math.max(Math.abs(y[i]), threshold[i])));
            }
            // First guess from the slope: with rtol 1e-3 and pow 0.5 the factor 1.43/sqrt(rtol) is
            // about 45.2. This absh only sizes the difference increment below.
            rh *= 1.43 / Math.pow(rtol, pow);
            absh = Math.min(hmax, htspan);
            if (absh*rh > 1)
                absh = 1.0/rh;
            absh = Math.max(absh, hmin);
    
            //Estimate the second derivative
            double h = tdir*absh;
            // tdel is the perturbation for the time difference, at most sqrt(ulp(1)) (about
            // 1.49e-8) times |t| or |t+h|, and at most absh. Subtracting t back gives the exactly
            // representable increment.
            double tdel = t+tdir*Math.min(Math.sqrt(Math.ulp(1.)) * Math.max(Math.abs(t),Math.abs(t+h)),absh)-t;
            double[] f1 = ode.feval(t+tdel, y);
            statistics[NFEVALS]++;
            // Finite difference estimate of df/dt
            dfdt = new double[neq];
            for(int i=0;i<neq;i++) {
                dfdt[i]=(f1[i]-f0[i])/tdel;
            }

            dfdy = null;
            // A sparse Jacobian is copied to a dense array because the product below uses Jama
            // matrices.
            if( isSparse() ) {
                final SparseMatrix jac = (SparseMatrix) numjac.getJacobian();
                dfdy = new Basic2DMatrix(jac).toArray();
            } else {
                dfdy = (double[][]) numjac.getJacobian();
            }
            
            // DfDt = J*yp + df/dt, the total derivative of f along the solution, which is the
            // second derivative of y.
            DfDt = new Matrix(dfdy).times(new Matrix(yp, neq)).plus(new Matrix(dfdt,neq) ).getColumnPackedCopy(); 
    
            if (normcontrol) {
                rh = MatrixUtil.norm(DfDt) / Math.max(normy, threshold[0]);
            } else {
                rh = 0.0;
                for(int i=0;i<neq;i++) {
                    rh = Math.max(rh, Math.abs(DfDt[i] / Math.max(Math.abs(y[i]), threshold[i])));
                }
            }
    
            // Step from the second derivative: with a weighted norm of 2 and rtol 1e-3,
            // sqrt(0.5*2/1e-3) is about 31.6, times 1.43 is about 45.2, so absh is at most 1/45.2
            // ≈ 0.022.
            rh = 1.43 * Math.sqrt(0.5*rh/rtol);
            absh = Math.min(hmax, htspan);
            if (absh*rh > 1)
                absh = 1./rh;
            absh = Math.max(absh, hmin);
    
        } else {
            // user supplied initial step size
            absh = Math.min(hmax, Math.max(hmin, htry));
        }
        // z holds the step increment h times a derivative, so it must be rescaled whenever h
        // changes.
        double h = tdir*absh;
    
        double[] z = new double[neq];
        for(int i =0;i<neq;i++){
            z[i]=h*yp[i];
        }
    
        // p is the power of absh applied to the third divided difference in the error estimate.
        int p = 3;
    
        boolean needNewLU = true;

        done = false ;
        while(!done && !stopFlag) {
            //Number Check on Step
            hmin = 16 * Math.ulp(1.0) * Math.abs(t);
            if(hmintry > 0)
                hmin = Math.max(hmin, hmintry);
            abshlast = absh;
    
            absh = Math.min(hmax, Math.max(hmin, absh));
            h = tdir*absh;
    
            // If we are within roundoff of the end,
            if (1.1*absh >= Math.abs(tfinal-t)) {
                // Hit end of span exactly
                h = tfinal-t;
                // The final step may be stretched by up to 10% to land exactly on tfinal: with
                // 1.05 remaining and absh 1, 1.1 ≥ 1.05 so h becomes 1.05.
                absh = Math.abs(h);
                done = true;
            }
    
            // Any change of absh makes the factorized iteration matrix stale, because it depends
            // on h.
            if (absh != abshlast) {                 // Step size has been changed
                // rescale z for the step size change
                for (int i=0; i<neq; i++)
                    z[i] = z[i] * (absh/abshlast);
    
                // step was changed so we need a new LU decomposition
                needNewLU = true;
            }
    
            //  Attempt to advance step using h.
    
            nofailed = true;
            // itfailed counts Newton failures on this step only; the third one can trigger a
            // restart with the starting scheme.
            itfailed = 0;
            while(true) {
                // Set up weight vector
                wt = new double[neq];
                // Weights are rebuilt on each attempt because a step can shrink while y stays the
                // same, and the Jacobian refresh below may follow.
                if (normcontrol) {
                    Arrays.fill(wt, Math.max(normy, threshold[0]));
                } else {
                    // Fill wt vector elementwise
                    for (int i=0; i<neq; i++)
                        wt[i] = Math.max(Math.abs(y[i]), threshold[i]);
                }
    
                // EVALUATE JACOBIAN if it is not current
    
                if (needNewJ) {
                    // Jacobian refresh happens at the current accepted point (t, y), not at the
                    // predicted point.
                    f0 = ode.feval(t, y);
                    statistics[NFEVALS]++;
                    statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
                    statistics[NPDS]++;
                    Jcurrent = true;
                    needNewJ = false;
                    needNewLU = true;
                }
    
                // LU DECOMPOSITION OF THE ITERATION MATRIX
                if (needNewLU) {
    
                    // The iteration matrix is built from the Jacobian with the factor -gamma*h and
                    // factorized once. Clearing havrate forces itsolve to relearn its rate for the
                    // new matrix.
                    if (isSparse()) {
                        CCSMatrix miter = createMiter(-gamma*h, (CCSMatrix) numjac.getJacobian());
                        CompressedColumns.factorize(umf, miter);
                    } else {
                        double[][] upper = (double[][]) numjac.getJacobian();
                        double[][] miter = createMiter(-gamma*h, upper);                      
                        umf.factorize(miter);
                    }
    
                    statistics[NDECOMPS]++;
                    needNewLU = false;
                    havrate = false;
                }
    
                // Prevent stepping beyond tfinal
                tnew = t + h;
                // When the step ends the span, tnew is set to tfinal exactly instead of t + h,
                // which could differ by roundoff, and h is recomputed to match.
                if (done)   tnew = tfinal;
                h = tnew - t;
    
                // Extrapolate starting values for iteration
                if (start) {
                    // First step: predict with the current increment
                    znew = z.clone();
                    for (int i=0; i<neq; i++)
                        ynew[i] = y[i] + z[i];
    
                } else {            // Extrapolate through the last three solution points
    
                    // a1, a2, a3 are the Lagrange weights of the quadratic through (t, y), (t_1,
                    // y_1), (t_2, y_2) evaluated at tnew; they always sum to 1.
                    a1 = ((tnew-t_2)*(tnew-t_1))/((t-t_2)*(t-t_1));
                    a2 = ((tnew-t_2)*(tnew-t))  /((t_1-t_2)*(t_1-t));
                    a3 = ((tnew-t_1)*(tnew-t))  /((t_2-t_1)*(t_2-t));
                    for (int i=0; i<neq; i++) {
                        ynew[i] = a1*y[i] + a2*y_1[i] + a3*y_2[i];
                        // znew follows from the trapezoidal relation ynew - y = (z + znew)/2
                        // applied to the extrapolated ynew.
                        znew[i] = 2*(ynew[i]-y[i]) - z[i];
                    }
    
                }
                // ynew and znew are corrected in place by the Newton iteration.
                boolean itfail = itsolve(tnew, ynew, znew, h, wt, umf);
                if (itfail) {
                    nofailed = false;
                    statistics[NFAILED]++;
                    itfailed++;          // Convergence failure:  reduce step
                    // With a fresh Jacobian the only remedy is a smaller step; otherwise the
                    // Jacobian is refreshed first and the same h is retried.
                    if (Jcurrent) {
                        if (absh <= hmin) {
                            throw new SolverException("ode23t", "IntegrationTolNotMet", "Failure at t="+t+".  Unable to meet "
                                        + "integration tolerances without reducing the step size below the smallest value allowed ("
                                        + hmin+") at time t.");
                        }
                        // The restart takes effect only if there is history, that is, after the
                        // first accepted step. It then drops back to the starting scheme.
                        if (itfailed == 3 && !start) {
                            // Restart with the first order step and a step size
                            // based on the second derivative estimate
                            start = true;
                            pow = 0.5;
                            gamma = 1.;
                            double[] est = new double[neq];
                            // d1+d2+d3 is the second divided difference of y over t, t_1 and t_2,
                            // about half the second derivative.
                            for (int i=0;i<neq;i++){
                                d1 = (y[i]) / ((t-t_1)*(t-t_2));
                                d2 = (y_1[i]) / ((t_1-t)*(t_1-t_2));
                                d3 = (y_2[i]) / ((t_2-t)*(t_2-t_1));
                                est[i] = d1+d2+d3;
                            }
    
                            err= 0;
                            for(int i=0;i<neq;i++){
                                err = Math.max(err,Math.abs( est[i]/wt[i] ));
                            }
                            // err becomes the weighted second-order error for the current absh.
                            // The new step is 0.7/q times it, capped by hmax: with q = 2, ratio is
                            // 0.35.
                            err *= absh*absh;
                            q = Math.sqrt(err/rtol);
                            ratio = hmax/absh;
                            if( 0.7 < q*ratio){
                                ratio = 0.7/q;
                            }
                            abshlast = absh;
                            absh = Math.max(ratio* absh,hmin);
                            h = tdir * absh;
                            for (int i=0;i<neq;i++)
                                z[i] = z[i] * (absh/abshlast);
                            needNewLU = true;
                            done = false;
                            continue;
                        }
                        // An ordinary Newton failure cuts the step to 30%, never below hmin.
                        double fac = 0.3;
                        abshlast = absh;
                        absh = Math.max(fac*absh,hmin);
                        h = tdir*absh;
                        for (int i=0;i<neq;i++) {
                            z[i] = z[i] * (absh/abshlast);
                        }
                        needNewLU = true;
                        done = false;
                        continue;
                    } else {
                        // The Jacobian is not current, so update it and try again.
                        needNewJ = true;
                        // The same step size is retried after the Jacobian is re-evaluated at the
                        // current point.
                        continue;
                    }
                }
    
                // Is the error small enough?
    
                if (normcontrol) {
                    // Under norm control every weight is the same scalar, raised by the norm of
                    // the new solution.
                    normynew = MatrixUtil.norm(ynew);
                    Arrays.fill(wt, Math.max(wt[0], normynew));
                } else {
                    for (int i=0; i<neq; i++)
                        wt[i] = Math.max(wt[i], Math.abs(ynew[i]));
                }
                // Estimate the error
                if (start) {           // First step is 2nd order
                    // For the starting step the error is taken from half the weighted difference
                    // between the new and old increments.
                    err = 0;
                    for (int i=0;i<neq;i++){
                        err = Math.max(err, Math.abs(0.5*( (znew[i]-z[i]) / wt[i])));
                    }
                } else {
    
                    // The later-step error is half the third divided difference of y over tnew, t,
                    // t_1 and t_2, scaled by absh to the power p (3).
                    err = 0;
                    for(int i=0; i< neq; i++) {
                        // Each ck is one term of the divided difference: a value divided by the
                        // product of its time distances to the other three points.
                        double c1 = ynew[i] / ((tnew-t_2)*(tnew-t_1)*(tnew-t));
                        double c2 = y[i] / ((t-tnew)*(t-t_2)*(t-t_1));
                        double c3 = y_1[i] / ((t_1-tnew)*(t_1-t)*(t_1-t_2));
                        double c4 = y_2[i] / ((t_2-t)*(t_2-t_1)*(t_2-tnew));
                        double est = (c1+c2+c3+c4)/2;
    
                        err = Math.max (err, Math.abs(est / wt[i]));
                    }
                    // With a third divided difference of 2, the estimate is 1 times absh cubed:
                    // for absh 0.1 and unit weight, err is 1e-3.
                    err *= Math.pow(absh, p);
                }
    
                // NNrejectStep marks a rejection caused only by negative constrained components,
                // which uses a gentler step cut.
                NNrejectStep = false;
                
                // The nonnegativity check runs only when the step would otherwise pass. The first
                // negative component triggers one evaluation over all constrained components.
                if(nonNegative) {
                    // Get the NonNegative error when the step otherwise passes
                    if(err <= rtol) {
                        for(int i=0;i<idxNonNegative.length;i++){
                            if(ynew[idxNonNegative[i]] < 0){
                                double errNN;
                                if(normcontrol){
                                    max0negYnew = new double[idxNonNegative.length];
                                    for (int j=0; j < idxNonNegative.length; j++) {
                                        max0negYnew[j] = Math.max(0., -ynew[idxNonNegative[j]]);
                                    }
                                    errNN = MatrixUtil.norm(max0negYnew) / wt[0];
                                } else {
                                    errNN = 0.0;
                                    for(int j=0;j< idxNonNegative.length; j++){
                                        errNN = Math.max(errNN, Math.abs(Math.max(0.0, -ynew[idxNonNegative[j]]) / threshold[idxNonNegative[j]]));
                                    }
                                }
                                        
                                // errNN measures how negative constrained components went,
                                // relative to threshold; values above rtol turn an accepted step
                                // into a rejected one.
                                if(errNN > rtol) {
                                    // To ensure small steps, reset err
                                    err = errNN;
                                    NNrejectStep = true;
                                }
                                break;
                            }
                        }
                    }
                }
    
                // A rejected step at the minimum size cannot be shrunk further, so integration
                // stops with an exception.
                if (err > rtol) { // Step failed
                    statistics[NFAILED]++;
                    if (absh <= hmin){
                        throw new SolverException("ode23t", "IntegrationTolNotMet", "Failure at t="+t+".  Unable to meet "
                                                + "integration tolerances without reducing the step size below the smallest value allowed ("
                                                + hmin+") at time t.");
                    }
                    nofailed = false;
                    // The previous size is kept so z can be rescaled by the ratio of new to old.
                    abshlast = absh;
                    if (NNrejectStep) {
                        // Error was due to clipping negative values
                        absh = Math.max(hmin, 0.5 * absh); // Reduce up to a factor of 0.5
                    } else {
                        // The standard cut is 0.7*(rtol/err)^pow, never below 10%. With pow 1/3
                        // and err = 8*rtol the step becomes 0.35 of its size; with err = 2000*rtol
                        // the 0.1 floor applies.
                        absh = Math.max(abshlast * Math.max(0.1, 0.7 * Math.pow((rtol / err), pow)), hmin);
                    }
    
                    // When the cut would reach hmin, the attempt keeps its previous size and
                    // leaves the loop, so it is taken with err above rtol. The warning is logged
                    // once enough such steps occur in a row.
                    if (absh <= hmin) {
                        consecutiveMinStep++;
                        if (consecutiveMinStep >= maxConsecutiveMinStep) {
                            StepSizeWarningMessage msg = new StepSizeWarningMessage(hmin, consecutiveMinStep, tnew, err, rtol) ;
                            log(msg);
                        }
                        absh = abshlast;
                        break;
                    }
                    h = tdir * absh;
                    for (int i=0;i<neq;i++){
                        z[i] = z[i] * (absh/abshlast);
                    }
                    needNewLU = true;
                    done = false;
                    continue;
                } else {
                    // Any accepted step clears the run of minimum-size steps.
                    consecutiveMinStep = 0;                      // Successful step 
                    // When enabled, updateAbsTol receives the accepted solution and the threshold
                    // array.
                    if (autoupdateabstol) {
                        updateAbsTol(ynew, threshold);
                    }
                    break;
                }
            } // end while
    
            // Counted once per accepted step, however many attempts were needed.
            statistics[NSTEPS]++;       // Update the stepcount
    
            // Negative constrained components are set to zero after acceptance; NNidx records
            // which ones, so their increments can be zeroed too if integration continues.
            NNreset_znew = false;
            NNidx = null;
            if(nonNegative){
                // Reset nonNegative entries of ynew that went negative to zero and
                // remember them so the increment can be reset as well.
                NNidx = new boolean[idxNonNegative.length];
                for(int i=0; i<idxNonNegative.length; i++){
                    if(ynew[idxNonNegative[i]] < 0){
                        for(int j=0; j< idxNonNegative.length; j++){
                            if(ynew[idxNonNegative[j]] < 0){
                                NNidx[j] = true;
                                ynew[idxNonNegative[j]] =0.;
                            } else {
                                NNidx[j] = false;
                            }
                        }
                        if(normcontrol){
                            normynew = MatrixUtil.norm(ynew);
                        }
                        NNreset_znew = true;
                        break;
                    }
                }
            }
    
            // Handle events
            if(haveEventFcn){
                // ODEZero fills these lists with the time, value and index of each event found in
                // the step.
                List<Double> tout = new ArrayList<Double>();
                List<double[]> yout = new ArrayList<double[]>();
                List<Integer> iout = new ArrayList<Integer>();
    
                // The interpolant gets h, z, znew and the nonnegative indices, the same data the
                // output code passes to it.
                stop = ODEZero.eval(ntrp, event, valt, t, y, tnew, ynew, t0, tout, yout, iout, h, z, znew, idxNonNegative);
                if (stop) {                            // Stop on a terminal event
                    // Adjust the interpolant for t < tzc <t + h
                    double te = tout.get(tout.size()-1);
                    double tzc = te;               // t at zero crossing
                    // hzc is the shortened step from t to the terminal event time.
                    double hzc = tzc - t;
    
                    double[] ypaux = ntrp.ypinterp(tzc, t, y, tnew, ynew,
                                    new Object[]{h, z, znew, idxNonNegative });
    
                    // force new t,y to be values at zero-crossing
                    for(int i=0; i<z.length; i++) {
                        // z scales with the shorter step, and znew becomes hzc times the
                        // interpolated derivative at the event, so later interpolation covers only
                        // [t, tzc].
                        z[i] = z[i] * (hzc/h);
                        znew[i] = hzc*ypaux[i];
                    }
                    // The step is truncated at the event and made the last one.
                    tnew = te;
                    ynew = yout.get(yout.size()-1).clone();
                    h = tnew - t;
                    done = true;
                }
            }
    
            boolean todo;
            switch (outputOption) {
                // SpecifiedOutput writes only at tspan times, interpolating inside the step; next
                // is a 1-based index into tspan that starts at 2 because tspan[0] was handled
                // before the loop.
                case SpecifiedOutput:
                    todo = true;
    
                    while (todo && next <= ntspan) {
    
                        // A negative product means the next requested time lies beyond tnew. On a
                        // terminal stop the event point itself is written, since integration ends
                        // here.
                        if (tdir*(tnew - tspan[next-1]) < 0) {
                            if (stop) {
                                if(!done || storeFinalValue) {
                                    writer.write(tnew, ynew);
                                }
                                ode.outputFcn(tnew, ynew);
                                ode.acceptedFcn(tnew, ynew);
                            }
                            todo = false;
                        } else {
                            // An output time equal to tnew uses the computed solution directly
                            // instead of interpolating. The final point is skipped unless
                            // storeFinalValue is set or more tspan entries remain.
                            if (tspan[next-1] == tnew) {
                                if(!done || storeFinalValue || next<ntspan ) {
                                    writer.write(tnew, ynew);
                                }
                                ode.outputFcn(tnew, ynew);
                            } else {
                                // The interpolant uses both step end points and their increments,
                                // so any time in [t, tnew] can be evaluated.
                                double[] yinterp = ntrp.yinterp(tspan[next - 1], t, y, tnew, ynew,
                                new Object[]{h, z, znew, idxNonNegative});
    
                                writer.write(tspan[next - 1], yinterp);
                                ode.outputFcn(tspan[next - 1], yinterp);
                                ode.acceptedFcn(tspan[next - 1], yinterp);
                            }
                            next++;
                        }
                    }
                    // The accepted callback fires for every step end, even when nothing was
                    // written for it.
                    ode.acceptedFcn(tnew, ynew);
    
                    break;
                // AdditionalOutput writes the interpolated tspan points inside the step and also
                // every step end point.
                case AdditionalOutput:
                    todo = true;
    
                    while (todo && next <= ntspan) {
    
                        if (tdir*(tnew - tspan[next-1]) < 0) {
                            todo = false;
                        } else {
                            // A tspan time equal to tnew is skipped here because the step end
                            // point is written below.
                            if(tspan[next-1] != tnew) {
    
                                double[] yinterp = ntrp.yinterp(tspan[next - 1], t, y, tnew, ynew,
                                new Object[]{h, z, znew, idxNonNegative});
    
                                writer.write(tspan[next - 1], yinterp);
                                ode.outputFcn(tspan[next - 1], yinterp);
                                ode.acceptedFcn(tspan[next - 1], yinterp);
                            }
                            next++;
                        }
                    }
                    // The final point is written only when storeFinalValue asks for it; the
                    // callbacks still receive it.
                    if(!done || storeFinalValue) {
                        writer.write(tnew, ynew);
                    }
                    ode.outputFcn(tnew, ynew);
                    ode.acceptedFcn(tnew, ynew);
    
                    break;
    
                // RefinedOutput adds refine-1 evenly spaced interpolated points per step: with
                // refine 4 they lie at 1/4, 2/4 and 3/4 of the step, followed by tnew.
                case RefinedOutput:
    
                    if (refine>1) {
                        double tref;
                        double[] yinterp;
                        for(int i=0 ; i<refine-1 ; i++) {
                            tref = t+(tnew-t)*(double)(i+1)/refine;
                            yinterp = ntrp.yinterp(tref, t, y, tnew, ynew,
                                    new Object[]{h, z, znew, idxNonNegative});
                            writer.write( tref, yinterp);
                            ode.outputFcn(tref, yinterp);
                            ode.acceptedFcn(tref, yinterp);
                        }
                        if(!done || storeFinalValue) {
                            writer.write(tnew, ynew);
                        }
                        ode.outputFcn(tnew, ynew);
                        ode.acceptedFcn(tnew, ynew);
                    } else {
                        // y is just ynew
                        if(!done || storeFinalValue) {
                            writer.write(tnew, ynew);
                        }
                        ode.outputFcn(tnew, ynew);
                        ode.acceptedFcn(tnew, ynew);
                    }
    
                break;
                default:
                    break;
            }
            // On the last step no history update is needed; only the final state is stored in the
            // fields.
            if (done) {
                // This was the last step, so break out of the while-loop
    
                if(stop) {
                    // perform zero-crossing and restart events
                    ynew = event.performEvents();
                }
    
                // After a terminal event, ynew may have been replaced by the state returned from
                // performEvents before it becomes the final y.
                t = tnew ;
                y = ynew.clone();
    
                break;
                
            } else {
                // Update the TimeStep, begin again
    
                // Reset the increment of the nonNegative components that were clipped
                if(NNreset_znew){
                    // Clipped components restart from zero increment, matching the values that
                    // were forced to zero.
                    for(int i=0;i<NNidx.length;i++){
                        if(NNidx[i])
                            znew[idxNonNegative[i]] = 0;
                    }
                }
    
                // Update the solution vectors
                if (start) {     // This was the first step
                    // The starting step leaves no three-point history, so the midpoint value from
                    // the interpolant serves as y_1 and the old point as y_2.
                    t_1 = t+0.5*h ;
                    y_1 = ntrp.yinterp(t_1,t,y,tnew,ynew, new Object[]{h, z, znew, idxNonNegative});
                    t_2 = t ;
                    y_2 = y.clone();
                    t = tnew ;
                    y = ynew.clone();
                    if(normcontrol){
                        normy = normynew;
                    }
                    z = znew.clone() ;
                    // The Jacobian was evaluated at the old point, so after moving it is no longer
                    // current, and a later Newton failure first triggers a refresh.
                    Jcurrent = false ;
                    start = false;
                    // From now on every step is trapezoidal: pow 1/3 for the third-order error and
                    // gamma 0.5 in the iteration.
                    pow = 1/3.0;      // switch to the trapezoidal rule
                    gamma = 0.5;
    
                    // Step and increment are doubled together after the starting step. The outer
                    // loop then sees a changed absh and refactorizes.
                    absh = 2 * absh ;
                    for (int i=0;i<neq;i++)
                        z[i] = z[i] * 2 ;
                } else {
                    // This is a later step
                    t_2 = t_1 ;
                    // History shifts by one point, so t_2, t_1, t are always the three most recent
                    // accepted points used by the predictor and error estimate.
                    y_2 = y_1.clone();
                    t_1 = t ;
                    y_1 = y.clone();
                    t = tnew ;
                    y = ynew.clone();
                    if(normcontrol){
                        normy = normynew;
                    }
                    z = znew.clone() ;
                    Jcurrent = false ;
    
                    // If there was not a recent failure, then adjust the step size.
                    if (nofailed) {
                        // The growth factor is 0.7/q with q = (err/rtol)^pow, capped by hmax and
                        // clamped to [0.2, 5]. With err = rtol/8 and pow 1/3, q = 0.5 and ratio
                        // 1.4, so absh grows 40%. With err = rtol/2, ratio ≈ 0.88 is within 20%
                        // and absh stays.
                        q = Math.pow((err/rtol), pow);
                        ratio = hmax/absh;
                        if( 0.7 < q*ratio){
                            ratio = 0.7/q;
                        }
    
                        //Limit growth or shrinkage to [0.2 , 5.0]
                        ratio = Math.min(5, Math.max( 0.2, ratio));
    
                        // Only change the step size if it changes by more than 20%
                        if (Math.abs(ratio - 1.0) > 0.2) {
    
                            // Change absh by a factor ratio.
                            absh = ratio*absh;
                            // A changed h needs a new factorization, and z is scaled by the same
                            // ratio. absh is already updated, so the outer loop finds abshlast
                            // equal and does not rescale again.
                            needNewLU = true;
                            for (int i=0;i<neq;i++)
                                z[i] = z[i]*ratio;
                        }
                    }
                }
    
            }
        }
        }finally {
            // The factorized matrix is released on normal exit and when a SolverException escapes.
            if(umf != null) {
                umf.free();
                umf = null;
            }
        }
        // Statistics are logged only when requested, after the solver resources are freed.
        if(this.stats) {
            StatisticsStiffVariableSolverMessage stats = new StatisticsStiffVariableSolverMessage(
                statistics[NSTEPS],
                statistics[NFAILED],
                statistics[NFEVALS],
                statistics[NPDS],
                statistics[NDECOMPS],
                statistics[NSOLVES]);
            log(stats);
        }
    }
    
    /**
     * Newton rate state shared with itsolve; havrate is cleared on each new LU factorization so a
     * rate is never reused with a different matrix.
     */
    private boolean havrate;
    /**
     * pow is the exponent in step-size formulas and gamma the stage factor; both are switched by
     * solve() between the starting and trapezoidal settings.
     */
    private double rate, pow, gamma;
    
    /**
     * Defaults: absolute tolerance 1e-6 for every component and relative tolerance 1e-3.
     */
    public ODE23t(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
        this(ode, writer, tspan, y0, 1e-6, 1e-3);
    }

    /**
     * A scalar abstol is expanded to one entry per component of y0.
     */
    public ODE23t(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol) {
        this(ode, writer, tspan, y0, getAbsTolVector(abstol,y0.length), rtol);
    }

    /**
     * Span, initial values and tolerances are cloned, so later changes to the caller's arrays do
     * not affect the run. The interpolant is set here because every output path and event search
     * uses it.
     */
    public ODE23t(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol) {
        this.t = tspan[0];
        this.ode = ode;
        this.tspan = tspan.clone();
        this.y0 = y0.clone();
        this.abstol = abstol.clone();
        this.rtol = rtol;
        this.writer = writer;
        
        this.setNtrp(new Ntrp23t());
    }
    @Override
    public String getStatistics() {
        // Reports the counters of the most recent solve(); before any solve they are all zero.
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        
        out.printf("%d successful steps\n",statistics[NSTEPS]);
        out.printf("%d failed attempts\n",statistics[NFAILED]);
        out.printf("%d function evaluations\n",statistics[NFEVALS]);
        out.printf("%d partial derivatives\n",statistics[NPDS]);
        out.printf("%d LU decompositions\n",statistics[NDECOMPS]);
        out.printf("%d solutions of linear systems\n",statistics[NSOLVES]);
        
        return w.toString();
    }
}
