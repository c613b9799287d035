/*
 * Interpolates the solution and its derivative at times measured from tnew, using difference
 * vectors phi and step sizes psi. Callers pass, in order, klast, phi, psi and an index list of
 * components to keep non-negative; the first klast+1 rows of phi are used. yinterpNegative
 * produces the raw solution, after which listed components are clamped at zero. The derivative
 * uses a simpler weight recurrence and is zeroed wherever the raw solution is negative.
 */
package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp113 extends AbstractNtrp {

	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		int klast = (Integer) varargin[0];
		double[][] phi = (double[][]) varargin[1];
		double[] psi = (double[]) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];		
		double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, klast, phi, psi);
		nonNegativeSolution(yinterp, idxNonNegative, yinterp);
		return yinterp;
	}
	
	private double[][] yinterpNegative(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, int klast, double[][] phi, double[] psi) {
		int neq = ynew.length;
		int ntinterp = tinterp.length;
		double[][] yinterp = new double[ntinterp][];
		// ki terms are summed; because w has 13 entries and the recurrence reads w[ki-j], klast
		// can be at most 12.
		int ki = klast + 1;
		for (int k = 0; k < ntinterp; k++) {
			double hi = tinterp[k] - tnew;
			// w is rebuilt for each point because the recurrence overwrites it in place; g[j] is
			// its first entry after j passes.
			double[] w = { 1, 0.5, 1. / 3, 0.25, 0.2, 1. / 6, 1. / 7, 1. / 8,
					1. / 9, 0.1, 1. / 11, 1. / 12, 1. / 13 };
			double[] g = new double[ki];
			double[] rho = new double[ki];
			g[0] = 1;
			rho[0] = 1;
			double term = 0;
			for (int j = 1; j < ki; j++) {

				// Example with hi = -0.5 and psi[0] = 1: gamma = eta = -0.5, and w[0] becomes
				// -0.5*1 + 0.5*0.5 = -0.25. So g[1] = -0.25, and the point gets ynew + hi*(phi[0]
				// - 0.25*phi[1]).
				double gamma = (hi + term) / psi[j - 1];
				double eta = hi / psi[j - 1];
				for (int i = 0; i < ki - j; i++) {
					w[i] = gamma * w[i] - eta * w[i + 1];
				}
				g[j] = w[0];
				rho[j] = gamma * rho[j - 1];
				// term lags by one pass, so gamma for j uses psi[j-2] in its numerator and hi
				// alone for j = 1.
				term = psi[j - 1];
			}
			// Each point starts from a copy of ynew, so the sum is a correction measured from the
			// step end.
			yinterp[k] = ynew.clone();
			for (int KI = 0; KI < ki; KI++) {
				for (int j = 0; j < neq; j++) {
					yinterp[k][j] += hi * phi[KI][j] * g[KI];
				}
			}
		}
		
		return yinterp;
	}

	/**
	 * Clamps each listed component to at least zero; with the same array as source and target, as
	 * in yinterp, this is an in-place update, and a null list leaves everything unchanged.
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
	public double[] ypinterp(double tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin) {
		// Wraps the single time in a one-element array and returns the only row.
		return ypinterp(new double[] { tinterp }, t, y, tnew, ynew, varargin)[0];
	}

	@Override
	public double[][] ypinterp(double[] tinterp, double t, double[] y,
			double tnew, double[] ynew, Object... varargin) {
		int klast = (Integer) varargin[0];
		double[][] phi = (double[][]) varargin[1];
		double[] psi = (double[]) varargin[2];
		int[] idxNonNegative = (int[]) varargin[3];
		int neq = ynew.length;
		int ntinterp = tinterp.length;
		double[][] ypinterp = new double[ntinterp][neq];
		int ki = klast + 1;
		for (int k = 0; k < ntinterp; k++) {
			double hi = tinterp[k] - tnew;
			double[] rho = new double[ki];
			rho[0] = 1;
			double term = 0;
			// rho[j] multiplies rho[j-1] by (hi + psi[j-2]) / psi[j-1]; e.g. hi = -0.5 and psi[0]
			// = 1 give rho[1] = -0.5.
			for (int j = 1; j < ki; j++) {
				double gamma = (hi + term) / psi[j - 1];
				rho[j] = gamma * rho[j - 1];
				term = psi[j - 1];
			}
			for (int KI = 0; KI < ki; KI++) {
				for (int j = 0; j < neq; j++) {
					ypinterp[k][j] += phi[KI][j] * rho[KI];
				}
			}
		}
		double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, klast,
				phi, psi);
		// Derivative components are zeroed where the raw interpolated solution is negative, in
		// step with the clamp applied to the solution.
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
