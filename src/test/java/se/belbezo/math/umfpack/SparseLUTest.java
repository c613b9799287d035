/*
 * Checks two sparse LU solvers through ILinearSystemSolver, and the complex solver UMFC, on a
 * 4-by-4 matrix. Each right-hand side is A times a chosen vector, so a solve must return that
 * vector. A singular matrix must make factorize throw SolverException.
 */
package se.belbezo.math.umfpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import se.belbezo.math.klu.KLU;
import se.belbezo.math.ode.SolverException;

class SparseLUTest {
    // needs row exchanges: zero diagonal entries
    private static final double[][] A = {{0, 2, 1, 0}, {1, 0, 0, 3}, {3, 1, 4, 0}, {0, 0, 2, 0}};
    /**
     * These are the known solutions: each right-hand side is built from one of them, so a solve
     * must return it.
     */
    private static final double[] X = {1, 2, 3, 4};
    private static final double[] XI = {-1, 0, 2, 0.5};

    /**
     * Dense product M*x; M must be square with side x.length.
     */
    private static double[] times(double[][] M, double[] x) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++)
            for (int j = 0; j < x.length; j++)
                y[i] += M[i][j] * x[j];
        return y;
    }

    @Test
    void sparseLUSolvesRealAndComplexSystems() {
        for (ILinearSystemSolver s : new ILinearSystemSolver[] {new UMF(), new KLU()}) {
            // One factorization serves both solves that follow.
            s.factorize(A);
            assertArrayEquals(X, s.solve(times(A, X)), 1e-12);
            assertArrayEquals(XI, s.solve(times(A, XI)), 1e-12);
            // {{1,2},{2,4}} has determinant 0, so factorization must fail.
            assertThrows(SolverException.class, () -> s.factorize(new double[][] {{1, 2}, {2, 4}}));
        }
        // (A + 0.5i*I)(X + i*XI) = A*X - 0.5*XI + i*(A*XI + 0.5*X)
        double[][] im = new double[4][4];
        double[] br = times(A, X), bi = times(A, XI);
        for (int i = 0; i < 4; i++) {
            // im is 0.5*I, the imaginary part of the complex matrix.
            im[i][i] = 0.5;
            br[i] -= 0.5 * XI[i];
            bi[i] += 0.5 * X[i];
        }
        UMFC c = new UMFC();
        c.factorize(A, im);
        // The real and imaginary right-hand sides are passed in and also used as the output
        // arrays, so br and bi hold the solution afterwards.
        c.solve2(br, bi, br, bi);
        assertArrayEquals(X, br, 1e-12);
        assertArrayEquals(XI, bi, 1e-12);
    }
}
