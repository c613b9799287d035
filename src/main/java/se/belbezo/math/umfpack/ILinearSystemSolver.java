package se.belbezo.math.umfpack;

import se.belbezo.math.ode.SolverException;

/** Solver of a linear system A*x=b: factorize A once, then solve for as many right-hand sides as needed.
 */
public interface ILinearSystemSolver {
	/** Factorizes the n x n matrix A given in compressed-column form.
	 * @param n Order of A.
	 * @param Ap Column pointers (length n+1).
	 * @param Ai Row indices of the nonzeros.
	 * @param Ax Values of the nonzeros.
	 */
	void factorize(int n, int[] Ap, int[] Ai, double[] Ax) throws SolverException;

	/** Factorizes the dense matrix A. */
	void factorize(double[][] A) throws SolverException;

	/** Solves A*x=b with the last factorization.
	 * @param b Right-hand side.
	 * @return x.
	 */
	double[] solve(double[] b);

	/** Releases the factorization. */
	void free();
}
