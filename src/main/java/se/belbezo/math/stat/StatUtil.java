/*
 * Provides element-wise arithmetic on arrays, cumulative sums, edge-based histogram counts, FFT
 * magnitudes and an optional shifted log transform. Each arithmetic helper returns a new array of
 * the same length.
 */
package se.belbezo.math.stat;

import jfftw.complex.Plan;

import se.belbezo.math.common.ArrayUtil;

public class StatUtil {
    public static int[] cumsum(int[] x) {
        int[] cumsumx = new int[x.length];
        // An empty input makes this access throw.
        cumsumx[0] = x[0];

        for (int i = 1; i < x.length; i++) {
            cumsumx[i] = x[i] + cumsumx[i - 1];
        }
        return cumsumx;
    }

    public static double[] div(int[] a, int b) {
        double[] d = new double[a.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = (double) a[i] / (double) b;
        }
        return d;
    }

    public static double[] div(double[] a, double b) {
        double[] d = new double[a.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = a[i] / b;
        }
        return d;
    }

    public static double[] add(double[] a, double b) {
        double[] d = new double[a.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = a[i] + b;
        }
        return d;
    }

    public static double[] sub(double[] a, double b) {
        double[] d = new double[a.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = a[i] - b;
        }
        return d;
    }

    /**
     * Bin i counts values in the half-open range [edges[i], edges[i+1]). The last slot counts only
     * values exactly equal to the final edge, and values outside every range are not counted. For
     * example, edges {0,1,2} with y {0.5,1,2,3} gives {1,1,1}.
     */
    public static int[] histc(double[] y, double[] edges) {
        int n = edges.length;
        int[] freq = new int[n];
        for (int i = 0; i < n - 1; i++) {
            double edgeLow = edges[i];
            double edgeHigh = edges[i + 1];
            for (int j = 0; j < y.length; j++) {
                if (y[j] >= edgeLow && y[j] < edgeHigh) {
                    freq[i]++;
                }
            }

        }
        for (int i = 0; i < y.length; i++) {
            if (y[i] == edges[n - 1]) freq[n - 1]++;
        }

        return freq;
    }

    public static double[] absfft(double[] in) {
        Plan plan = new Plan(in.length);
        // The buffer holds interleaved real and imaginary pairs, with every imaginary part set to
        // zero.
        double[] fft = new double[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            fft[i * 2] = in[i];
            fft[i * 2 + 1] = 0;
        }
        fft = plan.transform(fft);
        double[] out = new double[in.length];
        for (int i = 0; i < in.length; i++) {
            // Each output element is the modulus of one frequency bin.
            out[i] = Math.sqrt(Math.pow(fft[i * 2], 2) + Math.pow(fft[i * 2 + 1], 2));
        }
        return out;
    }
    public static double[] logTrans(double[] x) {
        return logTrans(x, false);
    }
    public static double[] logTrans(double[] x, boolean shift) {
        if (shift) {
            double xmin = Descriptive.min(x);
            // Adding |xmin|+0.001 moves the minimum to 0.001. For example, xmin=-2 shifts every
            // value by 2.001.
            if (xmin <= 0) {
                x = add(x, Math.abs(xmin)+0.001);
            }
        }
        x = ArrayUtil.log(x);
        return x;
    }
}
