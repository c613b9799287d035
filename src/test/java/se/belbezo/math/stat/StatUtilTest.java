package se.belbezo.math.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.samp.hist.BinSize;

class StatUtilTest {

    /** Bins are [e(i), e(i+1)); the last counts the values equal to the last edge; values outside are not counted. */
    @Test
    void histcEdgesAndCumsum() {
        // -1 and 3 are outside and not counted. 0 and 0.5 go in the first bin, 1 and 1.5 in the
        // second, and the two 2s equal the last edge.
        int[] n = StatUtil.histc(new double[]{-1, 0, 0.5, 1, 1.5, 2, 2, 3}, new double[]{0, 1, 2});
        assertArrayEquals(new int[]{2, 2, 2}, n);
        assertArrayEquals(new int[]{2, 4, 6}, StatUtil.cumsum(n));
        // numbers of bins for 0, 1, ..., 99: widths 2*iqr/n^(1/3) and 3.49*std/n^(1/3) span 99 in 5 bins
        double[] x = new double[100];
        for (int i = 0; i < 100; i++) {
            x[i] = i;
        }
        // Sturges: ceil(log2(100)+1) = ceil(7.64) = 8.
        assertEquals(8, BinSize.getSize(x, BinSize.RULE_STURGES));
        assertEquals(5, BinSize.getSize(x, BinSize.RULE_FREEDMAN_DIACONIS));
        assertEquals(5, BinSize.getSize(x, BinSize.RULE_SCOTT));
    }

    @Test
    void absfftIsTheModulusOfTheDft() {
        double r = Math.sqrt(8);
        // The DFT of 1,2,3,4 is 10, -2+2i, -2, -2-2i.
        assertArrayEquals(new double[]{10, r, 2, r}, StatUtil.absfft(new double[]{1, 2, 3, 4}), 1e-12);
        assertArrayEquals(new double[]{0, Math.log(2)}, StatUtil.logTrans(new double[]{1, 2}), 1e-15);
        // With the flag, the data is shifted so its minimum becomes 0.001: -1 -> 0.001 and 1 ->
        // 2.001.
        assertArrayEquals(new double[]{Math.log(0.001), Math.log(2.001)}, StatUtil.logTrans(new double[]{-1, 1}, true), 1e-12);
    }

    @Test
    void tiedValuesShareTheirMeanRank() {
        assertArrayEquals(new double[]{4, 1, 2.5, 2.5}, Rank.trf(new double[]{3, 1, 2, 2}), 0);
    }
}
