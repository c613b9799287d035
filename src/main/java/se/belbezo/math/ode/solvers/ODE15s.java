/*
 * Integrates a stiff ODE system with a variable-step, variable-order implicit multistep method,
 * using NDF or BDF coefficients and keeping the solution history as scaled backward differences in
 * dif. solve drives the whole process. It picks a first step with computeAbsH and factorizes an
 * iteration matrix built from the numerical Jacobian. Each step then predicts from dif, corrects
 * with a Newton iteration that reuses that factorization, and accepts the result or rejects it by
 * cutting the step size or order. Whenever the step size or order changes, difRU rescales dif and
 * the matrix is refactorized. Accepted steps pass through nonnegativity clamping and event
 * location before storeResults emits output; counters in statistics are reset per solve and
 * reported by getStatistics.
 */
package se.belbezo.math.ode.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.la4j.matrix.AbstractMatrix;
import org.la4j.matrix.dense.Basic2DMatrix;
import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.AbstractNumjac;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.CompressedColumns;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.ODEZero;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.SolverUtil;
import se.belbezo.math.ode.solvers.interpolation.Ntrp15s;
import se.belbezo.math.ode.solvers.message.StatisticsStiffVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;
import se.belbezo.math.umfpack.ILinearSystemSolver;

public class ODE15s extends AbstractVariableStepSolver {
  private static final long serialVersionUID = 1L;

  /**
   * Indices into statistics; the six slots are printed by getStatistics and passed, in this order,
   * to the statistics log message.
   */
  private static final int NSTEPS = 0;
  private static final int NFAILED = 1;
  private static final int NFEVALS = 2;
  private static final int NPDS = 3;
  private static final int NDECOMPS = 4;
  private static final int NSOLVES = 5;

  /**
   * Highest order the solver may reach; k starts at 1 and is raised only while k < maxk.
   */
  private int maxk = 5;
  /**
   * Read only at the start of solve: true zeroes every alpha coefficient, false uses the nonzero
   * NDF alpha values.
   */
  private boolean bdf = false;

  // NSTEPS, NFAILED, NFEVALS, NPDS, NDECOMPS, NSOLVES
  private int[] statistics = {0, 0, 0, 0, 0, 0};

  /**
   * Partial harmonic sums: G[i] = 1 + 1/2 + ... + 1/(i+1), so G[2] = 1 + 0.5 + 1/3 = 11/6; index
   * k-1 belongs to order k.
   */
  private static final double[] G = new double[] {
      1.0,
      1.5,
      11.0 / 6.0,
      25.0 / 12.0,
      137.0 / 60.0};

  /**
   * Upper-triangular table with alternating-sign rows, copied into difU and multiplied on the
   * right of the step-ratio matrix in difRU; it has five rows and columns, which is why maxk
   * cannot exceed 5.
   */
  private static final double[][] difUConst = new double[][] {
      new double[] { -1, -2, -3, -4, -5},
      new double[] { 0, 1, 3, 6, 10},
      new double[] { 0, 0, -1, -4, -10},
      new double[] { 0, 0, 0, 1, 5},
      new double[] { 0, 0, 0, 0, -1}};



