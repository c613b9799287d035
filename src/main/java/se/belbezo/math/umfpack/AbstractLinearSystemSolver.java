package se.belbezo.math.umfpack;

import se.belbezo.math.ode.SolverException;

/** Shared part of the linear system solvers: a dense matrix is handed on to the compressed-column factorization.
 */
public abstract class AbstractLinearSystemSolver implements ILinearSystemSolver {
	@Override
	public void factorize(double[][] A) throws SolverException {
		int n = A.length;
		int[] Ap = new int[n + 1];
		for (int j = 0; j < n; j++) {
			Ap[j + 1] = Ap[j];
			for (int i = 0; i < n; i++) {
				if (A[i][j] != 0) Ap[j + 1]++;
			}
		}
		int[] Ai = new int[Ap[n]];
		double[] Ax = new double[Ap[n]];
		for (int j = 0, k = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				if (A[i][j] != 0) {
					Ai[k] = i;
					Ax[k++] = A[i][j];
				}
			}
		}
		factorize(n, Ap, Ai, Ax);
	}
}
