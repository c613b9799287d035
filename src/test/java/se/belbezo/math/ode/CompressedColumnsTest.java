package se.belbezo.math.ode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

class CompressedColumnsTest {

    @Test
    void compressedColumnArraysOfLa4jMatrix() {
        CCSMatrix m = new CCSMatrix(new double[][] {{1, 0, 2}, {0, 0, 3}, {4, 5, 0}});
        m = (CCSMatrix) m.multiply(-1.0);
        CompressedColumns c = new CompressedColumns(m);
        assertArrayEquals(new int[] {0, 2, 3, 5}, c.Ap);
        assertArrayEquals(new int[] {0, 2, 2, 0, 1}, c.Ai);
        assertArrayEquals(new double[] {-1, -4, -5, -2, -3}, c.Ax);
    }
}