  @Override
  public void solve() throws SolverException {
    // Reset on every call so getStatistics always describes the most recent run only.
    statistics = new int[] {0, 0, 0, 0, 0, 0};

    double[] valt = null;
    boolean stop = false;

    double[] alpha;
    double normy = 0.0;
    double normynew = 0.0;

    // With norm control a single scalar weight based on the whole-vector norm replaces the
    // per-component weights used elsewhere.
    if (normcontrol)
      normy = MatrixUtil.norm(y0);

    int idxErrMax = 0;

    if (bdf) {
      alpha = new double[] {
        0, 0, 0, 0, 0
      };
    } else {
      alpha = new double[] {
          -0.185,
          -1.0 / 9.0,
          -0.0823,
          -0.0415,
          0.0
      };
    }

    double[] invGa = new double[5];
    double[] erconst = new double[5];

    for (int i = 0; i < 5; i++) {
      // Example for order 1 with NDF: invGa = 1/(1 · 1.185) ≈ 0.844 and erconst = -0.185 + 0.5 =
      // 0.315; with BDF these become 1 and 0.5.
      invGa[i] = 1.0 / (G[i] * (1.0 - alpha[i]));
      erconst[i] = alpha[i] * G[i] + 1.0 / (i + 2);
    }

    // Working copy of the leading maxk-by-maxk block, passed to every difRU call.
    double[][] difU = new double[maxk][maxk];
    for (int i = 0; i < maxk; i++)
      for (int j = 0; j < maxk; j++)
        difU[i][j] = difUConst[i][j];

    // tspan needs at least two entries because tspan[1] is read. next is a 1-based index of the
    // next requested output time, which storeResults reads as tspan[next-1].
    int ntspan = tspan.length;
    double t0 = tspan[0];
    double tfinal = tspan[ntspan - 1];
    // The first interval of tspan bounds the initial step in computeAbsH.
    double htspan = Math.abs(tspan[1] - tspan[0]);
    int next = 2;
    int neq = y0.length;
    double tdir = Math.signum(tfinal - t0);

    boolean hasNonNegative = nonNegative != null;
    boolean allAreNonNegative = hasNonNegative && SolverUtil.allTrue(nonNegative);

    int[] idxNonNegative = null;

    // Index list is built only for a partial constraint; when every component is constrained the
    // loops scan all of ynew instead.
    if (hasNonNegative && !allAreNonNegative)
      idxNonNegative = SolverUtil.getIdxNonNegative(nonNegative);

    double hmax;
    // A negative hmaxtry means no user limit, so the step is capped at a tenth of the span; e.g.
    // t0 = 0, tfinal = 5 gives hmax = 0.5.
    if (hmaxtry < 0)
      hmax = Math.abs(0.1 * (tfinal - t0));
    else
      hmax = Math.min(hmaxtry, Math.abs(tfinal - t0));

    // Per-component floor for the error weights; abstol 1e-6 with rtol 1e-3 gives threshold 1e-3,
    // so components smaller than that are measured absolutely.
    double[] threshold = new double[neq];
    for (int i = 0; i < neq; i++)
      threshold[i] = abstol[i] / rtol;

    // Counts the f0 evaluation made below.
    statistics[NFEVALS]++;

    if (haveEventFcn)
      valt = event.value(t0, y0);

    t =  t0;
    y = y0.clone();
    double tnew = t0;
    double[] ynew = y0.clone();

    // The initial point is emitted only on request; later points come from storeResults.
    if (storeInitialCondition) {
      writer.write(t0, y0);
      ode.outputFcn(t0, y0);
      ode.acceptedFcn(t0, y0);
    }

    double[] f0 = ode.feval(t0, y0);
    createNumjac(neq);

    double[] yp = f0.clone();
    // dFdy fills numjac's Jacobian at (t, y); its return value is added to the evaluation count.
    statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
    statistics[NPDS]++;
    // True while the Jacobian belongs to the current (t, y). A slow Newton iteration first
    // refreshes it, and the step is shrunk only if it is already current.
    boolean Jcurrent = true;

    // Smallest step that still changes t in floating point; at t0 = 0 it is zero unless hmintry is
    // positive.
    double hmin = 16 * Math.ulp(1.0) * Math.abs(t0);
    if (hmintry > 0)
      hmin = Math.max(hmin, hmintry);

    double absh = computeAbsH(hmax, yp, normy, htspan, neq, tdir, threshold, f0, numjac, hmin);

    double h = tdir * absh;
    int k = 1;
    int klast = k;
    double abshlast = absh;
    // Rows 0..k-1 hold the backward differences used by the predictor; rows k and k+1 receive the
    // new correction and its change after each accepted step, which the order-raising estimate
    // reads. The extra two rows are why there are maxk+2 of them.
    double[][] dif = new double[maxk + 2][neq];
    for (int i = 0; i < neq; i++)
      dif[0][i] = h * yp[i];

    // Step times 1/(G·(1-alpha)) for the current order; it scales f in the Newton right-hand side
    // and is passed to createMiter, so it must be recomputed whenever h or k changes.
    double hinvGak = h*invGa[k-1];
    // Number of steps taken since the last change of step size or order; order and step selection
    // waits until it reaches k+2.
    int nconhk = 0;

    ILinearSystemSolver umf = null;

    // The finally block frees the linear solver even when a SolverException ends the run.
    try {
      umf = createLinearSystemSolver();

      // The iteration matrix depends on hinvGak and the Jacobian, so every change to either is
      // followed by this same build-and-factorize sequence.
      if (isSparse()) {
        CCSMatrix miter = createMiter(-hinvGak, (CCSMatrix) numjac.getJacobian());
        CompressedColumns.factorize(umf, miter);
      } else {
        double[][] miter = createMiter(-hinvGak, (double[][]) numjac.getJacobian());
        umf.factorize(miter);
      }

      statistics[NDECOMPS]++;

      boolean havrate = false;
      double rate = 0.0;
      boolean done = false;
      boolean at_hmin = false;

      double[] difkp1 = new double[neq];
      double[] invwt = new double[neq];
      double[] del = new double[neq];
      double[] psi = new double[neq];

      int consecutiveMinStep = 0;

      while (!done && !stopFlag) {
        checkMemory();

        // hmin scales with |t|, so it is recomputed at every step.
        hmin = 16 * Math.ulp(1.0) * Math.abs(t);
        if (hmintry > 0)
          hmin = Math.max(hmin, hmintry);

        absh = Math.min(hmax, Math.max(hmin, absh));

        // When the step sits at hmin on two passes in a row, the previous step size is tried again
        // instead.
        if (absh == hmin) {
          if (at_hmin)
            absh = abshlast;

          at_hmin = true;
        } else {
            at_hmin = false;
        }

        h = tdir * absh;

        // Within 10% of the end, the step is stretched or shrunk to land exactly on tfinal; e.g.
        // 1.05 left with absh = 1.0 gives h = 1.05 and done = true.
        if (1.1 * absh >= Math.abs(tfinal - t)) {
          h = tfinal - t;
          absh = Math.abs(h);
          done = true;
        }

        // dif is stored for a fixed step and order, so it must be rescaled and the matrix
        // refactorized before predicting with a new step or order.
        if ((absh != abshlast) || (k != klast)) {
          difRU(absh, difU, neq, k, maxk, abshlast, dif);
          hinvGak = h*invGa[k-1];
          nconhk = 0;

          if (isSparse()) {
            CCSMatrix miter = createMiter(-hinvGak, (CCSMatrix) numjac.getJacobian());
            CompressedColumns.factorize(umf, miter);
          } else {
            double[][] miter = createMiter(-hinvGak, (double[][]) numjac.getJacobian());
            umf.factorize(miter);
          }

          statistics[NDECOMPS]++;
          havrate = false;
        }

        boolean gotynew;

        boolean nofail = true;

        double err;

        for (;;) {
          checkMemory();
          gotynew = false;

          // Repeats the prediction and correction until Newton converges; a failure refreshes the
          // Jacobian or shrinks the step before the next pass.
          while (!gotynew) {

            // psi = sum over j < k of dif[j]·G[j]·invGa[k-1], the history part of the corrector
            // equation; order 1 needs only dif[0].
            if (k==1) {
              for (int i = 0; i < neq; i++)
                psi[i] = dif[0][i]*G[0]*invGa[k-1];
            } else {
              double[][] diftmp = new double[k][];

              double[] GTimesinvGak = new double[k];

              for (int i = 0; i < k; i++) {
                diftmp[i] = dif[i];
                GTimesinvGak[i] = G[i]*invGa[k-1];
              }

              Arrays.fill(psi, 0.0);

              MatrixUtil.mtxv(diftmp, GTimesinvGak, psi);
            }

            tnew = t + h;

            if (done)
              tnew = tfinal;

            // Recomputing h from tnew keeps h equal to the step actually taken when done forced
            // tnew to tfinal.
            h = tnew - t;

            // Predictor: y plus the sum of the first k backward differences; ynew starts from it
            // and difkp1 collects the Newton corrections.
            double[] pred = y.clone();

            for (int i = 0; i < neq; i++)
              for (int j = 0; j < k; j++)
                pred[i] += dif[j][i];

            ynew = pred.clone();

            Arrays.fill(difkp1, 0.0);

            double minnrm = 0.0;

            // Weights take the larger of old and predicted magnitudes, floored by threshold.
            // minnrm is a rounding-level floor: a correction below it counts as converged.
            if (normcontrol) {
              normynew = MatrixUtil.norm(ynew);
              invwt[0] = 1.0 / Math.max(Math.max(normy, normynew), threshold[0]);
              minnrm = 100 * Math.ulp(1.0) * (normynew * invwt[0]);
            } else {
              for (int i = 0; i < neq; i++) {
                invwt[i] = 1.0 / Math.max(Math.max(Math.abs(y[i]), Math.abs(ynew[i])), threshold[i]);
                minnrm = Math.max(minnrm, Math.abs(ynew[i] * invwt[i]));
              }
              minnrm *= 100 * Math.ulp(1.0);
            }

            int maxit = 4;

            boolean tooslow = false;
            double oldnrm = 0.0;

            int iter;

            // At most four Newton iterations. Every path through the fourth iteration ends with a
            // break, so iter keeps the number of iterations used.
            for (iter = 1; iter <= 4; iter++) {
              double[] rhs = ode.feval(tnew, ynew);

              statistics[NFEVALS]++;

              for (int i = 0; i < neq; i++) {
                // Right-hand side hinvGak·f(tnew, ynew) - psi - difkp1; solving with the
                // factorized matrix gives the next correction del.
                rhs[i] *= hinvGak;
                rhs[i] -= psi[i] + difkp1[i];
              }

              del = umf.solve(rhs);

              double newnrm = 0.0;

              if (normcontrol) {
                newnrm = MatrixUtil.norm(del) * invwt[0];
              } else {
                for (int i = 0; i < neq; i++) {
                  // Tracks the component with the largest weighted correction so a tolerance
                  // failure can report it.
                  double newnrmi = Math.max(newnrm, Math.abs(del[i] * invwt[i]));

                  if (newnrmi > newnrm)
                    idxErrMax = i;

                  newnrm = newnrmi;
                }
              }

              for (int i = 0; i < neq; i++) {
                difkp1[i] += del[i];
                ynew[i] = pred[i] + difkp1[i];
              }

              if (newnrm <= minnrm) {
                gotynew = true;
                break;
              }

              // On the first iteration only a rate carried over from an earlier step can prove
              // convergence; without one the rate is reset to zero.
              if (iter == 1) {
                if (havrate) {
                  double errit = newnrm*rate/(1-rate);
                  if (errit <= 0.05*rtol) {
                    gotynew = true;
                    break;
                  }
                } else {
                  rate = 0;
                }
              } else {
                // Corrections must shrink by at least 10% per iteration, or the step is retried.
                if (newnrm > 0.9*oldnrm) {
                  tooslow = true;
                  break;
                }

                // Estimated convergence rate and remaining error. Example: rate 0.3 and newnrm
                // 0.01 give errit ≈ 0.00429; with rtol 1e-3 the test errit ≤ 0.0005 fails. At iter
                // 2, though, the forecast 0.00429·0.3² ≈ 0.000386 is below it, so iteration
                // continues.
                rate = Math.max(0.9*rate, newnrm/oldnrm);
                havrate = true;

                double errit = newnrm*rate/(1-rate);

                if (errit <= 0.5 * rtol) {
                  gotynew = true;
                  break;
                } else if (iter == 4) {
                  tooslow = true;
                  break;
                } else if (0.5*rtol < errit*Math.pow(rate, 4-iter)) {
                  tooslow = true;
                  break;
                }
              }

              oldnrm = newnrm;
            }

            statistics[NFEVALS] += iter;
            statistics[NSOLVES] += iter;

            // Newton failed: with a stale Jacobian it is re-evaluated at (t, y) and the same h is
            // retried; otherwise h is cut to 30%, and the run aborts if it was already at hmin.
            if (tooslow) {
              statistics[NFAILED]++;

              if (!Jcurrent) {
                f0 = ode.feval(t, y);

                statistics[NFEVALS]++;
                statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
                statistics[NPDS]++;
                Jcurrent = true;
              } else {
                if (absh <= hmin) {
                  throw new SolverException("ode15s", "IntegrationTolNotMet",
                      "Failure at t=" + t + ".  Unable to meet integration tolerances " +
                      "without reducing the step size below the smallest value allowed (" + hmin + ") " +
                      "at time t.", normcontrol ? -1 : idxErrMax);
                }

                abshlast = absh;
                absh = Math.max(hmin, 0.3 * absh);
                h = tdir * absh;
                // A smaller step no longer reaches tfinal, so the final-step flag is cleared.
                done = false;

                difRU(absh, difU, neq, k, maxk, abshlast, dif);
                hinvGak = h * invGa[k - 1];
                nconhk = 0;
              }

              if (isSparse()) {
                CCSMatrix miter = createMiter(-hinvGak, (CCSMatrix) numjac.getJacobian());
                CompressedColumns.factorize(umf, miter);
              } else {
                double[][] miter = createMiter(-hinvGak, (double[][]) numjac.getJacobian());
                umf.factorize(miter);
              }

              statistics[NDECOMPS]++;
              havrate = false;
            }
          }

          // Local error estimate: the weighted size of the total correction times erconst for the
          // current order.
          if (normcontrol) {
            err = MatrixUtil.norm(difkp1) * invwt[0];
          } else {
            err = 0.0;

            for (int i = 0; i < neq; i++) {
              double erri = Math.abs(difkp1[i] * invwt[i]);

              if (err < erri) {
                err = erri;
                idxErrMax = i;
              }
            }
          }

          err *= erconst[k - 1];

          // Only a step that already meets the tolerance is checked for negative constrained
          // components. A negative part larger than rtol in weighted size replaces err, so the
          // step is rejected.
          if (hasNonNegative && err <= rtol) {
            boolean negative = false;

            if (allAreNonNegative) {
              for (int i = 0; i < ynew.length; i++) {
                if (ynew[i] < 0) {
                  negative = true;
                  break;
                }
              }
            } else {
              for (int i = 0; i < idxNonNegative.length; i++) {
                if (ynew[idxNonNegative[i]] < 0) {
                  negative = true;
                  break;
                }
              }
            }

            if (negative) {
              int idxErrNNMax = 0;

              if (normcontrol) {
                double[] max0negYnew;

                if (allAreNonNegative) {
                  max0negYnew = new double[neq];
                  for (int i = 0; i < max0negYnew.length; i++)
                    max0negYnew[i] = Math.max(0.0, -ynew[i]);
                } else {
                  max0negYnew = new double[idxNonNegative.length];
                  for (int i = 0; i < max0negYnew.length; i++)
                    max0negYnew[i] = Math.max(0.0, -ynew[idxNonNegative[i]]);
                }

                double errNN = MatrixUtil.norm(max0negYnew) * invwt[0];

                if (errNN > rtol)
                  err = errNN;
              } else {
                double errNN = 0.0;
                if (allAreNonNegative) {
                  for (int i = 0; i < neq; i++) {
                    double erri = Math.abs(Math.max(0, -ynew[i]) / threshold[i]);
                    if (errNN < erri) {
                      errNN = erri;
                      idxErrNNMax = i;
                    }
                  }
                } else {
                  for (int i = 0; i < idxNonNegative.length; i++) {
                    double erri = Math.abs(Math.max(0, -ynew[idxNonNegative[i]]) / threshold[idxNonNegative[i]]);
                    if (errNN < erri) {
                      errNN = erri;
                      idxErrNNMax = idxNonNegative[i];
                    }
                  }
                }

                if (errNN > rtol) {
                  err = errNN;
                  idxErrMax = idxErrNNMax;
                }
              }
            }
          }

          // Accepted: the for loop ends and the step is committed below.
          if (!(err > rtol)) {
            // New values within accuracy, get out of the loop
            consecutiveMinStep = 0;

            if (autoupdateabstol)
              updateAbsTol(ynew, threshold);

            break;
          } else {
            statistics[NFAILED]++;

            // Reached only on an error-test failure; the step cannot shrink further.
            if (absh <= hmin) {
              throw new SolverException("ode15s", "IntegrationTolNotMet",
                  "Failure at t=" + t + ".  Unable to meet integration tolerances " +
                  "without reducing the step size below the smallest value allowed (" + hmin + ") " +
                  "at time t.", normcontrol ? -1 : idxErrMax);
            }

            abshlast = absh;

            // First rejection of this step: the new size comes from the error estimate, clamped to
            // at least a tenth of the current step. Example: k = 1 and err = 4·rtol give
            // 0.833·√0.25 ≈ 0.417·absh. Later rejections simply halve the step.
            if (nofail) {
              nofail = false;
              double hopt = absh * Math.max(0.1, 0.833 * Math.pow((rtol / err), 1.0 / (k + 1)));

              if (k > 1) {
                double errkm1 = 0.0;

                if (normcontrol) {
                  double tmp[] = dif[k - 1].clone();

                  for (int i = 0; i < tmp.length; i++)
                    tmp[i] += difkp1[i];

                  errkm1 = MatrixUtil.norm(tmp) * invwt[0] * erconst[k - 2];
                } else {
                  for (int i = 0; i < neq; i++)
                    errkm1 = Math.max(errkm1, Math.abs((dif[k - 1][i] + difkp1[i]) * invwt[i]));
                  errkm1 *= erconst[k - 2];
                }

                // The same estimate one order lower, with safety factor 0.769; the order drops
                // only if that allows a larger step, and never a step above the current one.
                double hkm1 = absh * Math.max(0.1, 0.769 * Math.pow((rtol / errkm1), (1.0 / k)));

                if (hkm1 > hopt) {
                  hopt = Math.min(absh, hkm1);
                  k = k - 1;
                }
              }

              absh = Math.max(hmin, hopt);
            } else {
              absh = Math.max(hmin, 0.5 * absh);
            }

            // Shrinking hit hmin: the previous step size is restored and the loop is left, so ynew
            // computed with that step is accepted, with a warning once the streak reaches
            // maxConsecutiveMinStep.
            if (absh <= hmin) {
              consecutiveMinStep++;

              if (consecutiveMinStep >= maxConsecutiveMinStep)
                log(new StepSizeWarningMessage(hmin, consecutiveMinStep, tnew, err, rtol));

              absh = abshlast;
              break;
            }

            h = tdir * absh;

            if (absh < abshlast)
              done = false;

            difRU(absh, difU, neq, k, maxk, abshlast, dif);
            hinvGak = h * invGa[k-1];
            nconhk = 0;

            if (isSparse()) {
              CCSMatrix miter = createMiter(-hinvGak, (CCSMatrix) numjac.getJacobian());
              CompressedColumns.factorize(umf, miter);
            } else {
              double[][] miter = createMiter(-hinvGak, (double[][]) numjac.getJacobian());
              umf.factorize(miter);
            }

            statistics[NDECOMPS]++;
            havrate = false;
          }
        }

        statistics[NSTEPS]++;

        // Folds the correction into the history: dif[k+1] receives its change from the last stored
        // value, and the backward sum below rebuilds every lower difference so dif describes the
        // new point.
        for (int i = 0; i < neq; i++) {
          dif[k + 1][i] = difkp1[i] - dif[k][i];
          dif[k][i] = difkp1[i];
        }

        for (int j = k - 1; j >= 0; j--)
          for (int i = 0; i < neq; i++)
            dif[j][i] = dif[j][i] + dif[j + 1][i];

        boolean NNreset_dif = false;
        boolean[] NNidx = null;

        // Constrained components that came out negative are set to zero. Their difference rows are
        // cleared only after order selection, which still reads the unclamped differences.
        if (hasNonNegative) {
          boolean negative = false;

          if (allAreNonNegative) {
            NNidx = new boolean[neq];
            for (int i = 0; i < neq; i++) {
              if (ynew[i] < 0) {
                negative = true;
                ynew[i] = 0.0;
                NNidx[i] = true;
              } else {
                NNidx[i] = false;
              }
            }
          } else {
            NNidx = new boolean[idxNonNegative.length];
            for (int i = 0; i < idxNonNegative.length; i++) {
              if (ynew[idxNonNegative[i]] < 0) {
                negative = true;
                ynew[idxNonNegative[i]] = 0.0;
                NNidx[i] = true;
              } else {
                NNidx[i] = false;
              }
            }
          }

          if (negative) {
            if (normcontrol)
              normynew = MatrixUtil.norm(ynew);

            NNreset_dif = true;
          }
        }

        if (haveEventFcn) {
          List<Double> tout = new ArrayList<>();
          List<double[]> yout = new ArrayList<>();
          List<Integer> iout = new ArrayList<>();

          // ODEZero searches the step for event sign changes, appending any found times and states
          // to tout and yout.
          stop = ODEZero.eval(ntrp, event, valt, t, y, tnew, ynew, t0, tout, yout, iout, h, dif, k, idxNonNegative);

          if (stop) {
            // When integration stops at an event time te, dif is rebuilt for a step of te - t.
            // Points te, t, 2t-te, ... are interpolated, each pass j replaces entries m ≥ j by the
            // difference of neighbours, and rows 1..k become the new first through k-th
            // differences.
            double[] taux = new double[k + 1];

            double te = tout.get(tout.size() - 1);

            for (int i = 0; i < k + 1; i++)
              taux[i] = te - i * (te - t);

            double[][] yaux = ntrp.yinterp(taux, t, y, tnew, ynew, new Object[] {h, dif, k, idxNonNegative});

            for (int j = 1; j < k + 1; j++) {
              double[][] tmp = new double[k + 1 - j][neq];

              for (int m = j; m < k + 1; m++)
                for (int l = 0; l < neq; l++)
                  tmp[m - j][l] = yaux[m - 1][l] - yaux[m][l];

              // Now copy back the part we have changed
              for (int m = j; m < k + 1; m++)
                yaux[m] = tmp[m - j];
            }

            for (int i = 0; i < k; i++)
              dif[i] = yaux[i + 1].clone();

            tnew = te;
            ynew = yout.get(yout.size() - 1).clone();
            h = tnew - t;
            done = true;
          }
        }

        // Must run before t is advanced: storeResults interpolates between the t field, still the
        // step start, and tnew.
        next = storeResults(h, tnew, ynew, stop, idxNonNegative, allAreNonNegative, ntspan, next, tdir, k, dif, done);

        if (!done) {
          klast = k;
          abshlast = absh;

          // Capped at maxk+2, which still satisfies the test below for any order up to maxk.
          nconhk = Math.min(nconhk + 1, maxk + 2);

          if (nconhk >= k + 2) {
            // Step that would just meet rtol at order k with safety factor 1.2, capped at ten
            // times absh. Example: err = rtol/8 at k = 2 gives temp = 1.2·0.5 = 0.6, so hopt ≈
            // 1.67·absh.
            double temp = 1.2 * Math.pow((err / rtol), (1.0 / (k + 1)));
            double hopt;

            if (temp > 0.1)
              hopt = absh / temp;
            else
              hopt = 10.0 * absh;

            int kopt = k;

            if (k > 1) {
              double errkm1 = 0.0;

              if (normcontrol) {
                errkm1 = MatrixUtil.norm(dif[k - 1]) * invwt[0] * erconst[k - 2];
              } else {
                for (int i = 0; i < neq; i++)
                  errkm1 = Math.max(errkm1, Math.abs(dif[k - 1][i] * invwt[i]));

                errkm1 *= erconst[k - 2];
              }

              // Candidate one order lower from dif[k-1], safety factor 1.3.
              temp = 1.3 * Math.pow((errkm1 / rtol), (1.0 / k));

              double hkm1;
              if (temp > 0.1)
                hkm1 = absh / temp;
              else
                hkm1 = 10.0 * absh;

              if (hkm1 > hopt) {
                hopt = hkm1;
                kopt = k - 1;
              }
            }

            // Candidate one order higher from dif[k+1], safety factor 1.4; of the three, the order
            // with the largest step wins.
            if (k < maxk) {
              double errkp1 = 0.0;

              if (normcontrol) {
                errkp1 = MatrixUtil.norm(dif[k + 1]) * invwt[0] * erconst[k];
              } else {
                for (int i = 0; i < neq; i++)
                  errkp1 = Math.max(errkp1, Math.abs(dif[k + 1][i] * invwt[i]));

                errkp1 *= erconst[k];
              }

              temp = (1.4 * Math.pow((errkp1 / rtol), (1.0 / (k + 2))));

              double hkp1;

              if (temp > 0.1)
                hkp1 = absh / temp;
              else
                hkp1 = 10.0 * absh;

              if (hkp1 > hopt) {
                hopt = hkp1;
                kopt = k + 1;
              }
            }

            // The step and order change only when the step grows, so a poorer estimate never
            // shrinks an accepted step.
            if (hopt > absh) {
              absh = hopt;

              if (k != kopt) {
                k = kopt;
              }
            }
          }

          t = tnew;
          y = ynew.clone();

          // Clears the history rows of clamped components so later predictions start from their
          // zero value.
          if (NNreset_dif) {
            if (allAreNonNegative) {
              for (int i = 0; i < NNidx.length; i++) {
                if (NNidx[i]) {
                  for (int j = 0; j < maxk + 2; j++)
                    dif[j][i] = 0.0;
                }
              }
            } else {
              for (int i = 0; i < NNidx.length; i++) {
                if (NNidx[i]) {
                  for (int j = 0; j < maxk + 2; j++)
                    dif[j][idxNonNegative[i]] = 0.0;
                }
              }
            }
          }

          if (normcontrol)
            normy = normynew;

          // The Jacobian was taken at an older point, so a later Newton failure will re-evaluate
          // it first.
          Jcurrent = false;
        } else if (stop) {
          // After an event stop the state returned by the event handler replaces ynew before the
          // final assignment to y.
          ynew = event.performEvents();
        }

        if (done) {
          t = tnew;
          y = ynew.clone();
        }
      }

      if (stats) {
        StatisticsStiffVariableSolverMessage stats =
         new StatisticsStiffVariableSolverMessage(statistics[NSTEPS], statistics[NFAILED],
                                                  statistics[NFEVALS], statistics[NPDS],
                                                  statistics[NDECOMPS], statistics[NSOLVES]);

        log(stats);
      }
    } finally {
      // Releases the factorization held by the linear solver; umf stays null if its creation
      // failed.
      if (umf != null) {
        umf.free();
        umf = null;
      }
    }
  }

