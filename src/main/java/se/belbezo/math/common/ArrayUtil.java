package se.belbezo.math.common;

/**
 * Small helpers that create and reduce arrays.
 */
public class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * The integers from first to last, both included: {first, first+1, ..., last}.
     */
    public static int[] range(int first, int last) {
        int[] r = new int[Math.max(0, last - first + 1)];
        for (int i = 0; i < r.length; i++) {
            r[i] = first + i;
        }
        return r;
    }

    /**
     * The largest element of a non-empty array.
     */
    public static int max(int[] x) {
        int m = x[0];
        for (int i = 1; i < x.length; i++) {
            m = Math.max(m, x[i]);
        }
        return m;
    }

    /**
     * An array of length n with every element equal to value.
     */
    public static double[] create(double value, int n) {
        double[] r = new double[n];
        java.util.Arrays.fill(r, value);
        return r;
    }

    /**
     * The natural logarithm of each element, in a new array.
     */
    public static double[] log(double[] x) {
        double[] r = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            r[i] = Math.log(x[i]);
        }
        return r;
    }
}
