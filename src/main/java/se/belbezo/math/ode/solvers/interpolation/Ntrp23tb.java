/*
 * Fits the parabola through the three points (t, y), (t2, y2) and (tnew, ynew) and evaluates it at
 * each requested time, then clamps the listed components at zero. No derivative output is
 * produced.
 */
package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp23tb extends AbstractNtrp {
	@Override
	public double[][] yinterp(final double[] tint, final double t, final double[] y, final double tnew, final double[] ynew, final Object... args) {
		//% Quadratic interpolation through (t, y), (t2, y2) and (tnew, ynew).
		//% Arguments: t2, y2, idxNonNegative
		final double t2  = (Double) args[0];
		final double[] y2 = (double[]) args[1];
		final int[] idxNonNegative = (int[]) args[2];

		final int neq = y.length;
		final double[][] yint = new double[tint.length][neq];

		for (int i = 0; i < tint.length; i++) {
			// These are Lagrange weights: each is 1 at its own node and 0 at the other two, so
			// tint = t2 gives a2 = 1. The three times must be distinct, or a denominator becomes
			// zero.
			final double a1 = (tint[i] - tnew) * (tint[i] - t2) / ((t - tnew) * (t - t2));
			final double a2 = (tint[i] - t) * (tint[i] - tnew) / ((t2 - t) * (t2 - tnew));
			final double a3 = (tint[i] - t) * (tint[i] - t2) / ((tnew - t) * (tnew - t2));
			for (int j = 0; j < neq; j++) {
				yint[i][j] = y[j] * a1 + y2[j] * a2 + ynew[j] * a3;
			}
		} //%for loop
		if (idxNonNegative != null) {
			for (int i = 0; i < tint.length; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					yint[i][idxNonNegative[j]] = Math.max(0, yint[i][idxNonNegative[j]]);
				}
			}
		}
		return yint;
	}

	/**
	 * Always returns null, so callers get no array here.
	 */
	@Override
	public double[][] ypinterp(final double[] tinterp, final double t, final double[] y, double tnew, final double[] ynew, final Object... args) {
		// Derivative interpolation is not provided.
		return null;
	}
}
