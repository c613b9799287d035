package se.belbezo.math.linalg;

import org.la4j.matrix.sparse.SparseMatrix;

import Jama.Matrix;

/**
 * Dense matrix and vector operations on plain Java arrays, as used by the ODE
 * solvers, the matrix exponential and the optimisers. Matrices are stored by
 * rows, double[row][column].
 */
public class MatrixUtil {

    /** Euclidean (2-)norm of a vector. */
    public static double norm(double[] x) {
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i] * x[i];
        }
        return Math.sqrt(sum);
    }

    /** Infinity norm of a vector, max |x(i)|. */
    public static double normInf(double[] x) {
        double max = 0;
        for (int i = 0; i < x.length; i++) {
            max = Math.max(max, Math.abs(x[i]));
        }
        return max;
    }

    /** Infinity norm of a matrix, the largest absolute row sum. */
    public static double normInf(double[][] A) {
        double max = 0;
        for (int i = 0; i < A.length; i++) {
            max = Math.max(max, normInfRow(A[i], 0, A[i].length));
        }
        return max;
    }

    /** Infinity norm of a matrix stored row by row in a vector with n columns. */
    public static double normInfMat(double[] A, int n) {
        double max = 0;
        for (int start = 0; start < A.length; start += n) {
            max = Math.max(max, normInfRow(A, start, start + n));
        }
        return max;
    }

    private static double normInfRow(double[] row, int from, int to) {
        double sum = 0;
        for (int j = from; j < to; j++) {
            sum += Math.abs(row[j]);
        }
        return sum;
    }

    /** 1-norm of a matrix, the largest absolute column sum. */
    public static double norm1(double[][] A) {
        double max = 0;
        for (int j = 0; j < A[0].length; j++) {
            double sum = 0;
            for (int i = 0; i < A.length; i++) {
                sum += Math.abs(A[i][j]);
            }
            max = Math.max(max, sum);
        }
        return max;
    }

    /** Matrix times matrix, A*B. */
    public static double[][] mxm(double[][] A, double[][] B) {
        int m = B[0].length;
        double[][] C = new double[A.length][m];
        for (int i = 0; i < A.length; i++) {
            for (int l = 0; l < B.length; l++) {
                double a = A[i][l];
                for (int j = 0; j < m; j++) {
                    C[i][j] += a * B[l][j];
                }
            }
        }
        return C;
    }

    /** Matrix times vector, A*x. */
    public static double[] mxv(double[][] A, double[] x) {
        double[] y = new double[A.length];
        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < x.length; j++) {
                y[i] += A[i][j] * x[j];
            }
        }
        return y;
    }

    /** Matrix stored row by row in a vector times vector, A*x. */
    public static double[] mxv(double[] A, double[] x) {
        int n = x.length;
        double[] y = new double[A.length / n];
        for (int i = 0; i < y.length; i++) {
            for (int j = 0; j < n; j++) {
                y[i] += A[i * n + j] * x[j];
            }
        }
        return y;
    }

    /** Transposed matrix times vector, y = A'*x. */
    public static void mtxv(double[][] A, double[] x, double[] y) {
        for (int j = 0; j < y.length; j++) {
            double sum = 0;
            for (int l = 0; l < A.length; l++) {
                sum += A[l][j] * x[l];
            }
            y[j] = sum;
        }
    }

    /** Matrix times vector plus vector, y = A*x + y. */
    public static void mxvpv(double[][] A, double[] x, double[] y) {
        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < x.length; j++) {
                y[i] += A[i][j] * x[j];
            }
        }
    }

    /** Sparse matrix times vector plus vector, y = A*x + y. */
    public static void mxvpv(SparseMatrix A, double[] x, double[] y) {
        A.eachNonZero((i, j, value) -> y[i] += value * x[j]);
    }

    /** Matrix minus matrix, A-B. */
    public static double[][] mmm(double[][] A, double[][] B) {
        double[][] C = new double[A.length][];
        for (int i = 0; i < A.length; i++) {
            C[i] = A[i].clone();
            for (int j = 0; j < C[i].length; j++) {
                C[i][j] -= B[i][j];
            }
        }
        return C;
    }

    /** Matrix plus matrix, A+B. */
    public static double[][] mpm(double[][] A, double[][] B) {
        double[][] C = new double[A.length][];
        for (int i = 0; i < A.length; i++) {
            C[i] = A[i].clone();
            for (int j = 0; j < C[i].length; j++) {
                C[i][j] += B[i][j];
            }
        }
        return C;
    }

    /** Solution X of the general linear system A*X = B, i.e. A\B. */
    public static double[][] gesm(double[][] A, double[][] B) {
        return new Matrix(A).solve(new Matrix(B)).getArray();
    }

    /** Transpose of (transposed matrix times matrix), (A'*B)' = B'*A. */
    public static double[][] mtxm_t(double[][] A, double[][] B) {
        double[][] C = new double[B[0].length][A[0].length];
        mtxm_tpm(A, B, C);
        return C;
    }

    /** Adds (A'*B)' = B'*A to the matrix C. */
    public static void mtxm_tpm(double[][] A, double[][] B, double[][] C) {
        for (int l = 0; l < A.length; l++) {
            for (int i = 0; i < C.length; i++) {
                double b = B[l][i];
                for (int j = 0; j < C[i].length; j++) {
                    C[i][j] += b * A[l][j];
                }
            }
        }
    }

    /** Adds (A'*b)' = b'*A to the vector c. */
    public static void mtxm_tpm(double[][] A, double[] b, double[] c) {
        for (int l = 0; l < A.length; l++) {
            for (int j = 0; j < c.length; j++) {
                c[j] += b[l] * A[l][j];
            }
        }
    }

    /**
     * Splits x into a mantissa f, 0.5 &lt;= |f| &lt; 1, and an exponent e,
     * x = f*2^e; returns f and stores e in exponent[0] (0 for x = 0).
     */
    public static double frexp(double x, int[] exponent) {
        if (x == 0) {
            exponent[0] = 0;
            return x;
        }
        exponent[0] = Math.getExponent(x) + 1;
        return Math.scalb(x, -exponent[0]);
    }

    /** Prints a matrix, one row a line. */
    public static void disp(double[][] A) {
        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < A[i].length; j++) {
                System.out.printf("%12.4f", A[i][j]);
            }
            System.out.println();
        }
    }
}
