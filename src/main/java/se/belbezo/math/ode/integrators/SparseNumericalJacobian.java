/*
 * Estimates a sparse Jacobian of an ODE's right-hand side by forward differences. All columns of a
 * group are perturbed in one evaluation, and the differences are written back only at the
 * pattern's nonzeros. Per-component factors in fac persist between calls: columns whose
 * differences are at roundoff level are retried with a larger step, and fac is grown or shrunk for
 * the next call. The stop flag makes dFdy return -1 without storing a matrix.
 */
package se.belbezo.math.ode.integrators;

import org.la4j.matrix.functor.MatrixProcedure;
import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.common.ArrayUtil;
import se.belbezo.math.ode.ODE;

public class SparseNumericalJacobian implements INumericalJacobian<SparseMatrix> {

	/**
	 * Keeps the largest absolute value visited and stores that entry's row index i in col; the
	 * first of equal values wins, so call reset before each column.
	 */
	public static class DifMaxCounter implements MatrixProcedure {

		public int col;
		public double max;

		public void reset() {
			this.col = 0;
			this.max = 0.0;
		}

		@Override
		public void apply(int i, int j, double value) {
			value = Math.abs(value);
			if (value > this.max) {
				this.col = i;
				this.max = value;
			}
		}

	}

	/**
	 * Five-state demo system in which each derivative is a product of two states, matching the two
	 * nonzeros per row of the pattern in main.
	 */
	public static class Rigid implements ODE {

		@Override
		public double[] feval(double t, double[] y) {
			double[] x = new double[y.length];
			x[0] = y[1] * y[2];
			x[1] = -y[0] * y[2];
			x[2] = -0.5 * y[0] * y[3];
			x[3] = y[2] * y[4];
			x[4] = y[4] * y[1];
			return x;
		}

		@Override
		public void outputFcn(double t, double[] x) {
		}

		@Override
		public void acceptedFcn(double t, double[] x) {
		}

	}

	// Constants used in the step size control
	public static final double eps = Math.ulp(1.0);
	/**
	 * Since eps is below one, a larger exponent gives a smaller threshold, so br < bl < bu; a
	 * column difference at or below br times its scale counts as roundoff.
	 */
	public static final double br = Math.pow(eps, 0.875);
	public static final double bl = Math.pow(eps, 0.75);
	public static final double bu = Math.pow(eps, 0.25);

	public static final double facmin = Math.pow(eps, 0.78);
	public static final double facmax = 0.1;

	/**
	 * Relative step per component, starting at sqrt(eps), about 1.49e-8, and changed in place by
	 * dFdy; getFac exposes this same array.
	 */
	private double[] fac;

	private final SparseMatrix pattern;
	/**
	 * Group number per column, counting from 1; 0 means the column is not perturbed. Columns in
	 * one group must not share a pattern row, or their changes merge into a single difference.
	 */
	private final int[] grouping;

	private SparseMatrix jacobian;
	private ODE ode;

	private final int numberOfStates;

	private final int numberOfFunctionArguments;

	protected boolean stopFlag;

	public SparseNumericalJacobian(ODE ode, int ny, int nF, SparseMatrix pattern, int[] grouping) {
		this.ode = ode;
		this.fac = ArrayUtil.create(Math.sqrt(eps), nF);
		this.numberOfStates = ny;
		this.numberOfFunctionArguments = nF;
		this.pattern = pattern;
		this.grouping = grouping;
	}

	public int getNumberOfStates() {
		return this.numberOfStates;
	}

	public int getNumberOfFunctionArguments() {
		return this.numberOfFunctionArguments;
	}

	public double[] getFac() {
		return this.fac;
	}

	public void setFac(double[] fac) {
		this.fac = fac;
	}

	public ODE getOde() {
		return this.ode;
	}

	public void setOde(ODE ode) {
		this.ode = ode;
	}

	@Override
	public SparseMatrix getJacobian() {
		return this.jacobian;
	}

	protected void setJacobian(SparseMatrix jacobian) {
		this.jacobian = jacobian;
	}

