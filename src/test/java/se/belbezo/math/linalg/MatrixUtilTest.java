/*
 * Checks the matrix product helpers with their transposed operands, a small linear solve, frexp,
 * and vector and matrix norms against values worked by hand.
 */
package se.belbezo.math.linalg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

class MatrixUtilTest {

    private static final double[][] A = {{1, 2, 3}, {4, 5, 6}};
    private static final double[][] B = {{1, 2}, {3, 4}};

    @Test
    void productsTransposeTheOperandsTheSolversExpect() {
        // Plain product B*A: row 0 is 1*(1,2,3) + 2*(4,5,6) = (9,12,15).
        assertArrayEquals(new double[][]{{9, 12, 15}, {19, 26, 33}}, MatrixUtil.mxm(B, A));
        // (A'*B)' = B'*A, as BDF rescales its differences
        assertArrayEquals(new double[][]{{13, 17, 21}, {18, 24, 30}}, MatrixUtil.mtxm_t(A, B));
        double[][] c = {{1, 1, 1}, {1, 1, 1}};
        // The tpm variant adds B'*A into c instead of overwriting it, so each entry of the
        // previous line's result gains 1.
        MatrixUtil.mtxm_tpm(A, B, c);
        assertArrayEquals(new double[][]{{14, 18, 22}, {19, 25, 31}}, c);
        double[] y = {1, 1, 1};
        // Vector form: A'*(1,2) = (9,12,15) is added to y = (1,1,1).
        MatrixUtil.mtxm_tpm(A, new double[]{1, 2}, y);
        assertArrayEquals(new double[]{10, 13, 16}, y);
        // mtxv overwrites y with A'*(1,2), so the earlier contents do not matter.
        MatrixUtil.mtxv(A, new double[]{1, 2}, y);
        assertArrayEquals(new double[]{9, 12, 15}, y);
        double[] dense = {1, 1}, sparse = {1, 1};
        // mxvpv adds B*(1,1) = (3,7) to (1,1); the dense and compressed-column versions must
        // agree.
        MatrixUtil.mxvpv(B, new double[]{1, 1}, dense);
        MatrixUtil.mxvpv(new CCSMatrix(B), new double[]{1, 1}, sparse);
        assertArrayEquals(new double[]{4, 8}, dense);
        assertArrayEquals(dense, sparse);
    }

    @Test
    void gesmSolvesAGeneralSystem() {
        // Solves A X = B; A[0][0] is 0, so pivoting is needed; check: row 1 of A gives X0 + 3X1 =
        // (7,-3).
        double[][] x = MatrixUtil.gesm(new double[][]{{0, 1}, {1, 3}}, new double[][]{{2, -1}, {7, -3}});
        assertArrayEquals(new double[]{1, 0}, x[0], 1e-12);
        assertArrayEquals(new double[]{2, -1}, x[1], 1e-12);
    }

    @Test
    void frexpSplitsMantissaAndExponent() {
        int[] e = new int[1];
        // The mantissa lies in [0.5, 1) and the exponent comes back through the one-element array:
        // 8 = 0.5 * 2^4.
        assertEquals(0.5, MatrixUtil.frexp(8, e));
        assertEquals(4, e[0]);
        assertEquals(0.65155, MatrixUtil.frexp(1.3031, e), 1e-15);
        assertEquals(1, e[0]);
        assertEquals(0.6, MatrixUtil.frexp(0.3, e), 1e-15);
        assertEquals(-1, e[0]);
    }

    @Test
    void normsOfVectorsAndMatrices() {
        double[][] m = {{1, -2, 3}, {1, 2, -3}, {-1, 1, 1}};
        // norm1 is the largest column sum of magnitudes (3, 5, 7), while normInf is the largest
        // row sum (6, 6, 3).
        assertEquals(7, MatrixUtil.norm1(m));
        assertEquals(6, MatrixUtil.normInf(m));
        // Same matrix stored flat row by row with 3 columns per row.
        assertEquals(6, MatrixUtil.normInfMat(new double[]{1, -2, 3, 1, 2, -3, -1, 1, 1}, 3));
        assertEquals(5, MatrixUtil.norm(new double[]{3, -4}));
        assertEquals(4, MatrixUtil.normInf(new double[]{3, -4}));
    }
}
