/*
 * Checks Descriptive's order statistics, moments and correlation, and RankSort and Rank, against
 * values worked by hand on tiny arrays.
 */
package se.belbezo.math.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DescriptiveTest {

    @Test
    void percentilesInterpolateBetweenMidpointsAndClamp() {
        double[] even = {4, 1, 3, 2};
        assertEquals(2.5, Descriptive.median(even), 1e-15);
        assertEquals(2.0, Descriptive.median(new double[] {3, 1, 2}), 1e-15);
        // The sorted values 1, 2, 3, 4 sit at percentiles 12.5, 37.5, 62.5 and 87.5. The 25th
        // percentile lies halfway between 1 and 2, giving 1.5, and the 75th gives 3.5, so iqr is
        // 2.
        assertEquals(1.5, Descriptive.prctile(even, 25), 1e-15);
        assertEquals(1.5, Descriptive.quantile(even, 0.25), 1e-15);
        assertEquals(2.0, Descriptive.iqr(even), 1e-15);
        // Percentiles below 12.5 or above 87.5 clamp to the smallest or largest value.
        assertEquals(1.0, Descriptive.prctile(even, 5), 0);
        assertEquals(4.0, Descriptive.prctile(even, 95), 0);
        assertArrayEquals(new double[] {4, 1, 3, 2}, even, 0); // the caller's data stays unsorted
    }

    @Test
    void momentsFollowMatlab() {
        double[] x = {2, 4, 4, 4, 5, 5, 7, 9};
        // The mean is 5 and the squared deviations sum to 32, divided by n - 1 = 7.
        assertEquals(32.0 / 7, Descriptive.var(x), 1e-13);
        assertEquals(Math.sqrt(32.0 / 7), Descriptive.std(x), 1e-13);
        // The absolute deviations from the mean, 3,1,1,1,0,0,2,4, average 12/8 = 1.5.
        assertEquals(1.5, Descriptive.mad(x), 1e-15);
        // For ±1 values the fourth moment 1 over the squared variance 1 gives 1, with no 3
        // subtracted.
        assertEquals(1.0, Descriptive.kurt(new double[] {-1, 1, -1, 1}), 1e-15);
        // The mean is 1 and the deviations are -1, -1, 2. With m2 = 2 and m3 = 2, 2/2^1.5 =
        // sqrt(0.5).
        assertEquals(Math.sqrt(0.5), Descriptive.skew(new double[] {0, 0, 3}), 1e-15);
    }

    @Test
    void corrcoefCorrelatesRows() {
        // Each row is a variable. Rows 0 and 1 have deviations (-1,0,1) and (-1,1,0), so r = 1/2,
        // and row 2 reverses row 0, so r = -1.
        double[][] c = Descriptive.corrcoef(new double[][] {{1, 2, 3}, {1, 3, 2}, {3, 2, 1}});
        assertEquals(3, c.length);
        assertEquals(0.5, c[0][1], 1e-15);
        assertEquals(0.5, c[1][0], 1e-15);
        assertEquals(-1.0, c[0][2], 1e-15);
        assertEquals(1.0, c[1][1], 1e-15);
    }

    @Test
    void rankSortIsStableAndRanksAverageTies() {
        // Ascending order keeps tied values in input order, so the 1 at index 1 comes before the
        // one at index 3.
        int[] ind = RankSort.sort(new double[] {3, 1, 2, 1});
        assertArrayEquals(new int[] {1, 3, 2, 0}, ind);
        // Sorting the index array again gives its inverse permutation, the zero-based rank of each
        // original value.
        assertArrayEquals(new int[] {3, 0, 2, 1}, RankSort.sort(ind));
        // The two tied 1s would take ranks 1 and 2, so each gets 1.5.
        assertArrayEquals(new double[] {4, 1.5, 3, 1.5}, Rank.trf(new double[] {3, 1, 2, 1}), 0);
    }
}