  /**
   * Rescales the first k backward differences from step abshlast to absh. A maxk-by-maxk matrix R
   * is filled from the ratio r = absh/abshlast, with R[0][j] = -(j+1)·r and each row derived from
   * the previous one. R·difU is formed through MatrixUtil.mxm, and its leading k-by-k block is
   * combined with dif rows 0..k-1 through MatrixUtil.mtxm_t. For k = 1, difU's first column has
   * only its top entry -1, so dif[0] is scaled by r; halving the step halves dif[0].
   */
  protected void difRU(double absh, double [][] difU, int neq, int k, int maxk,
                       double abshlast, double[][] dif) {
    double[][] difRU = new double[maxk][maxk];

    for (int i = 0; i < maxk; i++)
      difRU[0][i] = - (i + 1) * (absh / abshlast);

    for (int i = 1; i < maxk; i++)
      for (int j = 0; j < maxk; j++)
        difRU[i][j] = difRU[i - 1][j] * (i - (j + 1) * (absh / abshlast)) / (1 + i);

    difRU = MatrixUtil.mxm(difRU, difU);

    if (k == 1) {
      for (int i = 0; i < neq; i++) {
        dif[0][i] *= difRU[0][0];
      }
    } else {
      double[][] difRUtmp = new double[k][];
      double[][] diftmp = new double[k][];

      for (int i = 0; i < k; i++) {
        diftmp[i] = dif[i];
        difRUtmp[i] = Arrays.copyOf(difRU[i], k);
      }

      diftmp = MatrixUtil.mtxm_t(diftmp, difRUtmp);

      for (int i = 0; i < k; i++) {
        dif[i] = diftmp[i];
      }
    }
  }

