/*
 * Integrates a stiff system y'=F(t,y) from the first to the last entry of tspan with a
 * variable-step, linearly implicit Rosenbrock scheme. solve() first picks a starting step from
 * estimates of the first and second derivatives. It then loops: it refreshes the Jacobian through
 * numjac, factorizes an iteration matrix for the current h, solves for three stages k1, k2 and k3,
 * and accepts the step or shrinks it based on an error estimate. Each accepted step may be cut
 * short by event location, and is then passed to the writer and the ODE callbacks according to
 * outputOption, using ntrp with (h, k1, k2) for interpolated points. The statistics counters are
 * filled during solve and read by getStatistics, and the linear solver is freed in a finally
 * block.
 */
package se.belbezo.math.ode.solvers;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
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
import se.belbezo.math.ode.solvers.interpolation.Ntrp23s;
import se.belbezo.math.ode.solvers.message.StatisticsStiffVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;
import se.belbezo.math.umfpack.ILinearSystemSolver;

/**
 * ODE23s This package contains the necessary functions to solve stiff problems
 * on the form y'=F(t,y). The method used is a linearly implicit Rosenbrock
 * method. The ODE file needs to be created as follows
 * <code>yp=F(t,y);</code> where the fields are the following:
 * <ul>
 * <li><code>t</code> : is the current time.</li>
 * <li><code>y</code> : is the current state of the system and a column vector
 * of size N where N is the number of primary variables in the system.</li>
 * <li><code>yp</code> : is the derivative of y(t) computed at time t</li>
 * </ul>
 */
public class ODE23s extends AbstractVariableStepSolver {
	private static final long serialVersionUID = 1L;
	/**
	 * Indices into statistics, in the order passed to StatisticsStiffVariableSolverMessage and
	 * printed by getStatistics.
	 */
	private static final int NSTEPS = 0;
	private static final int NFAILED = 1;
	private static final int NFEVALS = 2;
	private static final int NPDS = 3;
	private static final int NDECOMPS = 4;
	private static final int NSOLVES = 5;
	/**
	 * Counters from the latest solve call; they are reset when solve starts.
	 */
	int[] statistics = { 0, 0, 0, 0, 0, 0 };

