/*
 * Checks that both column grouping routines give the same groups, where no two columns in one
 * group have a nonzero in the same row.
 */
package se.belbezo.math.ode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

class ColgroupTest {

    @Test
    void columnsOfOneGroupShareNoRow() {
        // column rows: {1,2}, {0,4}, {0,1,3}, {2}, {3,4}
        CCSMatrix S = new CCSMatrix(new double[][] {
            { 0, 1, 1, 0, 0 }, { 1, 0, 1, 0, 0 }, { 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 1 }, { 0, 1, 0, 0, 1 } });
        // Greedy trace: column 2 meets group 1 in row 0, column 3 meets only column 2's group in
        // no row, and column 4 meets groups 1 and 2 in rows 4 and 3, so it opens group 3.
        int[] g = { 1, 1, 2, 2, 3 };
        assertArrayEquals(g, new Colgroup(null).get(S));
        assertArrayEquals(g, new Colgroup(null).getFast(S));
        // tridiagonal: columns three apart share no row
        double[][] tri = new double[7][7];
        for (int i = 0; i < 7; i++)
            for (int j = Math.max(0, i - 1); j <= Math.min(6, i + 1); j++)
                tri[i][j] = 1;
        // Groups are numbered from 1 and repeat with period 3.
        g = new int[] { 1, 2, 3, 1, 2, 3, 1 };
        assertArrayEquals(g, new Colgroup(null).get(new CCSMatrix(tri)));
        assertArrayEquals(g, new Colgroup(null).getFast(new CCSMatrix(tri)));
    }
}