  /**
   * Emits the accepted step according to outputOption and returns the updated 1-based tspan index
   * next. The final point is written only if storeFinalValue is set, yet outputFcn still receives
   * it.
   */
  protected final int storeResults(double h, double tnew, double[] ynew, boolean stop,
                                    int[] idxNonNegative, boolean allNonNegative, int ntspan, int next, double tdir,
                                    int k, double[][] dif, boolean done) {
    switch (outputOption) {
      // Refined output writes refine-1 interpolated points inside the step; refine = 4 places them
      // at 1/4, 1/2 and 3/4 of the way from t to tnew.
      case RefinedOutput:
        if (refine > 1) {
          for (int i = 0; i < refine - 1; i++) {
            double tref = t + (tnew - t) * (i + 1.0) / refine;

            double[] yinterp = ntrp.yinterp(tref, 0.0, null, tnew, ynew,
                new Object[] {h, dif, k, idxNonNegative, allNonNegative});

            writer.write(tref, yinterp);
            ode.outputFcn(tref, yinterp);
            ode.acceptedFcn(tref, yinterp);
          }

          if (!done || storeFinalValue)
            writer.write(tnew, ynew);

          ode.outputFcn(tnew, ynew);
          ode.acceptedFcn(tnew, ynew);
        } else {
          if (!done || storeFinalValue)
            writer.write(tnew, ynew);

          ode.outputFcn(tnew, ynew);
          ode.acceptedFcn(tnew, ynew);
        }
        break;
      case AdditionalOutput:
        // Writes every requested tspan time passed by this step, interpolating unless it coincides
        // with tnew, then writes tnew itself.
        for (; next <= ntspan; next++) {
          if ((tdir * (tnew - tspan[next - 1]) < 0))
            break;

          if (tspan[next - 1] != tnew) {
            double[] yinterp = ntrp.yinterp(tspan[next - 1], 0.0, null, tnew, ynew,
                new Object[] {h, dif, k, idxNonNegative, allNonNegative});

            writer.write(tspan[next - 1], yinterp);
            ode.outputFcn(tspan[next - 1], yinterp);
            ode.acceptedFcn(tspan[next - 1], yinterp);
          }
        }

        if (!done || storeFinalValue)
          writer.write(tnew, ynew);

        ode.outputFcn(tnew, ynew);
        ode.acceptedFcn(tnew, ynew);
        break;
      case SpecifiedOutput:
        // Writes only tspan times. The loop stops at the first one beyond tnew, and next stays
        // there so the following call resumes from it; an event stop still writes the event point.
        for (; next <= ntspan; next++) {
          if ((tdir * (tnew - tspan[next - 1]) < 0)) {
            if (haveEventFcn && stop) {
              if (!done || storeFinalValue)
                writer.write(tnew, ynew);

              ode.outputFcn(tnew, ynew);
            }

            break;
          }

          if (tspan[next - 1] == tnew) {
            if (!done || storeFinalValue || next < ntspan)
              writer.write(tnew, ynew);

            ode.outputFcn(tnew, ynew);
          } else {
            double[] yinterp = ntrp.yinterp(tspan[next - 1], 0.0, null, tnew, ynew,
                new Object[] {h, dif, k, idxNonNegative, allNonNegative});

            writer.write(tspan[next - 1], yinterp);
            ode.outputFcn(tspan[next - 1], yinterp);
            ode.acceptedFcn(tspan[next - 1], yinterp);
          }
        }

        ode.acceptedFcn(tnew, ynew);
        break;
    }

    return next;
  }