	@Override
	public void solve() throws SolverException {
		statistics = new int[] { 0, 0, 0, 0, 0, 0 };
		double h, err = 0, valt[] = null;
		boolean done = false, stop = false, nofailed;
		double normy = 0.0, normynew = 0.0;
		if (normcontrol)
			normy = MatrixUtil.norm(y0);
		// pow=1/3 is the exponent for step-size changes; d=1/(2+sqrt 2)≈0.2929 scales h in the
		// iteration matrix and stage right-hand sides; e32=6+sqrt 2≈7.414 weights k2-f1 in the
		// third stage.
		double pow = 1.0 / 3.0, d = 1.0 / (2.0 + Math.sqrt(2.0)),
				e32 = 6.0 + Math.sqrt(2);
		// Square root of machine epsilon (≈1.49e-8), used as the relative size of the
		// finite-difference time increment.
		double sqrteps = Math.sqrt(Math.ulp(1.0));
		int ntspan = tspan.length;
		double t0 = tspan[0], tfinal = tspan[ntspan - 1];
		// Only the first two tspan entries set this cap on the first step, so tspan needs at least
		// two entries.
		double htspan = Math.abs(tspan[1] - tspan[0]);
		// One-based index of the next tspan entry to emit; read as tspan[next-1] and starting past
		// tspan[0], the initial time.
		int next = 2;
		int neq = y0.length;
		// Is +1 or -1, so the same comparisons also work when integrating backwards in time.
		double tdir = Math.signum(tfinal - t0);
		double hmax, abshlast;
		int consecutiveMinStep = 0;
		// The default hmax is 10% of the interval: for [0,5] it is 0.5. A user value is capped at
		// the interval length.
		if (hmaxtry < 0)
			hmax = Math.abs(0.1 * (tfinal - t0));
		else
			hmax = Math.min(hmaxtry, Math.abs(tfinal - t0));
		// Lower bound on |y| in relative error tests: abstol 1e-6 with rtol 1e-3 gives 1e-3, so
		// smaller components are judged absolutely. Under normcontrol only threshold[0] is used.
		double threshold[] = new double[neq];
		for (int i = 0; i < neq; i++)
			threshold[i] = abstol[i] / rtol;
		if (haveEventFcn) {
			// Event values at t0, which ODEZero compares against on the first step.
			valt = event.value(t0, y0);
		}
		t = t0;
		y = y0.clone();
		double ynew[] = new double[neq];
		if (storeInitialCondition) {
			writer.write(t0, y0);
			ode.outputFcn(t0, y0);
			ode.acceptedFcn(t0, y0);
		}
		// f0 always holds F at the current (t,y); it is replaced by f2 after each accepted step,
		// so the first stage needs no extra evaluation.
		double f0[] = ode.feval(t0, y0);
		statistics[NFEVALS]++;
		double yp[] = f0.clone();
		createNumjac(neq);
		double fac[] = new double[neq];
		// Jacobian for the first step; the main loop recomputes it only once statistics[NSTEPS] is
		// positive.
		statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
		statistics[NPDS]++;
		ILinearSystemSolver umf = null;
		try {
			umf = createLinearSystemSolver();
			// //////////// now initialize step size///////////////////////
			double hmin = 16.0 * Math.ulp(1.0) * Math.abs(t);
			if (hmintry > 0)
				hmin = Math.max(hmin, hmintry);
			double absh;
			// A negative htry means no initial step was given, so one is estimated.
			if (htry < 0) {
				double rh = 0;
				if (normcontrol) {
					rh = MatrixUtil.norm(yp)
							/ Math.max(normy, threshold[0]);
				} else {
					for (int i = 0; i < neq; i++) {
						rh = Math.max(rh, Math.abs(yp[i]
								/ Math.max(Math.abs(y[i]), threshold[i])));
					}
				}
				// With rtol=1e-3, rtol^(1/3)=0.1, so rh is the scaled derivative size times 12.5
				// and absh=1/rh keeps the first-order change near 8% of |y|.
				rh *= 1.25 / Math.pow(rtol, pow);
				absh = Math.min(hmax, htspan);
				if (absh * rh > 1.0)
					absh = 1.0 / rh;
				absh = Math.max(absh, hmin);
				h = tdir * absh;
				// Signed increment sqrteps*max(|t|,|t+h|), capped at absh; computing (t+δ)-t gives
				// the increment actually representable at t.
				double tdel = t
						+ tdir
						* Math.min(
								sqrteps
										* Math.max(Math.abs(t),
												Math.abs(t + h)), absh) - t;
				double f1[] = ode.feval(t + tdel, y);
				statistics[NFEVALS]++;
				double dfdt[] = new double[neq];
				for (int i = 0; i < neq; i++)
					dfdt[i] = (f1[i] - f0[i]) / tdel;
				double dydf[][] = null;
				// A sparse Jacobian is copied to a dense array just for this one-off estimate.
				if (isSparse()) {
					SparseMatrix jacobian = (SparseMatrix) numjac.getJacobian();
					dydf = new Basic2DMatrix(jacobian).toArray();
				} else {
					dydf = ((double[][]) numjac.getJacobian());
				}
				// dF/dy * yp + dF/dt
				double DfDt[] = new Matrix(dydf).times(new Matrix(yp, neq))
						.plus(new Matrix(dfdt, neq)).getColumnPackedCopy();
				rh = 0;
				if (normcontrol) {
					rh = MatrixUtil.norm(DfDt) / Math.max(normy, threshold[0]);
				} else {
					for (int i = 0; i < neq; i++)
						rh = Math.max(rh,
								Math.abs(DfDt[i]
										/ Math.max(Math.abs(y[i]), threshold[i])));
				}
				// The second-derivative estimate replaces the first, giving
				// h≈rtol^(1/3)/(1.25·sqrt(0.5·rh)), clamped to [hmin, min(hmax,htspan)].
				rh = 1.25 * Math.sqrt(0.5 * rh) / Math.pow(rtol, pow);
				absh = Math.min(hmax, htspan);
				if (absh * rh > 1.0)
					absh = 1.0 / rh;
				absh = Math.max(absh, hmin);
			} else
				absh = Math.min(hmax, Math.max(hmin, htry));
			done = false;
			while (!done && !stopFlag) {
				// //////////// Main Program//////////////////////////
				hmin = 16.0 * Math.ulp(1.0) * Math.abs(t);
				if (hmintry > 0)
					hmin = Math.max(hmin, hmintry);
				absh = Math.min(hmax, Math.max(hmin, absh));
				h = tdir * absh;
				// If 110% of the step reaches tfinal, step exactly to tfinal instead of leaving a
				// sliver: at t=0.95, tfinal=1 and absh=0.05, 0.055≥0.05, so this is the last step.
				if (1.1 * absh >= Math.abs(tfinal - t)) {
					h = tfinal - t;
					absh = Math.abs(h);
					done = true;
				}
				// Failed attempts in the retry loop reuse this Jacobian and only refactorize for
				// the new h.
				if (statistics[NSTEPS] > 0) {
					statistics[NFEVALS] += numjac.dFdy(t, y, f0, abstol);
					statistics[NPDS]++;
				}
				double tdel = t
						+ tdir
						* Math.min(
								sqrteps
										* Math.max(Math.abs(t),
												Math.abs(t + h)), absh) - t;
				double f1[] = ode.feval(t + tdel, y);
				statistics[NFEVALS]++;
				double dfdt[] = new double[neq];
				for (int i = 0; i < neq; i++)
					dfdt[i] = (f1[i] - f0[i]) / tdel;
				nofailed = true;
				double k1[] = null, k2[] = null;
				double tnew;
				double f2[];
				// Each attempt either is accepted, or throws at hmin, or leaves with absh restored
				// once the shrunk step reaches hmin; in that last case the last computed ynew is
				// used below.
				while (true) {
					// The iteration matrix depends on h, so it is rebuilt and factorized on each
					// attempt; umf then holds that factorization for the three solves.
					if (isSparse()) {
						CCSMatrix miter = createMiter(-h * d,
								(CCSMatrix) numjac.getJacobian());
						CompressedColumns.factorize(umf, miter);
					} else {
						double[][] miter = createMiter(-h * d,
								((double[][]) numjac.getJacobian()));
						umf.factorize(miter);
					}
					double k1aux[] = new double[neq];
					for (int i = 0; i < neq; i++) {
						k1aux[i] = f0[i] + h * d * dfdt[i];
					}
					k1 = umf.solve(k1aux);
					// k2
					double tmp[] = new double[neq];
					for (int i = 0; i < neq; i++) {
						// Second stage: F is evaluated at t+h/2 and y+h/2·k1. The solve yields
						// k2-k1, so k1 is added back.
						tmp[i] = y[i] + 0.5 * h * k1[i];
					}
					f1 = ode.feval(t + 0.5 * h, tmp);
					for (int i = 0; i < neq; i++) {
						tmp[i] = f1[i] - k1[i];
					}
					k2 = umf.solve(tmp);
					for (int i = 0; i < neq; i++) {
						k2[i] = k2[i] + k1[i];
					}
					tnew = t + h;
					// tnew is set to exactly tfinal, and h is recomputed from tnew-t so ynew and
					// later interpolation use the step actually taken.
					if (done)
						tnew = tfinal; // Hit end point exactly.
					h = tnew - t; // Purify h.
					for (int i = 0; i < neq; i++) {
						ynew[i] = y[i] + h * k2[i];
					}
					// F at the candidate point; it feeds the third stage and becomes f0 if the
					// step is accepted.
					f2 = ode.feval(tnew, ynew);

					// k3
					double k3aux[] = new double[neq];
					for (int i = 0; i < neq; i++) {
						k3aux[i] = f2[i] - e32 * (k2[i] - f1[i])
								- 2 * (k1[i] - f0[i]) + h * d * dfdt[i];
					}
					double k3[] = umf.solve(k3aux);
					// Per attempt: one factorization, two counted evaluations (midpoint and
					// endpoint) and three solves.
					statistics[NDECOMPS]++;
					statistics[NFEVALS] += 2;
					statistics[NSOLVES] += 3;
					if (normcontrol) {
						normynew = MatrixUtil.norm(ynew);
						double k1minus2k2plusk3[] = new double[neq];
						for (int i = 0; i < neq; i++) {
							k1minus2k2plusk3[i] = k1[i] - 2.0 * k2[i] + k3[i];
						}
						err = MatrixUtil.norm(k1minus2k2plusk3)
								/ Math.max(Math.max(normy, normynew),
										threshold[0]);
					} else {
						err = 0.0;
						for (int i = 0; i < neq; i++) {
							err = Math
									.max(err,
											Math.abs((k1[i] - 2.0 * k2[i] + k3[i])
													/ Math.max(Math.max(
															Math.abs(y[i]),
															Math.abs(ynew[i])),
															threshold[i])));
						}
					}
					// Scaling k1-2k2+k3 by absh/6 gives the local error estimate that is compared
					// with rtol.
					err *= absh / 6.0;
					if (err > rtol) { // Failed step
						statistics[NFAILED]++;
						// A failure at the smallest allowed step cannot be retried smaller, so
						// integration aborts.
						if (absh <= hmin) {
							SolverException ex = new SolverException("ode23s",
									"IntegrationTolNotMet",
									"Failure at t=" + t
											+ ".  "
											+ "Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("
											+ hmin + ") " + "at time t.");
							throw ex;
						}
						nofailed = false;
						abshlast = absh;
						// The shrink factor is 0.8·(rtol/err)^(1/3), bounded below by 0.1 and by
						// hmin: err=8·rtol gives 0.8·0.5=0.4.
						absh = Math.max(
								hmin,
								absh
										* Math.max(
												0.1,
												0.8 * Math.pow(rtol / err, pow)));
						// After maxConsecutiveMinStep such hits in a row a warning is logged. The
						// previous absh is restored and the retry loop ends.
						if (absh <= hmin) {
							consecutiveMinStep++;
							if (consecutiveMinStep >= maxConsecutiveMinStep) {
								log(
										new StepSizeWarningMessage(hmin,
												consecutiveMinStep, tnew, err,
												rtol));
							}
							absh = abshlast;
							break;
						}
						h = tdir * absh;
						// The shortened step no longer reaches tfinal.
						done = false;
					} else {
						consecutiveMinStep = 0;
						if (autoupdateabstol) {
							// May change threshold for the error tests of later steps.
							updateAbsTol(ynew, threshold);
						}
						break;
					}
				}
				statistics[NSTEPS]++;
				// //////////// Detect Event////////////////////////////////
				if (haveEventFcn) {
					List<Double> tout = new ArrayList<Double>();
					List<double[]> yout = new ArrayList<double[]>();
					List<Integer> iout = new ArrayList<Integer>();
					// Looks for event crossings between t and tnew using the step's interpolant; a
					// true result ends integration at the last located event.
					stop = ODEZero.eval(ntrp, event, valt, t, y, tnew, ynew, t0, tout, yout, iout, h, k1, k2);
					if (stop) {
						double te = tout.get(tout.size() - 1);
						double[] taux = new double[2];
						// The step is cut to [t,te], so k1 and k2 are replaced by interpolated
						// derivatives at fractions d and 1/2 of the shorter step, keeping
						// interpolation consistent with h=te-t.
						taux[0] = t + (te - t) * d;
						taux[1] = t + (te - t) * 1.0 / 2.0;
						double[][] K = ntrp.ypinterp(taux, t, y, 0, null, new Object[] { h, k1, k2 });
						k1 = K[0].clone();
						k2 = K[1].clone();
						tnew = te;
						ynew = yout.get(yout.size() - 1).clone();
						h = tnew - t;
						done = true;
					}
				} // End Event///////////////////////////////////////////////
				switch (this.outputOption) {
					case RefinedOutput:
						if (refine > 1) {
							for (int i = 0; i < refine - 1; i++) {
								// Adds refine-1 evenly spaced interior points: refine=4 gives
								// fractions 0.25, 0.5 and 0.75 of the step.
								double tref = t
										+ (tnew - t) * (i + 1.0) / refine;
								double[] yinterp = ntrp.yinterp(tref, t, y,
										0, null, new Object[] { h, k1, k2 });
								writer.write(tref, yinterp);
								ode.outputFcn(tref, yinterp);
								ode.acceptedFcn(tref, yinterp);
							}
							// On the last step the writer gets tnew only if storeFinalValue is
							// set; the callbacks always get it.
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
					case AdditionalOutput:
						// Emits every tspan entry this step reached or passed. An entry equal to
						// tnew is skipped because tnew is written just below.
						while (next <= ntspan
								&& !(tdir * (tnew - tspan[next - 1]) < 0)) {
							if (tspan[next - 1] != tnew) {
								double[] yinterp = ntrp.yinterp(
										tspan[next - 1], t, y, 0, null,
										new Object[] { h, k1, k2 });
								writer.write(tspan[next - 1], yinterp);
								ode.outputFcn(tspan[next - 1], yinterp);
								ode.acceptedFcn(tspan[next - 1], yinterp);
							}
							next++;
						}
						if (!done || storeFinalValue) {
							writer.write(tnew, ynew);
						}
						ode.outputFcn(tnew, ynew);
						ode.acceptedFcn(tnew, ynew);
						break;
					case SpecifiedOutput:
						while (next <= ntspan
								&& !(tdir * (tnew - tspan[next - 1]) < 0)) {
							// An entry hit exactly uses the step value; the final entry is written
							// only with storeFinalValue.
							if (tspan[next - 1] == tnew) {
								if (!done
										|| storeFinalValue
										|| next < ntspan) {
									writer.write(tnew, ynew);
								}
								ode.outputFcn(tnew, ynew);
							} else {
								double[] yinterp = ntrp.yinterp(
										tspan[next - 1], t, y, 0, null,
										new Object[] { h, k1, k2 });
								writer.write(tspan[next - 1], yinterp);
								ode.outputFcn(tspan[next - 1], yinterp);
								ode.acceptedFcn(tspan[next - 1], yinterp);
							}
							next++;
						}
						// When an event stops integration before the remaining tspan entries, the
						// stop point is emitted as well.
						if (next <= ntspan && haveEventFcn && stop) {
							if (!done || storeFinalValue) {
								writer.write(tnew, ynew);
							}
							ode.outputFcn(tnew, ynew);
							ode.acceptedFcn(tnew, ynew);
						}
						ode.acceptedFcn(tnew, ynew);
						break;
				}
				if (!done) {
					if (nofailed) {
						// After a step with no failures, absh grows by 1/(1.25·(err/rtol)^(1/3)),
						// capped at 5: err=rtol/8 gives tmp=0.625 and a factor of 1.6.
						double tmp = 1.25 * Math.pow(err / rtol, pow);
						if (tmp > 0.2)
							absh = absh / tmp;
						else
							absh = absh * 5.0;
					}
					t = tnew;
					y = ynew.clone();
					if (normcontrol)
						normy = normynew;
					f0 = f2.clone();
				} else {
					// After an event stop, the state returned by performEvents becomes the final
					// y.
					if (stop)
						ynew = event.performEvents();
					t = tnew;
					y = ynew.clone();
					break;
				}
			} // outer while
			if (stats) {
				StatisticsStiffVariableSolverMessage stats = new StatisticsStiffVariableSolverMessage(
						statistics[0], statistics[1], statistics[2],
						statistics[3], statistics[4], statistics[5]);
				log(stats);
			}
			return;
		} finally {
			// Runs on success and on a thrown SolverException alike.
			if (umf != null) {
				umf.free();
				umf = null;
			}
		}
	}

	@Override
	public java.lang.String getStatistics() {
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
	 * @param ode
	 *            ODE object, which implements feval and outputFcn methods
	 * @param writer
	 *            Receives the computed solution
	 * @param tspan
	 *            The interval of integration (t0 tfinal)
	 * @param y0
	 *            The initial condition
	 */
	public ODE23s(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
		// Defaults are abstol 1e-6 and rtol 1e-3.
		this(ode, writer, tspan, y0, 1.0e-6, 1.0e-3);
	}

	/**
	 * @param ode
	 *            ODE object, which implements feval and outputFcn methods
	 * @param writer
	 *            Receives the computed solution
	 * @param tspan
	 *            The interval of integration (t0 tfinal)
	 * @param y0
	 *            The initial condition
	 * @param abstol
	 *            Absolute tolerance
	 * @param rtol
	 *            Relative tolerance
	 */
	public ODE23s(ODE ode, ODEWriter writer, double[] tspan, double[] y0,
			double abstol, double rtol) {
		// A scalar abstol is expanded to one entry per component of y0.
		this(ode, writer, tspan, y0, getAbsTolVector(abstol, y0.length), rtol);
	}

	/**
	 * @param ode
	 *            ODE object, which implements feval and outputFcn methods
	 * @param writer
	 *            Receives the computed solution
	 * @param tspan
	 *            The interval of integration (t0 tfinal)
	 * @param y0
	 *            The initial condition
	 * @param abstol
	 *            Vector of absolute tolerance for all components in y
	 * @param rtol
	 *            Relative tolerance
	 */
	public ODE23s(ODE ode, ODEWriter writer, double[] tspan, double[] y0,
			double[] abstol, double rtol) {
		super();
		this.t = tspan[0];
		this.ode = ode;
		// The arrays are copied, so later changes by the caller do not affect the solver.
		this.tspan = tspan.clone();
		this.y0 = y0.clone();
		this.abstol = abstol.clone();
		this.rtol = rtol;
		this.writer = writer;
		// The interpolant that solve calls with (h, k1, k2).
		this.setNtrp(new Ntrp23s());
	}
}
