package se.belbezo.math.umfpack;

import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcs;
import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcsn;
import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcss;
import edu.emory.mathcs.csparsej.tdouble.Dcs_ipvec;
import edu.emory.mathcs.csparsej.tdouble.Dcs_lsolve;
import edu.emory.mathcs.csparsej.tdouble.Dcs_lu;
import edu.emory.mathcs.csparsej.tdouble.Dcs_sqr;
import edu.emory.mathcs.csparsej.tdouble.Dcs_usolve;

import se.belbezo.math.ode.SolverException;

/** Sparse LU solver (CSparse, through csparsej): column ordering by AMD of A'*A and
 * a relaxed pivot tolerance of 0.1, as UMFPACK does. The factorization is kept for many solves.
 */
public class UMF extends AbstractLinearSystemSolver {
    private final int order;
    private final double tol;
    private Dcss symbolic;
    private Dcsn numeric;

    public UMF() {
        this(2, 0.1);
    }

    /**
     * @param order CSparse fill-reducing ordering: 0 natural, 1 AMD of A+A', 2 AMD of A'*A without dense rows, 3 AMD of A'*A.
     * @param tol Pivot tolerance: a diagonal entry is kept as pivot if at least tol times the largest in its column.
     */
    protected UMF(int order, double tol) {
        this.order = order;
        this.tol = tol;
    }

    @Override
    public void factorize(int n, int[] Ap, int[] Ai, double[] Ax) throws SolverException {
        Dcs A = new Dcs();
        A.m = n;
        A.n = n;
        A.p = Ap;
        A.i = Ai;
        A.x = Ax;
        A.nzmax = Ap[n];
        A.nz = -1;
        symbolic = Dcs_sqr.cs_sqr(order, A, false);
        numeric = symbolic == null ? null : Dcs_lu.cs_lu(A, symbolic, tol);
        if (numeric == null)
            throw new SolverException("Sparse LU failed: the matrix is singular");
    }

    @Override
    public double[] solve(double[] b) {
        int n = b.length;
        double[] x = new double[n];
        double[] y = new double[n];
        Dcs_ipvec.cs_ipvec(numeric.pinv, b, x, n);
        Dcs_lsolve.cs_lsolve(numeric.L, x);
        Dcs_usolve.cs_usolve(numeric.U, x);
        Dcs_ipvec.cs_ipvec(symbolic.q, x, y, n);
        return y;
    }

    @Override
    public void free() {
        symbolic = null;
        numeric = null;
    }
}