  /**
   * Initial step. With no htry, a first bound keeps the step below 0.8·√rtol divided by the
   * weighted size of yp. Then a second-derivative estimate is formed: a finite difference of f in
   * t over a tiny tdel, plus the Jacobian-times-yp term added through MatrixUtil.mxvpv. The step
   * is limited to 1/rh with rh = 1.25·√(0.5·size/rtol); e.g. a weighted size of 0.08 with rtol
   * 1e-3 gives rh ≈ 7.9, so absh ≤ 0.127. A given htry is only clamped to [hmin, hmax].
   */
  protected final double computeAbsH(double hmax, double[] yp, double normy, double htspan, int neq,
                                     double tdir, double[] threshold, double[] f0, AbstractNumjac<?> numjac,
                                     double hmin) {
    double absh;

    if (htry < 0) {
      double rh = 0.0;

      if (normcontrol) {
        rh = MatrixUtil.norm(yp) / Math.max(normy, threshold[0]);
      } else {
        for (int i = 0; i < neq; i++) {
          rh = Math.max(rh, Math.abs(yp[i] / Math.max(Math.abs(y0[i]), threshold[i])));
        }
      }

      rh = rh / (0.8 * Math.sqrt(rtol));
      absh = Math.min(hmax, htspan);
      if (absh * rh > 1.0)
        absh = 1.0 / rh;

      absh = Math.max(absh, hmin);
      double h = tdir * absh;

      // tdel is √eps times the larger of |t| and |t+h|, capped at absh; at t = 0 this is about
      // 1.5e-8·absh.
      double tdel = t + tdir * Math.min(Math.sqrt(Math.ulp(1.0)) * Math.max(Math.abs(t), Math.abs(t + h)), absh) - t;

      double[] f1 = ode.feval(t + tdel, y);

      statistics[NFEVALS]++;

      double[] dfdt = new double[neq];

      for (int i = 0; i < neq; i++)
        dfdt[i] = (f1[i] - f0[i]) / tdel;

      if (isSparse()) {
        MatrixUtil.mxvpv((SparseMatrix)numjac.getJacobian(), yp, dfdt);
      } else {
        MatrixUtil.mxvpv((double[][])numjac.getJacobian(), yp, dfdt);
      }

      if (normcontrol) {
        rh = 1.25 * Math.sqrt(0.5 * (MatrixUtil.norm(dfdt) / Math.max(normy, threshold[0])) / rtol);
      } else {
        rh = 0.0;

        for (int i = 0; i < neq; i++) {
          rh = Math.max(rh, Math.abs(dfdt[i] / Math.max(Math.abs(y0[i]), threshold[i])));
        }

        rh = 1.25 * Math.sqrt(0.5 * rh / rtol);
      }

      absh = Math.min(hmax, htspan);
      if (absh * rh > 1.0)
        absh = 1.0 / rh;

      absh = Math.max(absh, hmin);
    } else {
      absh = Math.min(hmax, Math.max(hmin, htry));
    }

    return absh;
  }

