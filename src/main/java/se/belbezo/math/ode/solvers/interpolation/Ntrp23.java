/*
 * Interpolates the solution and derivative inside a step from the stage slopes f and a Jama
 * coefficient matrix BI, measuring each time as s = (tinterp - t)/h from the step start t. Callers
 * pass h, f with one row per stage, BI and an index list of non-negative components. The solution
 * is y plus h times the transpose of f times BI times the rows s, s^2 and s^3. The derivative uses
 * the rows 1, 2s and 3s^2 instead. Listed components are clamped in the solution and zeroed in the
 * derivative where the solution is negative.
 */
package se.belbezo.math.ode.solvers.interpolation;

import Jama.Matrix;

import java.util.Arrays;

import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp23 extends AbstractNtrp {
	
	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		double h = (Double) varargin[0];
		double[][] f = (double[][]) varargin[1];
		Matrix BI = (Matrix) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];	
		double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, h, f, BI);
		nonNegativeSolution(yinterp, idxNonNegative, yinterp);
		return yinterp;
	}
	
	private double[][] yinterpNegative(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, double h, double[][] f, Matrix BI) {
		// Length of solution vector
		int neq = y.length;

		// Number of interpolation points.
		int ntinterp = tinterp.length;

		// Interpolated solution, one row per interpolation point.
		double[][] yinterp = new double[ntinterp][];

		// Normalized distance of interpolation points with respect to the time
		// interval.
		double[] s = new double[ntinterp];

		for (int i = 0; i < ntinterp; i++) {
			// s is measured from the step start, e.g. t = 1, h = 0.2 and tinterp = 1.1 give s =
			// 0.5.
			s[i] = (tinterp[i] - t) / h;
			yinterp[i] = Arrays.copyOf(y, neq);
		}

		double[][] cumprodS = new double[3][ntinterp];
		cumprodS[0] = s.clone();

		// Rows of cumprodS are s, s^2 and s^3; s = 0.5 gives 0.5, 0.25 and 0.125.
		for (int i = 1; i < 3; i++) {
			cumprodS[i] = cumprodS[i - 1].clone();

			for (int j = 0; j < ntinterp; j++) {
				cumprodS[i][j] *= s[j];
			}
		}

		// f transposed is neq by stages, BI must be stages by 3 and cumprodS is 3 by ntinterp, so
		// the product is neq by ntinterp and is transposed to one row per point.
		Matrix f_mat = new Matrix(f).transpose();
		Matrix cumprodS_mat = new Matrix(cumprodS);

		// yinterp = yinterp + h*(f_mat*BI*cumprodS_mat)';
		yinterp = (new Matrix(yinterp).plus(f_mat.times(BI.times(h))
				.times(cumprodS_mat).transpose())).getArray();
		
		return yinterp;
	}

	/**
	 * Clamps listed components to at least zero; with the same array as source and target this is
	 * in place, and a null list does nothing.
	 */
	private void nonNegativeSolution(double[][] refinterp,
			int[] idxNonNegative, double[][] nninterp) {
		if (idxNonNegative != null) {
			for (int i = 0; i < refinterp.length; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					nninterp[i][idxNonNegative[j]] = Math.max(0,
							refinterp[i][idxNonNegative[j]]);
				}
			}
		}
	}

	@Override
	public double[][] ypinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		double h = (Double) varargin[0];
		double[][] f = (double[][]) varargin[1];
		Matrix BI = (Matrix) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];
		int ntinterp = tinterp.length;
		double[] s = new double[ntinterp];

		for (int i = 0; i < ntinterp; i++) {
			s[i] = (tinterp[i] - t) / h;
		}

		// Rows 1, 2s and 3s^2 are the s-derivatives of s, s^2 and s^3. The factor 1/h from ds/dt
		// cancels the h of the solution formula, so no h appears; s = 0.5 gives 1, 1 and 0.75.
		double[][] cumprodS = new double[3][ntinterp];
		cumprodS[0] = new double[ntinterp];
		Arrays.fill(cumprodS[0], 1d);

		cumprodS[1] = s.clone();

		for (int i = 0; i < ntinterp; i++) {
			cumprodS[1][i] *= 2d;
		}

		cumprodS[2] = s.clone();
		for (int i = 0; i < ntinterp; i++) {
			// s times 1.5 times 2s gives 3s^2.
			cumprodS[2][i] *= 1.5 * cumprodS[1][i];
		}

		double[][] ypinterp = new Matrix(f).transpose().times(BI).times(new Matrix(cumprodS)).transpose().getArray();
		double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, h, f, BI);
		
		// Derivative components are zeroed where the interpolated solution is negative.
		if (idxNonNegative != null) {
			for (int i = 0; i < yinterp.length; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					if (yinterp[i][idxNonNegative[j]] < 0)
						ypinterp[i][idxNonNegative[j]] = 0;

				}
			}
		}

		return ypinterp;
	}

}
