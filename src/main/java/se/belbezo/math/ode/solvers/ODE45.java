/*
 * Integrates an ODE over tspan with an adaptive explicit Runge-Kutta pair whose tables are the
 * Dormand-Prince 5(4) ones. Each attempt fills seven slope rows in k and accepts the fifth-order
 * state ynew when the embedded error estimate is within rtol; otherwise it shrinks the step and
 * retries from the same point. The slope at the accepted state becomes the first slope of the next
 * step. Accepted states may be clipped to non-negative or saturation bounds, are checked for
 * events through ODEZero, and are reported through writer and the ODE callbacks, with the Ntrp45
 * interpolant supplying points inside a step.
 */
package se.belbezo.math.ode.solvers;

import Jama.Matrix;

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
import se.belbezo.math.ode.solvers.interpolation.Ntrp45;
import se.belbezo.math.ode.solvers.message.StatisticsVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;

/**
 * Solves Ordinary Differential Equations
 *
 */
public class ODE45 extends AbstractVariableStepSolver {
  private static final long serialVersionUID = 1L;

  /**
   * Counts accepted steps; reset at the start of each solve.
   */
  int nsteps = 0;

  /**
   * Counts rejected attempts, including those rejected for constraint violations.
   */
  int nfailed = 0;
  
  /**
   * Counts derivative evaluations: one at the start, six per attempt, plus one per slope refresh
   * after clipping.
   */
  int nfevals = 0;

  /**
   * Exponent 1/5 applied to the ratio of error to rtol when scaling the step.
   */
  private static final double pow = 1 / (5.0 + 0.0);

  /**
   * Stage times as fractions of h for slopes 2 to 7; the last two are 1, so slopes 6 and 7 are
   * both taken at the step end.
   */
  private static final double[] A = new double[] {
      1.0 / 5.0, 3.0/10.0, 4.0/5.0, 8.0/9.0, 1, 1
  };

  /**
   * Row s-2 holds the weights yStage uses to build the state for stage s; trailing zeros let each
   * row be summed over all seven slopes. The last row gives the fifth-order solution, so ynew
   * needs no separate combination.
   */
  private static final double[][] B = new double[][] { 
      {1.0 / 5.0, 0, 0, 0, 0, 0, 0},
      {3.0 / 40.0, 9.0 / 40.0, 0, 0, 0, 0, 0},
      {44.0 / 45.0, -56.0 / 15.0, 32.0 / 9.0, 0, 0, 0, 0},
      {19372.0 / 6561.0, -25360.0 / 2187.0, 64448.0 / 6561.0, -212.0 / 729.0, 0, 0, 0},
      {9017.0 / 3168.0, -355.0 / 33.0, 46732.0 / 5247.0, 49.0 / 176.0, -5103.0 / 18656.0, 0, 0},
      {35.0 / 384.0, 0, 500.0 / 1113.0, 125.0 / 192.0, -2187.0 / 6784.0, 11.0 / 84.0, 0}
  };

  /**
   * Weights that turn the seven slopes into the difference between the two embedded solutions;
   * their weighted sum times absh is the local error estimate.
   */
  private static final double[] E = new double[] {
      71.0 / 57600.0, 0, -71.0 / 16695.0, 71.0 / 1920.0,
      -17253.0 / 339200.0, 22.0 / 525.0, -1.0 / 40.0
  };

  /**
   * Coefficients handed to the Ntrp45 interpolant, one row per slope, for values inside an
   * accepted step.
   */
  private static final Matrix BI = new Matrix(new double[][] {
      {1, -2.859375, 37.0 / 12.0, -1.1328125},
      {0, 0, 0, 0},
      {0, 4.0431266846361185, -6.289308176100629, 2.6954177897574123},
      {0, -3.90625, 10.416666666666666, -5.859375},
      {0, 2.7939268867924527, -6.877358490566038, 3.761055424528302},
      {0, -1.5714285714285714, 3.6666666666666665, -1.9642857142857142},
      {0, 1.5, -4.0, 2.5}});