  @Override
  public String getStatistics() {
    StringWriter w = new StringWriter();
    PrintWriter out = new PrintWriter(w);
    out.printf("%d successful steps\n", statistics[NSTEPS]);
    out.printf("%d failed attempts\n", statistics[NFAILED]);
    out.printf("%d function evaluations\n", statistics[NFEVALS]);
    out.printf("%d partial derivatives\n", statistics[NPDS]);
    out.printf("%d LU decompositions\n", statistics[NDECOMPS]);
    out.printf("%d solutions of linear systems\n", statistics[NSOLVES]);
    return w.toString();
  }

  /**
   * Maximum order 1, 2, 3, 4 or 5. The default is maxOrder = 5 and 1 &le; maxOrder &le; 5.
   * The lower maximum order permits the usage of lower order formula.
   *
   * @param maxk Maximum order
   */
  public void setMaxOrder(int maxk) {
    // solve reads maxk rows and columns of the five-by-five difUConst, so the documented range 1
    // to 5 is a hard precondition.
    this.maxk = maxk;
  }

  /**
   * Get the maxOrder. The lower maximum order permits the usage of lower order formula.
   *
   * @return maxOrder
   */
  public int getMaxOrder() {
    return maxk;
  }

  /**
   * Sets whether BDF (backward differentiation formulas) are used by the solver
   * instead of the default NDF (numerical differentiation formulas).
   *
   * @param bdf true to use BDF, false to use NDF
   */
  public void setBDF(boolean bdf) {
    this.bdf = bdf;
  }

