/*
 * Integrates the system in ode from tspan[0] to the last entry of tspan with an adaptive,
 * implicit, two-stage one-step scheme. solve() picks a first step from f and a numerical Jacobian.
 * Each attempt then runs itsolve twice, first to t+alpha*h and then to t+h, against one
 * factorization of an iteration matrix built from the Jacobian and -halfAlpha*h. The attempt is
 * accepted or retried with a smaller step or a fresh Jacobian. Accepted steps pass through
 * nonnegativity clamping, event location, Ntrp23tb interpolation and the writer. The counters in
 * statistics are reset by each solve() and read by getStatistics().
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
import se.belbezo.math.ode.solvers.interpolation.Ntrp23tb;
import se.belbezo.math.ode.solvers.message.StatisticsStiffVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;
import se.belbezo.math.umfpack.ILinearSystemSolver;

public class ODE23tb extends AbstractVariableStepSolver {
	private static final long serialVersionUID = 1L;
	/**
	 * Slots of the statistics array: accepted steps, failed attempts, f evaluations, Jacobian
	 * evaluations, factorizations and linear solves.
	 */
	private static final int NSTEPS = 0;
	private static final int NFAILED = 1;
	private static final int NFEVALS = 2;
	private static final int NPDS = 3;
	private static final int NDECOMPS = 4;
	private static final int NSOLVES = 5;
	private final int[] statistics = new int[6];

	/**
	 * Convergence-rate estimate kept between itsolve calls. havrate is cleared after every new
	 * factorization, so a rate measured with an old matrix never allows an early exit on the first
	 * iteration.
	 */
	private boolean havrate;
	private double rate;
	/**
	 * Exponent used in step-size control: absh scales with (rtol/err)^(1/3) or (err/rtol)^(1/3).
	 */
	private final double pow = 1 / 3.;
	/**
	 * alpha ≈ 0.5858 is the fraction of the step at which stage 1 ends. halfAlpha ≈ 0.2929 scales
	 * h in the iteration matrix and is the amount y moves per unit change of z in itsolve.
	 */
	private final double alpha = (2 - Math.sqrt(2.));
	private final double halfAlpha = alpha / 2;
	/**
	 * Weight (≈0.3536) on z and z2 when forming the stage-2 predictor ynew.
	 */
	private final double gammaWeight = Math.sqrt(2.) / 4.;
	/**
	 * errWeightA, oneThird and errWeightB combine z, z2 and znew into the local error vector est1.
	 */
	private final double errWeightA = (alpha - 1) / 3;
	private final double oneThird = 1. / 3.;
	private final double errWeightB = -alpha / 3.;
	/**
	 * Coefficients (≈2.914, ≈5.328, ≈-12.364) that extrapolate the stage-2 starting znew from z,
	 * z2 and y2-y.
	 */
	private final double predCoef31 = 1.5 + Math.sqrt(2.);
	private final double predCoef32 = 2.5 + 2.0 * Math.sqrt(2.);
	private final double predCoef33 = -(6.0 + 4.5 * Math.sqrt(2.));

	/**
	 * Simplified Newton iteration that updates y and z in place, using the factorization already
	 * loaded into umf. Each pass sets rhs = h*f(time,y) - z and solves for del, then adds del to z
	 * and halfAlpha*del to y. This keeps y - halfAlpha*z fixed throughout. Returns true on
	 * divergence or slow convergence and false on success. It adds the number of passes to both
	 * the evaluation and solve counters.
	 */
	private boolean itsolve(double time, double[] y, double[] z, double h, double[] wt, ILinearSystemSolver umf) {
		final int neq = y.length;

		final int maxiter = 5; // ~(log(u)/log(rtol))+1
		final double kappa = 0.5; // tuning parameter

		// Quick exit if the initial guess is very accurate.
		double minnrm = 0.0;
		// minnrm is the largest weighted |y| times 100 ulp(1). If max |y/wt| = 1, minnrm ≈
		// 2.2e-14. A correction that small is below roundoff in y.
		for (int i = 0; i < neq; i++) {
			minnrm = Math.max(minnrm, Math.abs(y[i] / wt[i]));
		}
		minnrm *= 100 * Math.ulp(1.0);

		double oldnrm = 0.0;
		int iter;
		for (iter = 1; iter <= maxiter; iter++) {
			double[] rhs = ode.feval(time, y);
			for (int i = 0; i < neq; i++) {
				rhs[i] *= h;
				rhs[i] -= z[i];
			}
			double[] del = null;

			// Requires a prior factorize call on umf for the current h; del solves the iteration
			// matrix against rhs.
			del = umf.solve(rhs);

			double newnrm = 0.0;
			for (int i = 0; i < neq; i++) {
				z[i] += del[i];
				y[i] += halfAlpha * del[i];
				// Weights use the updated y, so growing components loosen their own tolerance.
				newnrm = Math.max(newnrm, Math.abs(del[i] / Math.max(wt[i], Math.abs(y[i]))));
			}

			if (newnrm <= minnrm) { // Newton iteration has converged
												// fully.
				break;
			}

			if (iter == 1) {
				if (havrate) {
					// Remaining error, assuming geometric convergence with ratio rate:
					// newnrm*(rate+rate²+…) = newnrm*rate/(1-rate). With rate = 0.5 and newnrm =
					// 1e-4, errit = 1e-4. Exiting after one pass needs this below 0.05*rtol, which
					// is stricter than kappa*rtol.
					double errit = (newnrm * rate) / (1 - rate);
					if (errit <= 0.05 * rtol) {
						break;
					}
				} else { // Don't yet have the error estimate
					rate = 0.0;
					havrate = true;
				}

			} else { // Iteration counter is >= 2
				// if newnrm > 0.9*oldnrm, Newton iteration is diverging.
				if (newnrm > 0.9 * oldnrm) {
					statistics[NFEVALS] += iter;
					statistics[NSOLVES] += iter;
					return true; // % failure
				}
				// Current convergence rate estimate.
				rate = Math.max(0.9 * rate, newnrm / oldnrm);

				// Error in current iterate.
				double errit = (newnrm * rate) / (1 - rate);

				if (errit <= kappa * rtol) { // Accurate enough.
					break;
				}

				if (iter == maxiter) {
					statistics[NFEVALS] += iter;
					statistics[NSOLVES] += iter;
					return true; // % failure
				}

				// % If ERRIT is sufficiently large, then the chance of
				// convergence within the remaining iterations is
				// essentially zero.
				if (kappa * rtol < errit * Math.pow(rate, maxiter - iter)) {
					statistics[NFEVALS] += iter;
					statistics[NSOLVES] += iter;
					return true; // % failure
				}
			}
			oldnrm = newnrm;
		}

		statistics[NFEVALS] += iter;
		statistics[NSOLVES] += iter;
		return false; // % success
	}

	// ---------------------------------------------------------------------------
	@Override
	public void solve() throws SolverException {
		Arrays.fill(statistics, 0);

		double[] valt = null;
		boolean stop = false;
		int ntspan = tspan.length;
		double t0 = tspan[0];
		double tfinal = tspan[ntspan - 1];
		// The first tspan interval bounds the initial step, so tspan needs at least two entries.
		double htspan = Math.abs(tspan[1] - tspan[0]);
		// next is a 1-based index into tspan (read as tspan[next-1]) for the next requested output
		// time. It starts past t0.
		int next = 2;

		int neq = y0.length;
		double tdir = Math.signum(tfinal - t0);
		// Lower step bound tied to roundoff in t. It is recomputed from the current t at the top
		// of every step.
		double hmin = 16 * Math.ulp(1.0) * Math.abs(t0);

		if (hmintry > 0) {
			hmin = Math.max(hmin, hmintry);
		}

		double normy = 0;
		double normynew = 0;
		if (normcontrol) {
			normy = MatrixUtil.norm(y0);
		}

		// idxNonNegative is null when no component is constrained. The local nonNegative then
		// hides the field of that name.
		boolean NNreset_znew = false;
		int[] idxNonNegative = SolverUtil.getIdxNonNegative(nonNegative);
		boolean nonNegative = idxNonNegative != null;
		double hmax;
		// A negative hmaxtry selects the default of one tenth of the span. Otherwise the user
		// value is capped by the span.
		if (hmaxtry < 0) {
			hmax = Math.abs(0.1 * (tfinal - t0));
		} else {
			hmax = Math.min(hmaxtry, Math.abs(tfinal - t0));
		}

		// Initialize a vector THRESHOLD of absolute error thresholds
		// abstol/rtol, used to keep the error weights away from zero.
		double[] threshold = new double[neq];
		// With wt = max(|y|, threshold), the test err <= rtol means |e| <= max(rtol*|y|, abstol).
		// For example, rtol = 1e-3 and abstol = 1e-6 give threshold = 1e-3.
		for (int i = 0; i < neq; i++) {
			threshold[i] = abstol[i] / rtol;
		}

		if (haveEventFcn) {
			// Event values at t0 serve as the baseline for the sign-change search in ODEZero.eval.
			valt = event.value(t0, y0);
		}

		t = t0;
		y = y0.clone();
		double tnew = t0;
		double ynew[] = y0.clone();

		if (storeInitialCondition) {
			writer.write(t0, y0);
			ode.outputFcn(t0, y0);
			ode.acceptedFcn(t0, y0);
		}

		double[] f0 = ode.feval(t0, y0);
		statistics[NFEVALS]++;

		double[] znew = new double[neq];
		// Storage for intermediate values of y.
		double[] y2 = new double[neq];

		// Initialize yp and numerical Jacobian pattern (for sparse Jac)
		double[] yp = f0.clone();
		// Must precede dFdy. Its returned count of f evaluations is added to NFEVALS.
		createNumjac(neq);

		// Compute an initial Jacobian dF/dy at (t0, y0).
		statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
		statistics[NPDS]++;
		boolean Jcurrent = true;

		boolean needNewJ = false;
		ILinearSystemSolver umf = null;
		try {
			umf = createLinearSystemSolver();

			double absh;
			// Compute an initial step size h using yp = f(t0,y0).
			if (htry < 0) {
				double rh = 0;
				if (normcontrol) {
					rh = MatrixUtil.norm(yp) / Math.max(normy, threshold[0]);
				} else {
					for (int i = 0; i < neq; i++) {
						rh = Math.max(rh, Math.abs(yp[i] / Math.max(Math.abs(y[i]), threshold[i])));
					}
				}
				rh *= 1.43 / Math.pow(rtol, pow);

				absh = Math.min(hmax, htspan);
				if (absh * rh > 1) {
					absh = 1 / rh;
				}
				absh = Math.max(absh, hmin);
				double h = tdir * absh;

				// Evaluate F at a slightly perturbed time
				double tdel = t + tdir * Math.min(Math.sqrt(Math.ulp(1.0)) * Math.max(Math.abs(t), Math.abs(t + h)), absh) - t;
				double[] f1 = ode.feval(t + tdel, y);
				statistics[NFEVALS]++;
				double[] dfdt = new double[neq];
				// Estimate dfdt(t0,y0) by forward difference
				for (int i = 0; i < neq; i++) {
					dfdt[i] = (f1[i] - f0[i]) / tdel;
				}

				double[][] dfdy = null;
				// A sparse Jacobian is copied to a dense array so Jama can multiply it.
				if (isSparse()) {
					SparseMatrix jacobian = (SparseMatrix) numjac.getJacobian();
					dfdy = new Basic2DMatrix(jacobian).toArray();
				} else {
					dfdy = (double[][]) numjac.getJacobian();
				}

				// J*y' + df/dt approximates y'' along the solution. The refined rh below limits
				// absh so that about 0.5*|y''|*absh² stays near the tolerance.
				double[] DfDt = new Matrix(dfdy).times(new Matrix(yp, neq)).plus(new Matrix(dfdt, neq)).getColumnPackedCopy();
				if (normcontrol) {
					rh = MatrixUtil.norm(DfDt) / Math.max(normy, threshold[0]);
				} else {
					rh = 0.0;
					for (int i = 0; i < neq; i++) {
						rh = Math.max(rh, Math.abs(DfDt[i] / Math.max(Math.abs(y[i]), threshold[i])));
					}
				}

				// Step size from the estimated second derivative.
				rh = 1.43 * Math.sqrt(0.5 * rh) / Math.pow(rtol, pow);

				absh = Math.min(hmax, htspan);
				if (absh * rh > 1) {
					absh = 1 / rh;
				}
				absh = Math.max(absh, hmin);
			} else {
				// A user htry is clamped into [hmin, hmax]. The direction comes from tdir.
				absh = Math.min(hmax, Math.max(hmin, htry));
			}
			double h = tdir * absh;
			// z holds h*y' for the current h and must be rescaled whenever absh changes.
			double z[] = new double[neq];
			for (int i = 0; i < neq; i++) {
				z[i] = h * yp[i];
			}

			boolean needNewLU = true;
			boolean done = false;
			int consecutiveMinStep = 0;
			while (!done && !stopFlag) {
				hmin = 16 * Math.ulp(1.0) * Math.abs(t);
				if (hmintry > 0) { // user specified minimum
					hmin = Math.max(hmin, hmintry);
				}
				double abshlast = absh;
				absh = Math.min(hmax, Math.max(hmin, absh)); // bound absh by
																				// hmax
				h = tdir * absh;
				// Within 10% of tfinal, the step is stretched or shrunk to land exactly on it.
				// With absh = 0.95 and 1.0 remaining, 1.045 >= 1 gives h = 1.0.
				if (1.1 * absh >= Math.abs(tfinal - t)) {
					h = tfinal - t;
					absh = Math.abs(h);
					done = true;
				}
				// LOOP FOR ADVANCING ONE STEP.
				if (absh != abshlast) {
					// The iteration matrix depends on h, so any change of absh forces a new
					// factorization.
					for (int i = 0; i < neq; i++) {
						z[i] *= absh / abshlast;
						needNewLU = true;
					}
				}
				boolean nofailed = true; // no failed attempts
				double[] wt;
				double t2;
				double err;
				// Attempt loop for one step: continue retries, and the final break accepts the
				// step.
				while (true) {
					// Compute Weights at Y
					wt = new double[neq];
					if (normcontrol) {
						Arrays.fill(wt, Math.max(normy, threshold[0]));
					} else {
						for (int i = 0; i < neq; i++) {
							wt[i] = Math.max(Math.abs(y[i]), threshold[i]);
						}
					}

					// Set only after a Newton failure with a Jacobian that was not current. The
					// Jacobian is then rebuilt at the current (t, y).
					if (needNewJ) { // Recompute Jacobian Matrix
						f0 = ode.feval(t, y);
						statistics[NFEVALS]++;
						statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
						statistics[NPDS]++;
						Jcurrent = true;
						needNewJ = false;
						needNewLU = true;
					}

					// Compute perturbed Jacobian and LU Decomposition
					if (needNewLU) {
						if (isSparse()) {
							CCSMatrix J = (CCSMatrix) numjac.getJacobian();
							CCSMatrix miter = createMiter(-halfAlpha*h, J);
							CompressedColumns.factorize(umf, miter);
						} else {
							double[][] miter = createMiter(-halfAlpha*h, (double[][])numjac.getJacobian());
							umf.factorize(miter);
						}
						statistics[NDECOMPS]++;
						needNewLU = false;
						havrate = false;
					}

					// STAGE 1
					t2 = t + alpha * h;
					for (int i = 0; i < neq; i++) {
						y2[i] = y[i] + alpha * z[i];
					}
					double[] z2 = z.clone();
					boolean itfail1 = itsolve(t2, y2, z2, h, wt, umf);

					boolean itfail2 = false;
					if (!itfail1) { // STAGE 2 -- if no failure at stage 1

						// Compute weights at Y2
						if (normcontrol) {
							Arrays.fill(wt, Math.max(wt[0], MatrixUtil.norm(y2)));
						} else {
							for (int i = 0; i < neq; i++) {
								wt[i] = Math.max(wt[i], Math.abs(y2[i]));
							}
						}

						tnew = t + h;
						if (done) {
							tnew = tfinal; // % hit tfinal exactly
						}

						// Stage-2 predictor. Because itsolve keeps ynew - halfAlpha*znew fixed,
						// ynew - halfAlpha*znew stays y + gammaWeight*(z+z2) throughout the
						// iteration.
						for (int i = 0; i < neq; i++) {
							znew[i] = predCoef31 * z[i] + predCoef32 * z2[i] + predCoef33 * (y2[i] - y[i]);
							ynew[i] = y[i] + gammaWeight * (z[i] + z2[i]) + halfAlpha * znew[i];
						}

						itfail2 = itsolve(tnew, ynew, znew, h, wt, umf);
					}

					// With a current Jacobian, the only remedy is a smaller step: absh is
					// multiplied by 0.3, but not below hmin. Failing again at hmin raises
					// SolverException. With an older Jacobian, the same h is retried after
					// rebuilding it.
					if (itfail1 || itfail2) { // Newton iteration failed in a
														// stage
						nofailed = false;
						statistics[NFAILED]++;

						if (Jcurrent) { // % Would do at most one iteration
												// with the new Jacobian. Can
												// improve things only by
												// reducing the step size.
							if (absh <= hmin) {
								throw new SolverException("ode23tb", "IntegrationTolNotMet",
										"Failure at t=" + t + ".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("
												+ hmin + ") at time t.");
							}
							abshlast = absh;
							absh = Math.max(0.3 * absh, hmin);
							h = tdir * absh;
							for (int i = 0; i < neq; i++) {
								z[i] *= absh / abshlast;
							}
							needNewLU = true;
							done = false;
							continue; // try again this step
						}
						needNewJ = true;
						continue; // try again with a new Jacobian
					}

					// Estimate the error.
					double[] est1 = new double[neq];
					if (normcontrol) {
						normynew = MatrixUtil.norm(ynew);
						Arrays.fill(wt, Math.max(wt[0], normynew));
					} else {
						for (int i = 0; i < neq; i++) {
							wt[i] = Math.max(wt[i], Math.abs(ynew[i]));
						}
					}

					double err1 = 0;
					for (int i = 0; i < neq; i++) {
						est1[i] = errWeightA * z[i] + oneThird * z2[i] + errWeightB * znew[i];
						err1 = Math.max(err1, Math.abs(est1[i] / wt[i]));
					}

					double[] est2 = null;
					est2 = umf.solve(est1);
					statistics[NSOLVES]++;

					double err2 = 0;
					for (int i = 0; i < neq; i++) {
						err2 = Math.max(err2, Math.abs(est2[i] / wt[i]));
					}
					err = Math.max(err2, err1 / 16);
					// Enforce the nonnegativity constraint.
					boolean NNrejectStep = false;
					// Checked only for a step that already passes the error test. The first
					// negative constrained component triggers one measure over all constrained
					// components, and the scan then stops.
					if (nonNegative && err <= rtol) {
						for (int i = 0; i < idxNonNegative.length; i++) {
							if (ynew[idxNonNegative[i]] < 0.0) {
								double errNN;
								if (normcontrol) {
									double[] max0negYnew = new double[idxNonNegative.length];
									for (int j = 0; j < max0negYnew.length; j++) {
										max0negYnew[j] = Math.max(0.0, -ynew[idxNonNegative[j]]);
									}
									errNN = MatrixUtil.norm(max0negYnew) / wt[0];
								} else {
									errNN = 0.0;
									for (int j = 0; j < idxNonNegative.length; j++) {
										errNN = Math.max(errNN,
												Math.abs(Math.max(0.0, -ynew[idxNonNegative[j]]) / threshold[idxNonNegative[j]]));
									}
								}
								if (errNN > rtol) { // % Reject the step.
									err = errNN;
									NNrejectStep = true;
								}
								break;
							}
						}
					}

					// A normal rejection scales absh by 0.7*(rtol/err)^(1/3), never below 0.1.
					// With err = 8*rtol, the factor is 0.7*0.5 = 0.35. A nonnegativity rejection
					// halves absh instead.
					if (err > rtol) {
						statistics[NFAILED]++;
						if (absh <= hmin) {
							throw new SolverException("ode23tb", "IntegrationTolNotMet",
									"Failure at t=" + t + ".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("
											+ hmin + ") at time t.");
						}
						nofailed = false;
						abshlast = absh;
						if (NNrejectStep) {
							absh = Math.max(hmin, 0.5 * absh);
						} else {
							absh = Math.max(abshlast * Math.max(0.1, 0.7 * Math.pow(rtol / err, pow)), hmin);
						}
						// When the reduced step would reach hmin, absh goes back to its previous
						// value and the break below keeps this attempt, so the step is taken with
						// err above rtol. A warning is logged after maxConsecutiveMinStep such
						// cases in a row.
						if (absh <= hmin) { // % Step size limited by Hmin
							consecutiveMinStep++;
							if (consecutiveMinStep >= maxConsecutiveMinStep) {
								log(new StepSizeWarningMessage(hmin, consecutiveMinStep, tnew, err, rtol));
							}
							absh = abshlast; // Back to previous step
						} else {
							h = tdir * absh;
							for (int i = 0; i < neq; i++) {
								z[i] *= absh / abshlast;
							}
							needNewLU = true;
							done = false;
							continue; // Try it again.
						}
					} else {
						consecutiveMinStep = 0;
						if (autoupdateabstol) {
							// The threshold array is handed to updateAbsTol together with ynew.
							updateAbsTol(ynew, threshold);
						}
					}
					break;
				}

				/* -- Output ------------------------------------------------- */
				statistics[NSTEPS]++;
				NNreset_znew = false;
				boolean[] NNidx = null;
				// See whether we need to anything when ynew(ii) < 0.
				if (nonNegative) {
					NNidx = new boolean[idxNonNegative.length];
					for (int i = 0; i < idxNonNegative.length; i++) {
						if (ynew[idxNonNegative[i]] < 0.0) {
							for (int j = 0; j < idxNonNegative.length; j++) {
								if (ynew[idxNonNegative[j]] < 0.0) {
									NNidx[j] = true;
									ynew[idxNonNegative[j]] = 0.0;
								} else {
									NNidx[j] = false;
								}
							}
							if (normcontrol) {
								normynew = MatrixUtil.norm(ynew);
							}
							NNreset_znew = true;
							break;
						}
					}
				}

				if (haveEventFcn) {
					List<Double> tout = new ArrayList<>();
					List<double[]> yout = new ArrayList<>();
					List<Integer> iout = new ArrayList<>();
					// On a terminal event, the step is cut back to te. t2 and y2 are re-placed at
					// the same alpha fraction of [t, te] by interpolation, so later interpolation
					// covers only that interval.
					stop = ODEZero.eval(ntrp, event, valt, t, y, tnew, ynew, t0, tout, yout, iout, t2, y2, idxNonNegative);
					if (stop) { // Stop on a terminal event.
									// Adjust the interpolation data to [t t_stop].
						double te = tout.get(tout.size() - 1); // time of the terminal event
						double t2_zc = t + alpha * (te - t);
						double[] y2_zc = ntrp.yinterp(t2_zc, t, y, tnew, ynew, new Object[]{t2, y2, idxNonNegative});
						t2 = t2_zc;
						y2 = y2_zc.clone();
						tnew = te;
						ynew = yout.get(yout.size() - 1).clone();
						done = true;
					}
				}

				// Output the solution according to the output option.
				switch (outputOption) {
					// Writes refine-1 evenly spaced interpolated points before tnew. With refine =
					// 4, these lie at 0.25, 0.5 and 0.75 of the step.
					case RefinedOutput: {
						if (refine > 1) {
							for (int i = 0; i < refine - 1; i++) {
								double tref = t + (tnew - t) * (i + 1) / refine;
								double yinterp[] = ntrp.yinterp(tref, t, y, tnew, ynew, new Object[]{t2, y2, idxNonNegative});
								writer.write(tref, yinterp);
								ode.outputFcn(tref, yinterp);
								ode.acceptedFcn(tref, yinterp);
							}
							// At the last step, tnew is written only when storeFinalValue is set,
							// but the callbacks still receive it.
							if (!done || storeFinalValue) {
								writer.write(tnew, ynew);
							}
							ode.outputFcn(tnew, ynew);
							ode.acceptedFcn(tnew, ynew);
						} else {
							if (!done || storeFinalValue) {
								writer.write(tnew, ynew);
							}
							ode.outputFcn(tnew, ynew);
							ode.acceptedFcn(tnew, ynew);
						}
						break;
					}
					// Writes every requested tspan time inside the step and also every accepted
					// step.
					case AdditionalOutput: {
						// Interpolate the solution to the requested output
						// times up to tnew.
						for (; (next <= ntspan); next++) {
							// What is the next requested output time?
							if ((tdir * (tnew - tspan[next - 1])) < 0) { // After
																							// tnew
								break;
							}
							// Interpolate unless the requested time is tnew.
							if (tspan[next - 1] != tnew) {
								double yinterp[] = ntrp.yinterp(tspan[next - 1], t, y, tnew, ynew, new Object[]{t2, y2, idxNonNegative});
								writer.write(tspan[next - 1], yinterp);
								ode.outputFcn(tspan[next - 1], yinterp);
								ode.acceptedFcn(tspan[next - 1], yinterp);
							}
						}
						if (!done || storeFinalValue) {
							writer.write(tnew, ynew);
						}
						ode.outputFcn(tnew, ynew);
						ode.acceptedFcn(tnew, ynew);
						break;
					}
					// Writes only requested tspan times. acceptedFcn still receives tnew after the
					// loop.
					case SpecifiedOutput: { // Interpolate the solution to the
											// requested output times up to
											// tnew.
						while (next <= ntspan) {
							// What is the next requested output time?

							if ((tdir * (tnew - tspan[next - 1])) < 0) { // %
								// after
								// tnew
								if (haveEventFcn && stop) { // Output tnew since
									// it was
									// terminal event.
									// if done the last point was already
									// returned if storeFinalValue was true
									if (!done || storeFinalValue) {
										writer.write(tnew, ynew);
									}
									ode.outputFcn(tnew, ynew);
									ode.acceptedFcn(tnew, ynew);
								}
								break;
							}
							if (tspan[next - 1] == tnew) {
								// An exact hit on an interior tspan time is always written. At the
								// final time, storeFinalValue decides.
								if (!done || storeFinalValue || next < ntspan) {
									writer.write(tnew, ynew);
								}
								ode.outputFcn(tnew, ynew);
							} else {
								double yinterp[] = ntrp.yinterp(tspan[next - 1], t, y, tnew, ynew, new Object[]{t2, y2, idxNonNegative});
								writer.write(tspan[next - 1], yinterp);
								ode.outputFcn(tspan[next - 1], yinterp);
								ode.acceptedFcn(tspan[next - 1], yinterp);
							}
							next++;
						}
						ode.acceptedFcn(tnew, ynew);
						break;
					}
					default: {
						break;
					}
				}

				if (done) {
					if (stop) {
						// Only possible on a terminal event.
						ynew = event.performEvents();
					}
					t = tnew;
					y = ynew.clone();
					break; // Break out of the mainloop. Never go back to
							// integrate over the last step.
				}

				// Reset znew for the components that were set to zero
				if (NNreset_znew) {
					for (int i = 0; i < NNidx.length; i++) {
						if (NNidx[i]) {
							znew[idxNonNegative[i]] = 0;
						}
					}
				}

				/* -- Advance the integration one step ----------------------- */
				t = tnew;
				y = ynew.clone();
				if (normcontrol) {
					normy = normynew;
				}
				z = znew.clone();
				Jcurrent = false;

				// Growth is considered only after a step with no failed attempt. q =
				// (err/rtol)^(1/3), and ratio is held to 0.7/q, to hmax/absh and to [0.2, 5]. With
				// err = rtol/8, q = 0.5 and ratio = 1.4, which changes absh because it differs
				// from 1 by more than 0.2.
				if (nofailed) {
					double q = Math.pow(err / rtol, pow);
					double ratio = hmax / absh;
					if (0.7 < q * ratio) {
						ratio = 0.7 / q;
					}
					ratio = Math.min(5., Math.max(0.2, ratio));
					if (Math.abs(ratio - 1) > 0.2) {
						absh = ratio * absh;
						needNewLU = true;
						for (int i = 0; i < neq; i++) {
							z[i] *= ratio;
						}
					}
				}
			}
			if (this.stats) {
				StatisticsStiffVariableSolverMessage stats = new StatisticsStiffVariableSolverMessage(statistics[NSTEPS], statistics[NFAILED],
						statistics[NFEVALS], statistics[NPDS], statistics[NDECOMPS], statistics[NSOLVES]);
				log(stats);
			}
			return;
		} finally {
			// Releases the solver even when a SolverException is thrown.
			if(umf!=null) {
				umf.free();
				umf = null;
			}
		}
	}//end solve
	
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
		return w.toString();	}
	
	public ODE23tb(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
		// Defaults: abstol 1e-6 for every component and rtol 1e-3.
		this(ode, writer, tspan, y0, 1e-6, 1e-3);
	}

	public ODE23tb(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol) {
		// The scalar abstol is expanded into one entry per component of y0.
		this(ode, writer, tspan, y0, getAbsTolVector(abstol, y0.length), rtol);
	}

	public ODE23tb(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol) {
		t = tspan[0];
		this.ode = ode;
		this.tspan = tspan.clone();
		this.y0 = y0.clone();
		this.abstol = abstol.clone();
		this.rtol = rtol;
		this.writer = writer;
		// Ntrp23tb receives t2, y2 and idxNonNegative through the Object[] passed to each yinterp
		// call.
		setNtrp(new Ntrp23tb());
	}

}//EOF