  /**
   * Builds y + h * sum_j B[stage-2][j] * k[j] for stages 2 to 7; slopes not yet computed in this
   * attempt meet zero weights, so stale rows of k have no effect. Returns a new array and leaves y
   * unchanged.
   */
  private static double[] yStage(double[] y, double[][] k, double h, int stage) {
    double[] kInd = new double[y.length];
    for (int i = 0; i < y.length; i++) {
      kInd[i] = 0;
      for (int j = 0; j < 7; j++)
        kInd[i] += k[j][i] * h * B[stage - 2][j];
      kInd[i] += y[i];
    }
    return kInd; 
  }
  
  /**
   * Clamps each component into [Lower, Upper] in place and returns the same array; if a lower
   * limit exceeds the upper one, the lower limit wins because max is applied last.
   */
  private double[] saturateY(double[] y) {
    for(int i = 0; i < y.length; i++) {
      y[i] = Math.max(Math.min(y[i], this.UpperSaturationLimit[i]), this.LowerSaturationLimit[i]);
    }
    return y;
  }
  
  @Override
  public void solve() throws SolverException {
    this.nsteps = 0;
    this.nfailed = 0;
    this.nfevals = 0;

    double[] valt = null;
    boolean stop = false;
    //  Initialization
    
    final int ntspan = this.tspan.length;

    double t0 = this.tspan[0];
    double tfinal = this.tspan[ntspan - 1];
    // The spacing of the first two tspan entries caps the first step, so tspan needs at least two
    // entries.
    double htspan = Math.abs(this.tspan[1] - this.tspan[0]);
    // 1-based index into tspan of the next requested output time; tspan[0] is covered by the
    // initial-condition output.
    int next = 2;

    final int neq = this.y0.length;

    // +1 or -1, so the same code integrates forward or backward in time.
    double tdir = Math.signum(tfinal - t0);

    // Smallest step that still changes t, about 3.6e-15 * |t|; it is zero when t0 is zero unless
    // hmintry is set.
    double hmin = 16*Math.ulp(1.0)*Math.abs(t0);
    double hmax;
    
    if(this.hmintry > 0)
      hmin = Math.max(hmin, this.hmintry);
    
    double normy = 0;
    double normynew = 0;
    
    if(this.normcontrol)
      normy = MatrixUtil.norm(this.y0);

    int idxErrMax = 0;
    boolean NNreset_f7 = false;

    int[] idxNonNegative = SolverUtil.getIdxNonNegative(this.nonNegative);
    boolean nonNegative = idxNonNegative != null;
    
    boolean saturate = (this.UpperSaturationLimit != null) && (this.LowerSaturationLimit != null);

    // A negative hmaxtry means no cap was given: the default is a tenth of the span, e.g. 1 for
    // tspan {0, 10}.
    if(this.hmaxtry < 0)
      hmax = Math.abs(0.1 * (tfinal - t0));
    else
      hmax = Math.min(this.hmaxtry, Math.abs(tfinal - t0));

    double absh;

    //  Threshold is a vector of the same length as the state vector y.
    //  The jth element of the threshold is the threshold for
    //  the jth component of the state vector y.
    double[] threshold = new double[neq];

    // threshold[i] = abstol[i] / rtol, e.g. 1e-6 / 1e-3 = 1e-3 with the default tolerances; below
    // this magnitude a component's error is weighted absolutely rather than relative to its size.
    for (int i = 0; i < neq; i++)
      threshold[i] = this.abstol[i] / this.rtol;

    // t and y hold the last accepted point for the whole loop; attempts never change them.
    t = t0;
    this.y = this.y0.clone();
    
    //  Call the output function
    if (this.storeInitialCondition) {
      this.writer.write(t0, this.y0);
      this.ode.outputFcn(t0, this.y0);
      this.ode.acceptedFcn(t0, this.y0);
    }
    
    // Event values at t0 become the baseline valt for the first step's event check.
    if (this.haveEventFcn)
      valt = this.event.value(t0, this.y0);

    //  Compute the derivative at the start of integration.
    double[] f7;
    double[][] k = new double[7][neq];
    // k[0] is the slope at the start of the current step; after each accepted step it is refilled
    // from k[6].
    k[0] = this.ode.feval(t0, this.y0);
    this.nfevals++;

    for (int i = 1; i < 7; i++)
      Arrays.fill(k[i], 0.0);

    boolean done = false;
    int consecutiveMinStep = 0;

    double h;
    //  Compute the initial step size
    if (this.htry < 0) {
      absh = Math.min(hmax, htspan);
      double rh = 0;
      if (this.normcontrol)
        rh = MatrixUtil.norm(k[0]) / Math.max(normy, threshold[0]);
      else {
        for (int i = 0; i < neq; i++)
          rh = Math.max(rh, Math.abs(k[0][i] / Math.max(Math.abs(this.y0[i]), threshold[i])));
      }
      // The largest relative slope is divided by 0.8 * rtol^(1/5); with rtol = 1e-3 that factor is
      // about 0.2, so a relative slope of 1 gives rh of about 5 and a first step of about 0.2 when
      // hmax and htspan allow.
      rh = rh / (0.8 * Math.pow(this.rtol, pow));
      if (absh * rh > 1)
        absh = 1/rh;
      absh = Math.max(absh, hmin);
    } else {
      absh = Math.min(hmax, Math.max(hmin, this.htry));
    }

    // stopFlag ends the integration between steps.
    while (!done && !this.stopFlag) {
      //  By default, hmin is a small number such that t+hmin is only slightly
      //  different than t.  It might be 0 if t is 0.
      hmin = 16*Math.ulp(1.0)*Math.abs(t);
      if (this.hmintry > 0) {
        //  Ensure that hmin is not smaller than specified minimum value.
        hmin = Math.max(hmin, this.hmintry);
      }
      absh = Math.min(hmax, Math.max(hmin, absh));   // Couldn't limit absh until new hmin.

      h = tdir * absh;

      //  Stretch the step if within 10% of tfinal-t.
      if (1.1 * absh >= Math.abs(tfinal - t)) {
        // e.g. t = 0.95, tfinal = 1, absh = 0.05: 1.1 * 0.05 = 0.055 >= 0.05, so this step lands
        // exactly on tfinal.
        h = tfinal - t;
        absh = Math.abs(h);
        done = true;
      }

      // Stays true until this step has been rejected once; it picks the first-rejection shrink
      // rule and allows growth after acceptance.
      boolean nofailed = true;
      double tnew, err;
      double[] ynew;
      //  LOOP FOR ADVANCING ONE STEP.
      boolean NNrejectStep = false;
      // Repeats attempts from the same t and y until one passes or the step size reaches hmin.
      while(true) {
        // Stages 2 to 6 each evaluate the ODE at t + A[s-2] * h on a state built from the earlier
        // slopes.
        f7 = this.ode.feval(t + h * A[0], yStage(this.y, k, h, 2));
        k[1] = f7;

        f7 = this.ode.feval(t + h * A[1], yStage(this.y, k, h, 3));
        k[2] = f7;

        f7 = this.ode.feval(t + h * A[2], yStage(this.y, k, h, 4));
        k[3] = f7;

        f7 = this.ode.feval(t + h * A[3], yStage(this.y, k, h, 5));
        k[4] = f7;

        f7 = this.ode.feval(t + h * A[4], yStage(this.y, k, h, 6));
        k[5] = f7;

        tnew = t + h * A[5];
        if (done) {
          tnew = tfinal;   //  Hit end point exactly.
        }
        h = tnew - t; //  Purify h.

        // The stage-7 state is the fifth-order solution; its slope k[6] is both the last error
        // term and the next step's first slope.
        ynew = yStage(this.y, k, h, 7);
        f7 = this.ode.feval(tnew, ynew);
        k[6] = f7;
        // Six new evaluations per attempt, since k[0] is reused.
        this.nfevals = this.nfevals + 6;
        //  Estimate the error.
        NNrejectStep = false;
        
        // With norm control the error is one norm over the whole vector, divided by the larger of
        // the old and new state norms, floored at threshold[0].
        if(this.normcontrol) {
          normynew = MatrixUtil.norm(ynew);
          double errwt = Math.max(Math.max(normy, normynew), threshold[0]);
          double[] kTimesE = new double[neq];
          for (int i = 0; i < neq; i++) {
            for(int j = 0; j < 7; j++)
              kTimesE[i] += k[j][i]*E[j];
          }
          err = absh * (MatrixUtil.norm(kTimesE) / errwt);
          // Check for non-negativity
          if (nonNegative && (err <= this.rtol)) {
            for (int i = 0; i < idxNonNegative.length; i++) {
              if (ynew[idxNonNegative[i]] < 0) {
                double[] max0negYnew = new double[idxNonNegative.length];
                // Starting at i is enough because earlier constrained components were found
                // non-negative.
                for (int j = i; j < max0negYnew.length; j++) {
                  max0negYnew[j] = Math.max(0, -ynew[idxNonNegative[j]]);
                }
                double errNN = MatrixUtil.norm(max0negYnew) / errwt;
                if (errNN > this.rtol) {
                  err = errNN;
                  NNrejectStep = true;
                }
                break;
              }
            }
          }
          // Check for saturation
          if (saturate && (err <= this.rtol)) {
            for (int i = 0; i < neq; i++) {
              if ((ynew[i] < this.LowerSaturationLimit[i])
                      || (ynew[i] > this.UpperSaturationLimit[i])) {
                double[] dataToNorm = new double[neq];
                for (int j = i; j < neq; j++) {
                  if (ynew[j] < this.LowerSaturationLimit[j])
                    dataToNorm[j] = -ynew[j]
                            + this.LowerSaturationLimit[j];
                  else if (ynew[j] > this.UpperSaturationLimit[j])
                    dataToNorm[j] = ynew[j]
                            - this.UpperSaturationLimit[j];
                }
                double errNN = MatrixUtil.norm(dataToNorm) / errwt;
                if (errNN > this.rtol) {
                  err = errNN;
                  NNrejectStep = true;
                }
                break;
              }
            }
          }
        } else {
          // Per-component mode: err is the largest |sum_j k[j][i] * E[j]| divided by max(|y_i|,
          // |ynew_i|, threshold_i), times absh, and idxErrMax records which component gave it.
          err = 0;
          for(int i = 0; i < neq; i++) {
            double kTimesE = 0; 
            for (int j = 0; j < 7; j++) {
              kTimesE += k[j][i] * E[j];
            }
            double erri = Math.abs(kTimesE / Math.max(Math.max(Math.abs(this.y[i]), Math.abs(ynew[i])), threshold[i]));
            // keep track of the component with the largest error
            if (err < erri) {
              err = erri;
              idxErrMax = i;
            }
          }
          err = absh * err;
          
          // Check for non-negativity
          if(nonNegative && (err <= this.rtol)) {
            for (int i = 0; i < idxNonNegative.length; i++) {
              if (ynew[idxNonNegative[i]] < 0) {
                double errNN = 0;
                int idxErrNNMax = 0;
                for (int j = 0; j < idxNonNegative.length; j++) {
                  double erri = Math.abs(Math.max(0, -ynew[idxNonNegative[j]])
                          / threshold[idxNonNegative[j]]);
                  if (errNN < erri) {
                    errNN = erri;
                    idxErrNNMax = idxNonNegative[i];
                  }
                }
                if (errNN > this.rtol) {
                  err = errNN;
                  idxErrMax = idxErrNNMax;
                  NNrejectStep = true;
                }
                break;
              }
            }
          }

          // Check for saturation
          if (saturate && (err <= this.rtol)) {
            for (int i = 0; i < neq; i++) {
              if ((ynew[i] < this.LowerSaturationLimit[i]) || (ynew[i] > this.UpperSaturationLimit[i])) {
                double errNN = 0;
                int idxErrNNMax = 0;
                for (int j = i; j < neq; j++) {
                  if (ynew[j] < this.LowerSaturationLimit[j]) {
                    double erri = (-ynew[j] + this.LowerSaturationLimit[j]) / threshold[j];
                    if (errNN < erri) {
                      errNN = erri;
                      idxErrNNMax = j;
                    }
                  } else if (ynew[j] > this.UpperSaturationLimit[j]) {
                    double erri = (ynew[j] - this.UpperSaturationLimit[j]) / threshold[j];
                    if (errNN < erri) {
                      errNN = erri;
                      idxErrNNMax = j;
                    }
                  }
                }
                if (errNN > this.rtol) {
                  err = errNN;
                  idxErrMax = idxErrNNMax;
                  NNrejectStep = true;
                }
                break;
              }
            }
          }
        }

        //  If the error is acceptably small for all elements, we're done.
        if (!(err > this.rtol)) {
          // The run of hmin-sized rejections ends on any passing step.
          consecutiveMinStep = 0;
          if (autoupdateabstol)
            updateAbsTol(ynew, threshold);
          NNreset_f7 = false;
          // Clip negative components to zero
          if (nonNegative) {
            for (int i = 0; i < idxNonNegative.length; i++) {
              if (ynew[idxNonNegative[i]] < 0) {
                for (int j = i; j < idxNonNegative.length; j++)
                  ynew[idxNonNegative[j]] = Math.max(ynew[idxNonNegative[j]], 0.0);
                if (this.normcontrol)
                  normynew = MatrixUtil.norm(ynew);
                NNreset_f7 = true;
                break;
              }
            }
          }
          // Clamp components to the saturation limits
          if (saturate) {
            for (int i = 0; i < neq; i++) {
              if ((ynew[i] < this.LowerSaturationLimit[i]) || (ynew[i] > this.UpperSaturationLimit[i])) {
                ynew = saturateY(ynew);
                if (this.normcontrol)
                  normynew = MatrixUtil.norm(ynew);
                NNreset_f7 = true;
                break;
              }
            }
          }
          break;
        }
        
        this.nfailed++;
        //  If too much accuracy is requested with norm control, fail.
        if ((absh <= hmin) && this.normcontrol) {
          throw new SolverException("ode45", "IntegrationTolNotMet",
                  "Failure at t=" + t +".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("
                  + hmin + ") at time t.",
                  this.normcontrol ? -1 : idxErrMax);
        }

        // Kept so the step can fall back to its size before this shrink if the shrink reaches
        // hmin.
        double abshlast = absh;
        
        // First rejection: halve after a constraint rejection, else scale by 0.8 *
        // (rtol/err)^(1/5) but by no less than 0.1, e.g. err = 32 * rtol gives 0.8 * 0.5 = 0.4.
        // Later rejections of the same step halve.
        if(nofailed) {
          nofailed = false;
          if(NNrejectStep)
            absh = Math.max(hmin, 0.5*absh);
          else
            absh = Math.max(hmin, absh*Math.max(0.1, 0.8*Math.pow(this.rtol/err, pow)));
        }
        else
          absh = Math.max(hmin, 0.5 * absh);
        
        // Check to make sure that we haven't moved into a consecutive region
        // where absh is minimal, i.e, absh = hmin
        if(absh <= hmin) {
          consecutiveMinStep++;
          if(consecutiveMinStep >= this.maxConsecutiveMinStep)
            this.log(new StepSizeWarningMessage(
                    hmin, consecutiveMinStep, tnew, err, this.rtol));
          // At hmin the retry loop ends with the last attempt's ynew and the previous step size; a
          // warning is logged each time the run of such rejections is at or past
          // maxConsecutiveMinStep.
          absh = abshlast;
          break;
        }
        // A retried step is not stretched to tfinal, so done is cleared and the end-of-span test
        // waits for the next outer pass.
        h = tdir * absh;
        done = false;
      }

      // Counted both for passing steps and for steps that ended at hmin.
      this.nsteps = this.nsteps + 1;

      if(this.haveEventFcn) {
        List<Double> tout = new ArrayList<>();
        List<double[]> yout = new ArrayList<>();
        List<Integer> iout = new ArrayList<>();
        // ODEZero checks the step from t to tnew against the event function, starting from valt,
        // fills tout, yout and iout with what it finds, and returns true on a terminal event.
        stop = ODEZero.eval(ntrp, this.event, valt, t, this.y, tnew, ynew, t0, tout, yout, iout, 
                h, k, BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit);
        if (stop) { // Stop on a terminal event.
          //  Adjust the interpolant end point to te, the final event time.
          double te = tout.get(tout.size() - 1);
          // f7 is reused as stage times t + (te - t) * A[i], so ypinterp can supply slopes 2 to 7
          // for the step shortened to end at te.
          f7 = new double[A.length];
          for(int i = 0; i < f7.length; i++)
            f7[i] = t + (te - t) * A[i];
          double[][] k27 = this.ntrp.ypinterp(f7, t, this.y, 0, null, new Object[] {h,k,BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit});
          for(int i = 0; i < 6; i++)
            k[i+1] = k27[i].clone();
          tnew = te;
          ynew = yout.get(yout.size() - 1).clone();
          h = tnew - t;
          done = true;
        }
      }
      double[] tref;
      switch (outputOption) {
        case RefinedOutput:
          // RefinedOutput adds refine-1 evenly spaced interpolated points inside each step, e.g.
          // refine = 4 gives fractions 0.25, 0.5 and 0.75, before the step end.
          if(this.refine > 1) {
            for(int i = 0; i < this.refine-1; i++) {
              tref = new double[1];
              tref[0] = t + (tnew - t) * (i + 1.0) / this.refine;
              double[] yinterp = this.ntrp.yinterp(tref[0], t, this.y, 0, null, new Object[] {h,k,BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit});
              this.writer.write(tref[0], yinterp);
              this.ode.outputFcn(tref[0], yinterp);
              this.ode.acceptedFcn(tref[0], yinterp);
            }
            // The final point is written only when storeFinalValue asks for it, but the callbacks
            // still receive it.
            if (!done || this.storeFinalValue)
              this.writer.write(tnew, ynew);
            this.ode.outputFcn(tnew, ynew);
            this.ode.acceptedFcn(tnew, ynew);
          } else {
            if (!done || this.storeFinalValue)
              this.writer.write(tnew, ynew);
            this.ode.outputFcn(tnew, ynew);
            this.ode.acceptedFcn(tnew, ynew);
          }
          break;
        case AdditionalOutput:
          // AdditionalOutput also writes interpolated values at each tspan point this step has
          // reached or passed, skipping one equal to tnew since the step end is written below.
          while (next <= ntspan) {
            if (tdir * (tnew - this.tspan[next - 1]) < 0)
              break;
            else {
              if (Double.compare(this.tspan[next-1], tnew) != 0) {
                tref = new double[1];
                tref[0] = tspan[next-1];
                double[] yinterp = ntrp.yinterp(tref[0], t, y, 0, null, new Object[]{h, k, BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit});
                this.writer.write(tspan[next-1], yinterp);
                this.ode.outputFcn(tspan[next-1], yinterp);
                this.ode.acceptedFcn(tspan[next-1], yinterp);
              }
              next = next + 1;
            }
          }
          if (!done || this.storeFinalValue)
            this.writer.write(tnew, ynew);
          this.ode.outputFcn(tnew, ynew);
          this.ode.acceptedFcn(tnew, ynew);
          break;
        case SpecifiedOutput:
          // SpecifiedOutput writes only at tspan points: an exact hit uses ynew, others are
          // interpolated; the step end is also written when a terminal event stops before the next
          // tspan point.
          while (next <= ntspan) {
            if (tdir * (tnew - this.tspan[next - 1]) < 0) {
              if (this.haveEventFcn && stop) { // Stop on a terminal event.
                if (!done || this.storeFinalValue)
                  this.writer.write(tnew, ynew);
                this.ode.outputFcn(tnew, ynew);
              }
              break;
            } else {
              if (this.tspan[next - 1] == tnew) {
                if (!done || this.storeFinalValue || (next < ntspan))
                  this.writer.write(tnew, ynew);
                this.ode.outputFcn(tnew, ynew);
              } else {
                tref = new double[1];
                tref[0] = tspan[next-1];
                double[] yinterp = ntrp.yinterp(tref[0], t, y, 0, null, new Object[]{h, k, BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit});
                this.writer.write(tspan[next-1], yinterp);
                this.ode.outputFcn(tspan[next-1], yinterp);
                this.ode.acceptedFcn(tspan[next-1], yinterp);
              }
              next = next + 1;
            }
          }
          // Each step end reaches acceptedFcn even when it is not written.
          this.ode.acceptedFcn(tnew, ynew);
          break;
        default:
          break;
      }

      // Growth applies only if this step had no rejection: absh is divided by 1.25 *
      // (err/rtol)^(1/5), with growth capped at 5, e.g. err = rtol/32 gives 1.25 * 0.5 = 0.625 and
      // absh grows by 1.6; err = 0 gives the factor 5.
      if (!done) {
        //  Compute a new absh.
        //  Note that absh may shrink by 0.8, and that err may be 0.
        if(nofailed) {
          double temp = 1.25 * Math.pow((err / this.rtol), pow);
          if(temp > 0.2)
            absh = absh / temp;
          else
            absh = 5*absh;
        }
        t = tnew;
        // The state is copied, so y and ynew never share an array.
        this.y = ynew.clone();
        if(this.normcontrol)
          normy = normynew;
        
        if(NNreset_f7) {
          k[6] = this.ode.feval(tnew, ynew);
          this.nfevals++;
        }
        
        // The end slope becomes the next start slope, saving one evaluation per step.
        k[0] = k[6].clone();
      } else {
        // On a terminal event, performEvents supplies the state that replaces ynew before the loop
        // ends.
        if (stop)
          ynew = this.event.performEvents();
        t = tnew;
        this.y = ynew.clone();
      }
    }

    // Statistics are logged only when requested.
    if(this.stats) {
      log(new StatisticsVariableSolverMessage(this.nsteps, this.nfailed, this.nfevals));
    }
  }

