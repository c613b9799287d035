package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

//% Dense output for the Dormand-Prince 8(5,3) method
public class Ntrp853 extends AbstractNtrp {
	/**
	 * Negative components listed in idxNonNegative become 0 in place. A null index array leaves
	 * every value as computed.
	 */
	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y,
			  double tnew, double[] ynew, Object... args)
	{
		// We call yinterpNegative(refinterp) to first evaluate the interpolation;
		// if idxNonNegative is given, do nonNegativeSolution() on the refinterp
		// which is the non-negativity restricted interp
		//
		// no saturation limits are applied here
		final double h = (Double) args[0];
		final double[][] yCont_dop853 = (double[][]) args[1];
		final int[] idxNonNegative = (int[]) args[2];

		final double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, h, yCont_dop853);
		nonNegativeSolution(yinterp, idxNonNegative, yinterp);

		return yinterp;
	}

	/**
	 * Nested form in S and S1 = 1 - S. yCont_dop853 needs at least eight rows of length neq or
	 * more. At S = 0 the value is row 0, and at S = 1 it is row 0 plus row 1.
	 */
	private double[][] yinterpNegative(double[] tinterp, double t, double[] y, double tnew, double[] ynew, double h, final double[][] yCont_dop853) {
		final int ntinterp = tinterp.length;
		final double[][] yinterp = new double[ntinterp][y.length];

		for (int i = 0; i < ntinterp; i++) {
			final double S = (tinterp[i] - t) / h;
			final double S1 = 1 - S;
			for (int j = 0; j < y.length; j++) {
				final double ConPar = yCont_dop853[4][j] + S * (yCont_dop853[5][j] + S1 * (yCont_dop853[6][j] + S * yCont_dop853[7][j]));
				yinterp[i][j] = yCont_dop853[0][j] + S * (yCont_dop853[1][j] + S1 * (yCont_dop853[2][j] + S * (yCont_dop853[3][j] + S1 * ConPar)));
			}
		}
		return yinterp;
	}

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
	public double[][] ypinterp(double[] tinterp, double t, double[] y,
			  double tnew, double[] ynew, Object... args)
	{
		// Derivative interpolation is not provided.
		return null;
	}
}
