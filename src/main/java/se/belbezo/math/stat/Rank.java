/*
 * Converts values to 1-based ranks. Ties get the average of their positions. Each value is ranked
 * once in its given order and once in reversed order, and the two ranks are averaged. The matrix
 * overloads apply the same per-row transform to each row of a jagged array.
 */
package se.belbezo.math.stat;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Transform values to ranks. The ranks from a forward and a reversed ordering are averaged, so equal values get
 * the same rank.
 */
public class Rank {

    public static double[][] trf(double[][] v) {
        double[][] ind = new double[v.length][];
        for (int i = 0; i < v.length; i++) {
            ind[i] = trf(v[i]);
        }
        return ind;
    }

    public static int[][] trfi(double[][] v) {
        int[][] ind = new int[v.length][];
        for (int i = 0; i < v.length; i++) {
            ind[i] = trfi(v[i]);
        }
        return ind;
    }

    public static double[] trf(double[] v) {
        int nr = v.length;
        double[] vtmp = new double[nr];
        for (int i = 0; i < nr; i++) {
            // The reversed copy lists tied values in the opposite order. Averaging its ranks with
            // the forward ranks gives tied values a shared midrank.
            vtmp[nr - 1 - i] = v[i];
        }
        int[] ind = RankSort.sort(v);
        int[] r1 = RankSort.sort(ind);
        ind = RankSort.sort(vtmp);
        int[] r2 = RankSort.sort(ind);
        for (int i = 0; i < nr; i++) {
            // r2[nr-1-i] is the rank of v[i] within the reversed copy. For example, v={5,5} gives
            // (0+1)/2+1 = 1.5 for both entries.
            vtmp[i] = (r1[i] + r2[nr - 1 - i]) / 2.0 + 1;
        }
        return vtmp;
    }

    public static Double[] trf(Double[] v) {
        int nr = v.length;
        Double[] vtmp = new Double[nr];
        Double[] ind = new Double[nr];
        Double[] r1 = new Double[nr];
        Double[] r2 = new Double[nr];
        // Sorting the identity permutation by value, then sorting that permutation again, gives
        // each element's zero-based rank. The object sort is stable, so ties keep their index
        // order.
        indexx(v, ind);
        // r1 must be computed from ind before ind is overwritten by the reversed-order pass. ind
        // is later reused as the result array.
        indexx(ind, r1);
        for (int i = 0; i < nr; i++) {
            vtmp[nr - 1 - i] = v[i];
        }
        indexx(vtmp, ind);
        indexx(ind, r2);
        for (int i = 0; i < nr; i++) {
            ind[i] = (r1[i] + r2[nr - 1 - i]) / 2.0 + 1;
        }
        return ind;
    }

    public static int[] trfi(double[] v) {
        double[] vtmp1 = new double[v.length];
        int[] vtmp2 = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            vtmp1[i] = v[i];
        }
        vtmp1 = trf(vtmp1);
        for (int i = 0; i < v.length; i++) {
            // The cast truncates midranks, so tied values at 1.5 become 1.
            vtmp2[i] = (int) vtmp1[i];
        }
        return vtmp2;
    }
    public static void indexx(Double[] ind, Double[] indx) {
        for (int i = 0; i < indx.length; i++) {
            indx[i] = (double) i;
        }
        Comparator<Double> comp = new DoubleComparator(ind);
        Arrays.sort(indx, comp);
    }

    private static class DoubleComparator implements Comparator<Double> {
        private final Double[] tal;

        public DoubleComparator(Double[] tal) {
            this.tal = tal;
        }

        public int compare(Double o1, Double o2) {
            return Double.compare(tal[o1.intValue()], tal[o2.intValue()]);
        }
    }
}