  /**
   * Returns whether BDF is used instead of NDF.
   *
   * @return true if BDF is used
   */
  public boolean getBDF() {
    return bdf;
  }

  public ODE15s(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
    // Defaults: absolute tolerance 1e-6 for every component and relative tolerance 1e-3.
    this(ode, writer, tspan, y0, 1e-6, 1e-3);
  }

  public ODE15s(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol) {
    this(ode, writer, tspan, y0, getAbsTolVector(abstol, y0.length), rtol);
  }

  /**
   * The arrays are cloned so later changes by the caller do not affect a run. Ntrp15s is the
   * interpolator used for output points and event location.
   */
  public ODE15s(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol) {
    t = tspan[0];
    this.ode = ode;
    this.tspan = tspan.clone();
    this.y0 = y0.clone();
    this.abstol = abstol.clone();
    this.rtol = rtol;
    this.writer = writer;
    setNtrp(new Ntrp15s());
  }

  /**
   * Prints the vectors as columns, one row per index of vector[0]; every other vector must be at
   * least that long.
   */
  public static void print(String names, double[] ... vector) {
    System.out.println(names);
    for (int i = 0; i < vector[0].length; i++) {
      for (int x = 0; x < vector.length; x++) {
        System.out.print(vector[x][i] + "\t");
      }
      System.out.println();
    }
  }

