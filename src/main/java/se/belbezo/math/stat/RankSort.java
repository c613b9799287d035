package se.belbezo.math.stat;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting index of an array: the indices of its elements in ascending order of value. The sort is stable, so
 * equal values keep the order of their indices (Rank relies on that to average the ranks of ties). The argument
 * is not changed.
 */
public class RankSort {

    /**
     * @param x values
     * @return ind such that x[ind[0]] &lt;= x[ind[1]] &lt;= ...
     */
    public static int[] sort(double[] x) {
        return order(x.length, (i, j) -> Double.compare(x[i], x[j]));
    }

    /**
     * @param x values
     * @return ind such that x[ind[0]] &lt;= x[ind[1]] &lt;= ...
     */
    public static int[] sort(int[] x) {
        return order(x.length, (i, j) -> Integer.compare(x[i], x[j]));
    }

    private static int[] order(int n, Comparator<Integer> c) {
        Integer[] ind = new Integer[n];
        for (int i = 0; i < n; i++) {
            ind[i] = i;
        }
        Arrays.sort(ind, c);
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = ind[i];
        }
        return r;
    }
}
