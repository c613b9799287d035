package se.belbezo.math.ode.integrators;

import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.SolverException;

/**
 * Locates zero crossings of the event function inside one step from t to tNew. It brackets the
 * crossing and samples states inside the step through the interpolator. The field values holds the
 * event values at the start of the next step.
 */
public class EventDetector {

	/**
	 * Result of a located terminal event. The arrays are stored as given, without copying.
	 */
	public static class EventDetection {

		private final double time;
		private final double[] states;
		private final boolean[] index;

		public EventDetection(double tR, double[] yR, boolean[] indzc) {
			this.index = indzc;
			this.time = tR;
			this.states = yR;
		}

		public boolean[] getIndices() {
			return this.index;
		}

		public double getTime() {
			return this.time;
		}

		public double[] getStates() {
			return this.states;
		}
	}

	private final IInterpolator interpolator;
	private final IEvent eventfcn;
	private final double[] values;
	private final double t0;

	public EventDetector(IEvent eventfnc, IInterpolator interpolator, double t0, double[] y0) {
		this.eventfcn = eventfnc;
		this.interpolator = interpolator;
		// The event function is evaluated once here, so the first call to eval has left-end values
		// to compare against.
		this.values = eventfnc.value(t0, y0);
		this.t0 = t0;
	}

	public EventDetection eval(double t, double[] y, double tNew, double[] ynew) throws SolverException {
		// An event is located where one or more components of the event
		// function change sign in the way given by direction.
		//
		// If direction is -1, then only zeros where the function is
		// decreasing (from positive to negative) will be detected. If
		// direction is +1, then only zeros where the function is
		// increasing (negative to positive) will be detected. Any value
		// direction = 0 will detect all zeros.

		double tol = 128 * Math.max(Math.ulp(t), Math.ulp(tNew));
		// The tolerance is 128 ulps of the larger time, capped at the step length. For example,
		// with t near 1.0 the ulp is about 2.2e-16, so tol is about 2.8e-14.
		tol = Math.min(tol, Math.abs(tNew - t));

		// Multiplying by tdir lets the same comparisons and offsets work when integrating backward
		// in time.
		final double tdir = Math.signum(tNew - t);
		boolean stop = false;

		// This is the smallest positive double. Halving a value below it would underflow to zero
		// and lose its sign.
		double rmin = Double.MIN_VALUE;
		double[] vL, vR, vnew, yL, yR, vtry, ytry;
		double ttry;
		boolean truefalse;
		boolean[] indzc;
		int n = this.values.length;
		double tL = t;
		// These are copies, so narrowing the bracket never writes into the caller's arrays or into
		// values.
		yL = y.clone();
		vL = this.values.clone();

		boolean[] isterminal = this.eventfcn.isTerminal();
		int[] direction = this.eventfcn.direction();

		vnew = this.eventfcn.value(tNew, ynew);

		// values is moved to the step end before the search starts, so every return path leaves it
		// ready for the next step.
		for (int i = 0; i < vnew.length; i++) {
			this.values[i] = vnew[i];
		}

		double tR = tNew;
		yR = ynew.clone();
		vR = vnew.clone();

		ttry = tR;
		vtry = new double[n];
		ytry = new double[n];
		indzc = new boolean[n];
		while (true) {
			int lastmoved = 0;
			while (true) {
				int nCrossings = 0;
				for (int i = 0; i < n; i++) {
					// A sign change counts only if the slope agrees with direction. A direction of
					// 0 makes the product 0, so any sign change counts. A value of exactly zero at
					// one end also counts, because signum(0) differs from plus or minus 1.
					indzc[i] = Math.signum(vL[i]) != Math.signum(vR[i]) && (direction[i] * (vR[i] - vL[i])) >= 0;
					if (indzc[i]) {
						nCrossings++;
					}
				}
				if (nCrossings == 0) {
					// Once the bracket has been narrowed, some crossing must remain. Losing all of
					// them means the event function changed between evaluations.
					if (lastmoved != 0) {
						// Event disappeared -- this can only happen when there is some user defined
						// discontinuity in F(y,Fe) or when the event function or events do not match.
						throw new SolverException("odezero", "LostEvent",
								"an event disappeared (internal error)");
					}
					return null;
				}

				double delta = tR - tL;
				// The bracket is narrower than tol, so the event is taken at the right end tR.
				if (Math.abs(delta) <= tol) {
					final double tEv = tR;
					final double[] yEv = yR;
					for (int i = 0; i < n; i++) {
						if (indzc[i]) {
							if (isterminal[i]) {
								// terminal event: integration stops and the event is returned,
								// unless it lies at the initial time
								if (tL != this.t0) {
									return new EventDetection(tEv, yEv, indzc);
								} else {
									return null;
								}
							} else {
								// non-terminal event: continue searching the rest of the interval
								if (Math.abs(tNew - tEv) <= tol) {
									// event occurs at the end of the interval
									continue;
								}

								// For a non-terminal event, the search restarts just past it, half
								// a tolerance toward tNew, and runs to the step end. Non-terminal
								// events are never returned.
								ttry = tEv;
								ytry = yEv.clone();
								vtry = vR.clone();
								tL = tEv + tdir * 0.5 * tol;
								yL = interpolator.yinterp(tL, tNew, ynew);
								vL = this.eventfcn.value(tL, yL);
								tR = tNew;
								yR = ynew.clone();
								vR = vnew.clone();
							}
						}
					}
					// If tR is still tEv, no restart happened, so nothing is left to report.
					if (tR == tEv) {
						return null;
					}
					break;
				}

				// While the left end is still the step start, the next probe is only half a
				// tolerance past it.
				truefalse = tL == t;
				if (truefalse) {
					for (int i = 0; i < n; i++) {
						if (indzc[i] && vL[i] == 0 && vR[i] != 0) {
							truefalse = true;
							break;
						}
					}
				}

				if (truefalse) {
					ttry = tL + tdir * 0.5 * tol;
				} else {
					// For each crossing component, the fraction of the bracket is estimated by
					// linear interpolation, and the smallest fraction is used. When an endpoint
					// value is exactly zero, the previous probe outside the bracket serves
					// instead. Any estimate outside 0 to 1 falls back to bisection.
					double change = 1;
					for (int j = 0; j < n; j++) {
						if (indzc[j]) {
							double maybe = 0;
							if (vL[j] == 0) {
								if (tdir * ttry > tdir * tR && vtry[j] != vR[j]) {
									maybe = 1.0 - (vR[j] * (ttry - tR)) / ((vtry[j] - vR[j]) * delta);
									if (maybe < 0 || maybe > 1) {
										maybe = 0.5;
									}
								} else {
									maybe = 0.5;
								}
							} else {
								if (vR[j] == 0) {
									if (tdir * ttry < tdir * tL && vtry[j] != vL[j]) {
										maybe = (vL[j] * (tL - ttry)) / ((vtry[j] - vL[j]) * delta);
										if (maybe < 0 || maybe > 1) {
											maybe = 0.5;
										}
									} else {
										maybe = 0.5;
									}
								} else {
									// For example, vL = -1 and vR = 3 give a fraction of 0.25.
									maybe = -vL[j] / (vR[j] - vL[j]);
								}
							}
							if (maybe < change) {
								change = maybe;
							}
						}
					}

					change *= Math.abs(delta);
					// The clamp keeps the probe at least half a tolerance inside both ends, so the
					// bracket always shrinks.
					change = Math.max(0.5 * tol, Math.min(change, Math.abs(delta) - 0.5 * tol));
					ttry = tL + tdir * change;
				}

				ytry = interpolator.yinterp(ttry, tNew, ynew);
				vtry = this.eventfcn.value(ttry, ytry);
				nCrossings = 0;
				for (int i = 0; i < n; i++) {
					indzc[i] = (Math.signum(vL[i]) != Math.signum(vtry[i])) &
							(direction[i] * (vtry[i] - vL[i])) >= 0;
					if (indzc[i]) {
						nCrossings++;
					}
				}

				// A crossing in the left part makes the probe the new right end. The old right end
				// stays in ttry and vtry for the zero-value extrapolation.
				if (nCrossings > 0) {
					double tswap;
					tswap = tR;
					tR = ttry;
					ttry = tswap;

					double[] yswap;
					yswap = yR.clone();
					yR = ytry.clone();
					ytry = yswap.clone();

					double[] vswap = vR.clone();
					vR = vtry.clone();
					vtry = vswap.clone();

					// When the same end moves twice in a row, the value at the fixed end is
					// halved. This stops a one-sided secant from creeping, while the sign is kept.
					if (lastmoved == 2) {
						for (int i = 0; i < n; i++) {
							double maybe = 0.5 * vL[i];
							if (Math.abs(maybe) >= rmin) {
								vL[i] = maybe;
							}
						}
					}
					lastmoved = 2;
				} else {
					double tswap;
					tswap = tL;
					tL = ttry;
					ttry = tswap;

					double[] yswap;
					yswap = yL.clone();
					yL = ytry.clone();
					ytry = yswap.clone();

					double[] vswap = vL.clone();
					vL = vtry.clone();
					vtry = vswap.clone();

					if (lastmoved == 1) {
						for (int i = 0; i < n; i++) {
							double maybe = 0.5 * vR[i];
							if (Math.abs(maybe) >= rmin) {
								vR[i] = maybe;
							}
						}
					}
					lastmoved = 1;
				}
			}
		}
	}

}
