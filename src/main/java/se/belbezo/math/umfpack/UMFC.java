package se.belbezo.math.umfpack;

import edu.emory.mathcs.csparsej.tdcomplex.DZcs_common.DZcs;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_common.DZcsa;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_common.DZcsn;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_common.DZcss;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_ipvec;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_lsolve;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_lu;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_sqr;
import edu.emory.mathcs.csparsej.tdcomplex.DZcs_usolve;

import se.belbezo.math.ode.SolverException;

/** Sparse LU solver of complex systems (re + i*im)*x = b (CSparse, through csparsej), ordered and
 * pivoted as {@link UMF}. The factorization is kept for many solves.
 */
public class UMFC {
    private DZcss symbolic;
    private DZcsn numeric;

    /** Factorizes the square matrix re + i*im, given as its dense real and imaginary parts. */
    public void factorize(double[][] re, double[][] im) throws SolverException {
        int n = re.length;
        int nz = 0;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                if (re[i][j] != 0 || im[i][j] != 0) nz++;
        DZcs A = new DZcs();
        A.m = n;
        A.n = n;
        A.nzmax = nz;
        A.nz = -1;
        A.p = new int[n + 1];
        A.i = new int[nz];
        A.x = new double[2 * nz];
        for (int j = 0, k = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                if (re[i][j] != 0 || im[i][j] != 0) {
                    A.i[k] = i;
                    A.set(k++, re[i][j], im[i][j]);
                }
            }
            A.p[j + 1] = k;
        }
        symbolic = DZcs_sqr.cs_sqr(2, A, false);
        numeric = symbolic == null ? null : DZcs_lu.cs_lu(A, symbolic, 0.1);
        if (numeric == null)
            throw new SolverException("Sparse complex LU failed: the matrix is singular");
    }

    /** Solves A*x = b with the last factorization; the output arrays may be the input ones.
     * @param bre Real part of b.
     * @param bim Imaginary part of b.
     * @param xre Receives the real part of x.
     * @param xim Receives the imaginary part of x.
     */
    public void solve2(double[] bre, double[] bim, double[] xre, double[] xim) {
        int n = bre.length;
        DZcsa b = new DZcsa(n);
        DZcsa x = new DZcsa(n);
        for (int i = 0; i < n; i++)
            b.set(i, bre[i], bim[i]);
        DZcs_ipvec.cs_ipvec(numeric.pinv, b, x, n);
        DZcs_lsolve.cs_lsolve(numeric.L, x);
        DZcs_usolve.cs_usolve(numeric.U, x);
        DZcs_ipvec.cs_ipvec(symbolic.q, x, b, n);
        for (int i = 0; i < n; i++) {
            xre[i] = b.real(i);
            xim[i] = b.imag(i);
        }
    }

    /** Releases the factorization. */
    public void free() {
        symbolic = null;
        numeric = null;
    }
}
