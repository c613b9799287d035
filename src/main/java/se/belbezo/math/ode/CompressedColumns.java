package se.belbezo.math.ode;

import org.la4j.matrix.sparse.CCSMatrix;

import se.belbezo.math.umfpack.ILinearSystemSolver;

/** The compressed-column arrays of a la4j CCSMatrix, read through its public API.
 */
public class CompressedColumns {
    /** Column pointers (length columns+1). */
    public final int[] Ap;
    /** Row indices of the nonzeros, column by column. */
    public final int[] Ai;
    /** Values of the nonzeros. */
    public final double[] Ax;

    public CompressedColumns(CCSMatrix A) {
        int n = A.columns();
        Ap = new int[n + 1];
        for (int j = 0; j < n; j++) {
            final int[] count = {0};
            A.eachNonZeroInColumn(j, (i, jj, v) -> count[0]++);
            Ap[j + 1] = Ap[j] + count[0];
        }
        Ai = new int[Ap[n]];
        Ax = new double[Ap[n]];
        final int[] k = {0};
        for (int j = 0; j < n; j++) {
            A.eachNonZeroInColumn(j, (i, jj, v) -> {
                Ai[k[0]] = i;
                Ax[k[0]++] = v;
            });
        }
    }

    /** Factorizes the square matrix A with the solver. */
    public static void factorize(ILinearSystemSolver solver, CCSMatrix A) throws SolverException {
        CompressedColumns c = new CompressedColumns(A);
        solver.factorize(A.columns(), c.Ap, c.Ai, c.Ax);
    }
}