  /**
   * Prints only the rows where some vector differs from the first, with the header printed once
   * before the first such row.
   */
  public static void printDiff(String names, double[] ... vector) {
    boolean namesPrinted = false;

    for (int i = 0; i < vector[0].length; i++) {
      boolean allEqual = true;

      double first = vector[0][i];
      for (int x = 1; x < vector.length && allEqual; x++)
        allEqual &= first == vector[x][i];

      if (!allEqual) {
        if (!namesPrinted) {
          System.out.println(names);
          namesPrinted = true;
        }

        for (int x = 0; x < vector.length; x++)
          System.out.print(vector[x][i] + "\t");

        System.out.println();
      }
    }
  }

  public static void print(String names, int[]... vector) {
    System.out.println(names);
    for (int i = 0; i < vector[0].length; i++) {
      for (int x = 0; x < vector.length; x++)
        System.out.print(vector[x][i] + "\t");

      System.out.println();
    }
  }

  /**
   * With both matrices given, prints entries whose difference exceeds 1e-20 in magnitude.
   * Otherwise it prints the entries above that magnitude of whichever matrix is present.
   */
  public static void print(SparseMatrix sparseJ, double[][] dydt) {
    if (sparseJ != null && dydt != null) {
      Basic2DMatrix matrix = new Basic2DMatrix(dydt);
      System.out.println("Sparse");

      for (int i = 0; i < sparseJ.rows(); i++) {
        for (int j = 0; j < sparseJ.columns(); j++) {
          double value = sparseJ.get(i, j) - ((AbstractMatrix) (Object) matrix).get(i, j);
          if (value > 1e-20 || value < -1e-20)
            System.out.println(i+"\t"+j+"\t"+value);
        }
      }
    } else {
      if (sparseJ != null) {
        System.out.println("Sparse");

        for (int i = 0; i < sparseJ.rows(); i++) {
          for (int j = 0; j < sparseJ.columns(); j++) {
            double value = sparseJ.get(i, j);
            if (value > 1e-20 || value < -1e-20)
              System.out.println(i+"\t"+j+"\t"+value);
          }
        }
      }

      if (dydt != null) {
        System.out.println("Dense");
        Basic2DMatrix matrix = new Basic2DMatrix(dydt);
        for (int i = 0; i < ((AbstractMatrix) (Object) matrix).rows(); i++) {
          for (int j = 0; j < ((AbstractMatrix) (Object) matrix).columns(); j++) {
            double value = ((AbstractMatrix) (Object) matrix).get(i, j);
            if (value > 1e-20 || value < -1e-20)
              System.out.println(i+"\t"+j+"\t"+value);
          }
        }
      }
    }
  }

}
