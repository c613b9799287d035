/*
 * Solves dense linear systems with a Jama LU decomposition: factorize(double[][]) computes and
 * keeps the factors, solve reuses them for each right-hand side, and free drops them.
 */
package se.belbezo.math.ode;

import Jama.LUDecomposition;
import Jama.Matrix;

import se.belbezo.math.umfpack.AbstractLinearSystemSolver;

public class DenseLinearSystemSolver extends AbstractLinearSystemSolver {
	//Use Jama for the solving
	private LUDecomposition lu;
	/**
	 * Does nothing; only the dense factorize sets the factors that solve needs, so solve after
	 * free or before that call has no factors.
	 */
	@Override
	public void factorize(int n, int[] Ai, int[] Aj, double[] Ax)
			throws SolverException {

	}

	@Override
	public void factorize(double[][] Miter) throws SolverException {
		lu = new Matrix(Miter).lu();
	}

	@Override
	public double[] solve(double[] x) {
		return lu.solve(new Matrix(x, x.length)).getColumnPackedCopy();
	}

	@Override
	public void free() {
		lu=null;
	}

}