  @Override
  public String getStatistics() {
    // Returns one line each for accepted steps, rejections and evaluations.
    StringWriter w = new StringWriter();
    PrintWriter out = new PrintWriter(w);
    out.printf("%d successful steps\n", this.nsteps);
    out.printf("%d failed attempts\n", this.nfailed);
    out.printf("%d function evaluations\n", this.nfevals);
    return w.toString();
  }
  
  public ODE45(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
    // Defaults: abstol 1e-6 for every component and rtol 1e-3.
    this(ode, writer, tspan, y0, 1e-6, 1e-3);
  }

  public ODE45(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol) {
    // The scalar abstol is expanded to one entry per state component.
    this(ode, writer, tspan, y0, getAbsTolVector(abstol, y0.length), rtol);
  }
  
  public ODE45(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol) {
    // Arrays are cloned, so later caller changes do not reach the solver; output defaults to
    // refine 4, i.e. three interior points plus the end of each step, with the Ntrp45 interpolant.
    this.t = tspan[0];
    this.ode = ode;
    this.tspan = tspan.clone();
    this.y0 = y0.clone();
    this.abstol = abstol.clone();
    this.rtol = rtol;
    this.writer = writer;
    setRefine(4);
    setNtrp(new Ntrp45());
  }
 }