	public boolean isStopFlag() {
		return this.stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	/**
	 * Expects F to be the right-hand side at (t, y) and thresh to be a per-state lower bound on
	 * scale; returns the number of feval calls made, or -1 on stop.
	 */
	@Override
	public int dFdy(double t, double[] y, double[] F, double[] thresh) {
		ODE ode = getOde();
		double[] fac = getFac();
		SparseMatrix columnPattern = this.pattern;
		int[] columnGrouping = this.grouping;
		int nfcalls = 0, ny = getNumberOfStates(), nF = getNumberOfFunctionArguments();
		double[] yscale = new double[ny];
		double[] del = new double[ny];

		if (this.stopFlag) {
			return -1;
		}

		// Compute the increments for the finite differences
		for (int i = 0; i < ny; i++) {
			// The floor at thresh gives near-zero states a step too; with y = 5 and thresh = 0.01
			// the step is 5 times 1.49e-8, about 7.45e-8.
			yscale[i] = Math.max(Math.abs(y[i]), thresh[i]);
			// (y + step) - y is the step that can actually be represented at y, and it can round
			// to zero.
			double deliTmp = ((y[i]) + fac[i] * yscale[i]) - y[i];
			// deliTmp may be zero
			if (deliTmp == 0) {
				// Grow fac 100-fold, capped at facmax, until the step is nonzero; once fac reaches
				// 0.1, use thresh itself as the step.
				do {
					if (fac[i] < 0.1) {
						fac[i] = Math.min(100 * fac[i], facmax);
					} else {
						deliTmp = thresh[i];
						break;
					}
					deliTmp = ((y[i]) + fac[i] * yscale[i]) - y[i];
				} while (deliTmp == 0);
			}
			if (nF == ny) {
				// F is vector valued and both y and F are ny-by-1
				if (Math.signum(F[i]) >= 0) {
					deliTmp = Math.abs(deliTmp);
				} else {
					deliTmp = -Math.abs(deliTmp);
				}
			}
			del[i] = deliTmp;
		}

		if (this.stopFlag) {
			return -1;
		}

		int[] nzcols = findNonZeroColumns(columnGrouping);
		int ng = ArrayUtil.max(columnGrouping);
		double[][] ydel = new double[ng][];
		for (int i = 0; i < ng; i++) {
			ydel[i] = y.clone();
		}

		// Perturb all columns of a group at once
		for (int j = 0; j < nzcols.length; j++) {
			int c = nzcols[j];
			int r = columnGrouping[c] - 1;
			ydel[r][c] += del[c];
		}

		double[][] Fdel = new double[ng][nF];
		for (int j = 0; j < ng; j++) {
			Fdel[j] = ode.feval(t, ydel[j]);
		}
		nfcalls = ng;

		if (this.stopFlag) {
			return -1;
		}

		// Convert groups to columns
		final SparseMatrix Fdiff = (SparseMatrix) columnPattern.copy();
		// Entry (i, j) takes row i of the evaluation for j's group minus F[i]; entries outside the
		// pattern stay absent.
		columnPattern.eachNonZero(new MatrixProcedure() {

			@Override
			public void apply(int i, int j, double value) {
				double fdel = Fdel[columnGrouping[j] - 1][i];
				double fvalue = F[i];
				Fdiff.set(i, j, fdel - fvalue);
			}
		});

		if (this.stopFlag) {
			return -1;
		}

		final SparseMatrix dFdy = (SparseMatrix) Fdiff.copy();
		dFdy.eachNonZero(new MatrixProcedure() {

			@Override
			public void apply(int i, int j, double value) {
				dFdy.set(i, j, value / del[j]);
			}
		});

		// Find the largest element in each column
		double[] Difmax = new double[ny];
		int[] Rowmax = new int[ny];
		DifMaxCounter counter = new DifMaxCounter();
		for (int i = 0; i < ny; i++) {
			counter.reset();
			Fdiff.eachNonZeroInColumn(i, counter);
			Difmax[i] = counter.max;
			Rowmax[i] = counter.col;
		}

		// Find the function values and perturbed function values at the rows of
		// the largest differences
		double[] absFdelRm = new double[ny];
		for (int i = 0; i < ny; i++) {
			absFdelRm[i] = columnGrouping[i] > 0 ? Math.abs(Fdel[columnGrouping[i] - 1][Rowmax[i]]) : 0.0;
		}

		double[] absFvalue = new double[nF];
		double[] absFvalueRm = new double[ny];
		for (int i = 0; i < nF; i++) {
			absFvalue[i] = Math.abs(F[i]);
		}
		for (int i = 0; i < ny; i++) {
			absFvalueRm[i] = Math.abs(F[Rowmax[i]]);
		}

		// Select the columns whose increments should be checked
		boolean[] j = new boolean[ny];
		boolean anyJ = false;
		// A column is checked if its group is positive and either F and perturbed F are both
		// nonzero at its row of largest difference, or it showed no difference at all.
		for (int i = 0; i < ny; i++) {
			j[i] = (((absFdelRm[i] != 0) && (absFvalueRm[i] != 0)) || (Difmax[i] == 0.0)) &&
					columnGrouping[i] > 0;
			anyJ = anyJ || j[i];
		}

		if (this.stopFlag) {
			return -1;
		}

		if (!anyJ) {
			setJacobian(dFdy);
			return nfcalls;
		}

		// Adjust fac for the next Jacobian evaluation

		double[] ydel1dim = y.clone();
		double del1dim = 0;

		double[] Fscale = new double[ny];
		for (int i = 0; i < ny; i++) {
			Fscale[i] = Math.max(absFdelRm[i], absFvalueRm[i]);
		}

		for (int k = 0; k < ny; k++) {
			if (this.stopFlag) {
				return -1;
			}

			if (!j[k]) {
				continue;
			}

			// The difference is at roundoff level: retry the column with a larger increment
			if (Difmax[k] <= br * Fscale[k]) {
				// The retry factor is sqrt(fac) capped at facmax, so 1e-8 becomes 1e-4; the retry
				// is skipped if that leaves fac unchanged or if the step rounds to zero.
				double tmpfac = Math.min(Math.sqrt(fac[k]), facmax);
				del1dim = ((y[k]) + tmpfac * yscale[k]) - y[k];
				if (tmpfac != fac[k] & del1dim != 0) {
					if (nF == ny) {
						// F is vector valued and both y and F are ny-by-1
						if (F[k] >= 0) {
							del1dim = Math.abs(del1dim);
						} else {
							del1dim = -Math.abs(del1dim);
						}
					}
					ydel1dim[k] = y[k] + del1dim;
					double[] fdel = ode.feval(t, ydel1dim);
					nfcalls++;
					ydel1dim[k] = y[k];

					double[] fdiff = new double[nF], tmp = new double[nF];
					for (int i = 0; i < nF; i++) {
						fdiff[i] = (fdel[i]) - F[i];
						tmp[i] = fdiff[i] / del1dim;
					}
					double difmax = Math.abs(fdiff[0]);
					int rowmax = 0;
					double tmpnorm = Math.abs(tmp[0]);
					for (int i = 1; i < nF; i++) {
						if (Math.abs(fdiff[i]) > difmax) {
							difmax = Math.abs(fdiff[i]);
							rowmax = i;
						}
						if (Math.abs(tmp[i]) > tmpnorm) {
							tmpnorm = Math.abs(tmp[i]);
						}
					}

					// Only use the new column if it is not smaller than the old one
					counter.reset();
					dFdy.eachNonZeroInColumn(k, counter);
					double dFdyKnorm = counter.max;
					// The retried column is kept only if tmpfac times its largest slope is not
					// below the current column's largest entry; it is then written only at the
					// pattern's nonzeros.
					if (tmpfac * tmpnorm >= dFdyKnorm) {
						final double[] tmpFinal = tmp;
						columnPattern.eachNonZeroInColumn(k, new MatrixProcedure() {

							@Override
							public void apply(int i, int j, double value) {
								dFdy.set(i, j, tmpFinal[i]);
							}
						});
						double fscale = Math.max(Math.abs(fdel[rowmax]), absFvalue[rowmax]);
						if (difmax <= bl * fscale) {
							// Difference still small: increase fac
							fac[k] = Math.min(10 * tmpfac, facmax);
						} else if (difmax > bu * fscale) {
							// Difference large: decrease fac
							fac[k] = Math.max(0.1 * tmpfac, facmin);
						} else {
							fac[k] = tmpfac;
						}
					}
				}
			}
		}

		// Increase fac where the difference is small but above roundoff
		for (int k = 0; k < ny; k++) {
			// These tests use the first-pass Difmax. A column retried above had Difmax at most br
			// times Fscale, and because br < bl < bu it matches neither test.
			if (j[k] && Difmax[k] > br * Fscale[k] &&
					Difmax[k] <= bl * Fscale[k]) {
				fac[k] = Math.min(10 * fac[k], facmax);
			}
		}

		// Decrease fac where the difference is large
		for (int k = 0; k < ny; k++) {
			if (j[k] && Difmax[k] > bu * Fscale[k]) {
				fac[k] = Math.max(0.1 * fac[k], facmin);
			}
		}
		// The matrix is stored only here or at the early return; a stop returns -1, and
		// getJacobian keeps the previous matrix.
		setJacobian(dFdy);
		return nfcalls;
	}

	private static int[] findNonZeroColumns(int[] g) {
		int nz = 0;
		for (int i = 0; i < g.length; i++) {
			if (g[i] > 0) {
				nz++;
			}
		}
		int[] nonZero = new int[nz];
		nz = 0;
		for (int i = 0; i < g.length; i++) {
			if (g[i] > 0) {
				nonZero[nz++] = i;
			}
		}
		return nonZero;
	}

	public static void main(String[] args) {

		Rigid ode = new Rigid();

		double[][] S_full = new double[][] {
				{ 0, 1, 1, 0, 0 },
				{ 1, 0, 1, 0, 0 },
				{ 1, 0, 0, 1, 0 },
				{ 0, 0, 1, 0, 1 },
				{ 0, 1, 0, 0, 1 } };
		SparseMatrix S = new CCSMatrix(S_full);
		int[] g = new int[] { 1, 1, 2, 2, 3 };
		double[] thresh = new double[] { 0.01, 0.01, 0.01, 0.01, 0.01 };
		double[] y0 = new double[] { 5, 10, 15, 20, 25 };
		double[] Fvalue = ode.feval(0.0, y0);
		double[] Fargs = new double[] { 3, 16, 11, 24, 35 };

		SparseNumericalJacobian numjac = new SparseNumericalJacobian(ode, y0.length, y0.length, S, g);
		numjac.dFdy(0.0, y0, Fvalue, thresh);
		System.out.println(numjac.getJacobian());

	}

	@Override
	public void setStopFlag(Boolean stopFlag) {
		// A null argument counts as false.
		this.stopFlag = Boolean.TRUE.equals(stopFlag);
	}

	@Override
	public void setODE(ODE ode) {
		this.ode = ode;
	}

	@Override
	public ODE getODE() {
		return this.ode;
	}

}
