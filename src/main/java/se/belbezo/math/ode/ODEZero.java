package se.belbezo.math.ode;

import java.util.List;

import se.belbezo.math.ode.solvers.interpolation.INtrp;

/**
 * Locates event-function zeros between t and tnew by shrinking a bracket [tL, tR] around each sign
 * change. It uses interpolated states, not new integration steps.
 */
public class ODEZero {

	/**
	 * Clears and refills tout, yout and iout with each zero found, and overwrites v with the event
	 * values at tnew. Returns true only for a terminal event whose left end is not t0.
	 */
	public static boolean eval(INtrp ntrpfcn, IEvent evt, double[] v, double t, double[] y, double tnew, double[] ynew, double t0, List<Double> tout, List<double[]> yout,
			List<Integer> iout, Object... varargin) throws SolverException {

		// The tolerance is 128 ulps of the larger endpoint, capped by the step length. For t=1 and
		// tnew=1.1 that is 128*2.22e-16, about 2.8e-14.
		double tol = 128.0 * Math.max(Math.ulp(t), Math.ulp(tnew));
		tol = Math.min(tol, Math.abs(tnew - t));

		tout.clear();
		yout.clear();
		iout.clear();

		double tdir = Math.signum(tnew - t);
		boolean stop = false;
		// Smallest positive double. Halving a value below it would round to zero and lose its
		// sign.
		double rmin = Double.MIN_VALUE;
		int n = v.length;

		double tL = t;
		double[] yL = y.clone();
		double[] vL = v.clone();

		// Initialize event related variables from event function
		boolean[] isterminal = evt.isTerminal();
		int[] direction = evt.direction();

		// Get value of event function at the end of the timestep
		double[] vnew = evt.value(tnew, ynew);

		// Update v value
		for (int i = 0; i < vnew.length; i++)
			v[i] = vnew[i];

		// Right current (latest)
		double tR = tnew;
		double[] yR = ynew.clone();
		double[] vR = vnew.clone();

		double ttry = tR;

		double[] vtry = new double[n];
		double[] ytry = new double[n];
		boolean[] indzc = new boolean[n];

		while (true) {
			int lastmoved = 0;
			while (true) {
				int nCrossings = 0;
				for (int i = 0; i < n; i++) {

					// A crossing counts only when the signs differ and the change agrees with
					// direction. A direction of 0 accepts both ways, and -1 needs vR below vL.
					indzc[i] = Math.signum(vL[i]) != Math.signum(vR[i]) && direction[i] * (vR[i] - vL[i]) >= 0;
					if (indzc[i])
						nCrossings++;
				}
				if (nCrossings == 0) {
					// The bracket was narrowed and the crossing vanished, so the interpolated
					// values disagree.
					if (lastmoved != 0) {
						throw new SolverException("odezero", "LostEvent", "an event disappeared (internal error)");
					}
					return stop;
				}

				double delta = tR - tL;
				if (Math.abs(delta) <= tol) {
					// There is a fine zero.
					final double tEv = tR;
					final double[] yEv = yR;

					for (int i = 0; i < n; i++) { // Record found zero(s).
						if (indzc[i]) { // There maybe several at that same time.
							tout.add(tR);
							yout.add(yR);
							iout.add(i);
						}
					}
					for (int i = 0; i < n; i++) {
						if (indzc[i]) {
							if (isterminal[i]) {
								// An event exactly at t0 is recorded but does not stop, so a
								// search starting from an event point is not halted at once.
								if (tL != t0) { // One or more terminal events found
									stop = true;
									// Call the eventoccured function
									evt.eventOccured(indzc);
								}
								// A terminal event ends the search
								return stop;
							} else {
								// Go to next split interval.
								if (Math.abs(tnew - tEv) <= tol)
									continue;
								// A zero within tol of tnew was skipped above, since nothing lies
								// past it. Otherwise the found point becomes the try point for
								// later interpolation.
								ttry = tEv; // Save right end info for next try.
								ytry = yEv.clone();
								vtry = vR.clone();
								/*
								 Restart the search just past the found zero,
								 with the right end back at tnew.
								 */
								tL = tEv + tdir * .5 * tol;
								yL = ntrpfcn.yinterp(tL, t, y, tnew, ynew, varargin);
								vL = evt.value(tL, yL);
								tR = tnew;
								yR = ynew.clone();
								vR = vnew.clone();
							}
						}
					}
					// A restart resets tR to tnew, so equality means no restart was set up. The
					// break reruns the search over the new bracket with lastmoved cleared.
					if (tR == tEv)
						return stop;
					break;
				} else { // Find new ttry.
					boolean truefalse = (tL == t);
					if (truefalse) {
						for (int i = 0; i < n; i++) {
							if (indzc[i]) {
								if (vL[i] == 0 && vR[i] != 0) {
									truefalse = true;
									break;
								}
							}
						}
					}

					if (truefalse) {
						// Step just inside the interval from the left end.
						ttry = tL + tdir * .5 * tol;
					} else {
						double change = 1;
						for (int j = 0; j < n; j++) {
							if (indzc[j]) {
								double maybe = 0;
								if (vL[j] == 0) {
									// Linear interp using tR, vR, ttry & vtry.
									if (tdir * ttry > tdir * tR && vtry[j] != vR[j]) {
										// When one end value is exactly zero, the fraction comes
										// from the secant through the other end and the previous
										// try. Results outside [0,1] fall back to bisection.
										maybe = 1 - vR[j] * (ttry - tR) / ((vtry[j] - vR[j]) * delta);
										if (maybe < 0 || maybe > 1)
											maybe = .5;
									} else
										maybe = .5;
								} else if (vR[j] == 0) {
									// Linear interp using tL, vL, ttry & vtry.
									if (tdir * ttry < tdir * tL && vtry[j] != vL[j]) {
										maybe = vL[j] * (tL - ttry) / ((vtry[j] - vL[j]) * delta);
										if (maybe < 0 || maybe > 1)
											maybe = .5;
									} else
										maybe = .5;
								} else {
									// Regula falsi fraction from the left end: vL=-1 and vR=3 give
									// 0.25 of delta.
									maybe = -vL[j] / (vR[j] - vL[j]);
								}
								// The smallest fraction over all crossing events is kept so the
								// earliest zero stays in the bracket.
								if (maybe < change) {
									change = maybe;
								}
							}
						}
						change = change * Math.abs(delta);
						// Keeps ttry at least tol/2 inside both ends, so every pass shrinks the
						// bracket.
						change = Math.max(.5 * tol, Math.min(change, Math.abs(delta) - .5 * tol));
						ttry = tL + tdir * change; // Choose left/right ttry
					} // 			if truefalse
					ytry = ntrpfcn.yinterp(ttry, t, y, tnew, ynew, varargin);
					vtry = evt.value(ttry, ytry);
				} // if abs(delta) <= tol

				// Keep the part of the bracket that holds the sign change:
				// 		either between left and try, or between try and right
				nCrossings = 0;
				for (int i = 0; i < n; i++) {
					indzc[i] = Math.signum(vL[i]) != Math.signum(vtry[i]) & direction[i] * (vtry[i] - vL[i]) >= 0;
					if (indzc[i])
						nCrossings++;
				}

				// The crossing lies between tL and ttry, so ttry becomes the right end and the old
				// right end becomes the try point.
				if (nCrossings > 0) { // Sign change between try & left.
					// Put right interval end at ttry.
					double tswap = tR; // swap (tR, vR) = (ttry, vtry)
					tR = ttry;
					ttry = tswap;
					double[] yswap = yR.clone();
					yR = ytry.clone();
					ytry = yswap.clone();
					double[] vswap = vR.clone();
					vR = vtry.clone();
					vtry = vswap.clone();
					// When the same end moves twice, halving the stale opposite value pulls the
					// next estimate toward it and keeps the bracket from stalling on one side.
					if (lastmoved == 2) {
						// Right end moved twice in a row: halve the
						// left values to speed up convergence.
						for (int i = 0; i < n; i++) {
							double maybe = .5 * vL[i];
							if (Math.abs(maybe) >= rmin) {
								vL[i] = maybe;
							}
						}
					}
					lastmoved = 2;
				} else { // Sign change between try & right.
					// Put left interval end at ttry.
					double tswap = tL; // swap (tL, vL) = (ttry, vtry)
					tL = ttry;
					ttry = tswap;
					double[] yswap = yL.clone();
					yL = ytry.clone();
					ytry = yswap.clone();
					double[] vswap = vL.clone();
					vL = vtry.clone();
					vtry = vswap.clone();
					if (lastmoved == 1) {
						for (int i = 0; i < n; i++) {
							double maybe = .5 * vR[i];
							if (Math.abs(maybe) >= rmin) {
								vR[i] = maybe;
							}
						}
					}
					lastmoved = 1;
				}
			}
		} //end outer loop
	}

}
