/*
 * Interpolates the solution from a table of backward differences, measuring each time as s =
 * (tinterp - tnew)/h steps from tnew. Callers pass h, the difference rows dif, the order k, an
 * index list of non-negative components and optionally Boolean.TRUE to clamp every component.
 * Order 1 adds s times dif[0] to ynew. Higher orders weight the first k rows by running products
 * and hand them to MatrixUtil.mtxm_tpm, with the ynew copies as the output.
 */
package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp15s extends AbstractNtrp {

	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		double h = (Double) varargin[0];
		double[][] dif = (double[][]) varargin[1];
		int k = (Integer) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];
		// Only an explicit Boolean.TRUE as a fifth argument turns on clamping of every component,
		// and it takes precedence over the index list.
		boolean allAreNonNegative = varargin.length > 4
				&& Boolean.TRUE.equals(varargin[4]);
		int neq = ynew.length;
		int ntinterp = tinterp.length;
		double[][] yinterp = new double[ntinterp][];
		double[] s = new double[ntinterp];
		for (int i = 0; i < ntinterp; i++) {
			s[i] = (tinterp[i] - tnew) / h;
			yinterp[i] = ynew.clone();
		}
		if (k == 1) {
			double[] dif0 = dif[0];
			for (int i = 0; i < ntinterp; i++) {
				double si = s[i];

				for (int j = 0; j < neq; j++) {
					yinterp[i][j] += dif0[j] * si;
				}
			}
		} else {
			double[][] cumprodS = new double[k][ntinterp];
			cumprodS[0] = s.clone();
			for (int i = 1; i < k; i++) {
				cumprodS[i] = cumprodS[i - 1].clone();

				for (int j = 0; j < ntinterp; j++) {
					// Row i holds the product over m = 0..i of (s + m)/(m + 1); e.g. s = -0.5
					// gives -0.5, then -0.5*0.5/2 = -0.125, then -0.125*1.5/3 = -0.0625.
					cumprodS[i][j] *= (s[j] + i) / (i + 1);
				}
			}
			// Only the row references of the first k differences are taken, so dif is not copied
			// and any further rows are ignored.
			double[][] diftmp = new double[k][neq];
			for (int i = 0; i < k; i++) {
				diftmp[i] = dif[i];
			}
			
			MatrixUtil.mtxm_tpm(diftmp, cumprodS, yinterp);
		}

		if (allAreNonNegative) {
			for (int i = 0; i < ntinterp; i++) {
				for (int j = 0; j < neq; j++) {
					yinterp[i][j] = Math.max(0, yinterp[i][j]);
				}
			}
		} else if (idxNonNegative != null) {
			for (int i = 0; i < ntinterp; i++) {
				for (int j = 0; j < idxNonNegative.length; j++) {
					yinterp[i][idxNonNegative[j]] = Math.max(0,
							yinterp[i][idxNonNegative[j]]);
				}
			}
		}
		return yinterp;
	}

	@Override
	public double[] yinterp(double tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin) {
		double h = (Double) varargin[0];
		double[][] dif = (double[][]) varargin[1];
		int k = (Integer) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];
		boolean allAreNonNegative = varargin.length > 4
				&& Boolean.TRUE.equals(varargin[4]);
		int neq = ynew.length;
		// Single-point form of the method above, with the running products kept in one vector.
		double s = (tinterp - tnew) / h;
		double[] yinterp = ynew.clone();

		if (k == 1) {
			double[] dif0 = dif[0];
			for (int j = 0; j < neq; j++) {
				yinterp[j] += dif0[j] * s;
			}
		} else {
			double[] cumprodS = new double[k];
			cumprodS[0] = s;
			for (int i = 1; i < k; i++) {
				cumprodS[i] = cumprodS[i - 1] * (s + i) / (i + 1);
			}
			double[][] diftmp = new double[k][];
			for (int i = 0; i < k; i++) {
				diftmp[i] = dif[i];
			}
			MatrixUtil.mtxm_tpm(diftmp, cumprodS, yinterp);
		}

		if (allAreNonNegative) {
			for (int j = 0; j < neq; j++) {
				yinterp[j] = Math.max(0, yinterp[j]);
			}
		} else if (idxNonNegative != null) {
			for (int j = 0; j < idxNonNegative.length; j++) {
				int idx = idxNonNegative[j];
				yinterp[idx] = Math.max(0, yinterp[idx]);
			}
		}

		return yinterp;

	}

	@Override
	public double[][] ypinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		return null;
	}
}
