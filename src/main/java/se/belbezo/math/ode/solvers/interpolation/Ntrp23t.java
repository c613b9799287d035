/*
 * Evaluates a cubic between the accepted points (t, y) and (tnew, ynew), and its time derivative,
 * at the requested times. The first three args give the step h and the slope vectors z and znew,
 * which are measured per unit of s = (tint - t) / h. Optional non-negativity indices clamp those
 * solution components at zero and zero their derivatives wherever the unclamped cubic goes
 * negative.
 */
package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp23t extends AbstractNtrp {
	@Override
	public double[][] yinterp(double[] tint, double t, double[] y,
							  double tnew, double[] ynew, Object... args)
	{//% Cubic output scheme using the solution and its derivative at t and tnew.
		//% Arguments: h, z, znew, idxNonNegative
		final double h  = (Double) args[0];
		final double[] z = (double[]) args[1];
		final double[] znew = (double[]) args[2];
		final int[] idxNonNegative = (int[]) args[3];

		// The cubic is built unrestricted first, then clamped in place, so yint serves as both
		// source and target.
		final double[][] yint = yinterpNegative(tint, t, y, tnew, ynew, h, z, znew);
		nonNegativeSolution(yint, idxNonNegative, yint);

		return yint;
	}

	private double[][] yinterpNegative(double[] tint, double t, double[] y,
									   double tnew, double[] ynew,
									   double h, double[] z, double[] znew)
	{//% Unrestricted cubic interpolant in s = (tint - t) / h
		final int neq = y.length;
		final double[][] yint = new double[tint.length][neq];
		final double[] v1 = new double[neq];
		final double[] v2 = new double[neq];
		for (int i = 0; i < neq; i++) {
			// With these differences the cubic equals ynew at s = 1 and has slope znew there; for
			// example, 1 + z + 3v1 - v2 + v2 - 2v1 reduces to y + z + v1 = ynew.
			v1[i] = ynew[i] - y[i] - z[i];
			v2[i] = znew[i] - z[i];
		}
		for (int i = 0; i < tint.length; i++) {
			final double s = (tint[i] - t) / h;
			final double s2 = s * s;
			final double s3 = s * s2;
			for (int j = 0; j < neq; j++) {
				// For example, with y = 0, z = 1, ynew = 2 and znew = 1, v1 = 1 and v2 = 0, so s =
				// 0.5 gives 0.5 + 0.75 - 0.25 = 1.
				yint[i][j] = y[j] + z[j] * s + (3 * v1[j] - v2[j]) * s2 + (v2[j] - 2 * v1[j]) * s3;
			}
		} //%for loop
		return yint;
	}

	/**
	 * Each listed component is read and then written once, so passing the same array as source and
	 * target is fine; a null index array leaves every value as is.
	 */
	private void nonNegativeSolution(double[][] refinterp, int[] idxNonNegative, double[][] nninterp) {
		if (idxNonNegative != null) {
			for (int i = 0; i < refinterp.length; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					nninterp[i][idxNonNegative[j]] = Math.max(0, refinterp[i][idxNonNegative[j]]);
				}
			}
		}
	}

	@Override
	public double[] ypinterp(double tinterp, double t, double[] y,
			   double tnew, double[] ynew, Object... args)
	{
		// Wraps the single time in a one-element array and returns the only row.
		final double[][] tmp = ypinterp(new double[]{tinterp}, t, y, tnew, ynew, args);
		return tmp[0];
	}

	@Override
	public double[][] ypinterp(double[] tint, double t, double[] y,
			   double tnew, double[] ynew, Object... args)
	{//% Derivative of the cubic interpolant; set to 0 where a non-negative
		//% component of the interpolated solution is negative.
		final double h  = (Double) args[0];
		final double[] z = (double[]) args[1];
		final double[] znew = (double[]) args[2];
		final int[] idxNonNegative = (int[]) args[3];

		final int neq = y.length;
		final double[][] ypint = new double[tint.length][neq];
		final double[] v1 = new double[neq];
		final double[] v2 = new double[neq];
		final double[] zh = new double[neq];
		for (int i = 0; i < neq; i++) {
			v1[i] = ynew[i] - y[i] - z[i];
			v2[i] = znew[i] - z[i];
			zh[i] = z[i] / h;
		}
		for (int i = 0; i < tint.length; i++) {
			final double s = (tint[i] - t) / h;
			final double s2 = s * s;
			for (int j = 0; j < neq; j++) {
				// The t-derivative is the s-derivative divided by h, so at s = 0 this gives z / h.
				ypint[i][j] = zh[j] + 2 / h * (3 * v1[j] - v2[j]) * s +
						3 / h * (v2[j] - 2 * v1[j]) * s2;
			}
		} //%for loop
		// The unclamped cubic decides where the slope is zeroed; the clamped values would be zero,
		// never negative, and could not show it.
		final double[][] yinterp = yinterpNegative(tint, t, y, tnew, ynew, h, z, znew);
		if (idxNonNegative != null) {
			for (int i = 0; i < yinterp.length; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					if (yinterp[i][idxNonNegative[j]] < 0) {
						ypint[i][idxNonNegative[j]] = 0;
					}
				}
			}
		}
		return ypint;
	}
}
