/*
 * Factorizes a complex 3x3 matrix whose real part needs row exchanges, then solves for a
 * right-hand side built from a known solution and checks it is recovered.
 */
package se.belbezo.math.jampack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ZludppTest {

    @Test
    void radau5DenseComplexSolveWithPivoting() throws JampackException {
        // (B + i*Bi) * (x + i*xi) = (br + i*bi), B needs row exchanges
        double[][] B = {{0, 2, 1}, {1, 0, 0}, {3, 1, 4}};
        double[][] Bi = {{0.5, 0, 0}, {0, 0.5, 0}, {0, 0, 0.5}};
        double[] x = {1, 2, 3}, xi = {-1, 0, 2};
        // b = (B + iBi)(x + ixi), so its real part is Bx - Bi xi and its imaginary part is B xi +
        // Bi x.
        double[][] br = new double[3][1], bi = new double[3][1];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                br[i][0] += B[i][j] * x[j] - Bi[i][j] * xi[j];
                bi[i][0] += B[i][j] * xi[j] + Bi[i][j] * x[j];
            }
        Zludpp lu = new Zludpp(new Zmat(B, Bi));
        // 3 is the real part of 3 + 0.5i, the largest-modulus entry of the first column, so this
        // value shows that row was chosen as the first pivot.
        assertEquals(3.0, lu.U.get(1, 1).re);
        // Forward substitution with L and then back substitution with U must give x + i xi to
        // 1e-12.
        Zmat z = Solve.aib(lu.U, Solve.aib(lu.L, new Zmat(br, bi)));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new double[] {x[i], xi[i]}, new double[] {z.getRe()[i][0], z.getIm()[i][0]}, 1e-12);
        }
    }
}
