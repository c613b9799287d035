package se.belbezo.math.stat;

import java.util.Arrays;

/**
 * Descriptive statistics of samples, following the MATLAB definitions: var and std normalise by n-1, skew and
 * kurt are the biased moment ratios (kurt is 3 for a normal sample), mad is the mean absolute deviation, and
 * prctile/quantile interpolate linearly between the sorted values placed at (i-0.5)/n. No argument is changed.
 */
public class Descriptive {

    /**
     * @param x sample
     * @return smallest value
     */
    public static double min(double[] x) {
        double m = x[0];
        for (int i = 1; i < x.length; i++) {
            m = Math.min(m, x[i]);
        }
        return m;
    }

    /**
     * @param x sample
     * @return largest value
     */
    public static double max(double[] x) {
        double m = x[0];
        for (int i = 1; i < x.length; i++) {
            m = Math.max(m, x[i]);
        }
        return m;
    }

    /**
     * @param x sample
     * @return max(x) - min(x)
     */
    public static double range(double[] x) {
        return max(x) - min(x);
    }

    /**
     * @param x values
     * @return sum of the values
     */
    public static int sum(int[] x) {
        int s = 0;
        for (int v : x) {
            s += v;
        }
        return s;
    }

    /**
     * @param x values
     * @return product of the values
     */
    public static double product(double[] x) {
        double p = 1.0;
        for (double v : x) {
            p *= v;
        }
        return p;
    }

    /**
     * @param x values
     * @return the absolute values, in a new array
     */
    public static double[] abs(double[] x) {
        double[] a = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            a[i] = Math.abs(x[i]);
        }
        return a;
    }

    /**
     * @param x sample
     * @return arithmetic mean
     */
    public static double mean(double[] x) {
        double s = 0.0;
        for (double v : x) {
            s += v;
        }
        return s / x.length;
    }

    /**
     * @param x sample
     * @return variance normalised by n-1 (0 for a single value)
     */
    public static double var(double[] x) {
        return moment(x, 2) * x.length / Math.max(x.length - 1, 1);
    }

    /**
     * @param x sample
     * @return standard deviation, sqrt(var(x))
     */
    public static double std(double[] x) {
        return Math.sqrt(var(x));
    }

    /**
     * @param x sample
     * @return biased skewness m3/m2^1.5
     */
    public static double skew(double[] x) {
        return moment(x, 3) / Math.pow(moment(x, 2), 1.5);
    }

    /**
     * @param x sample
     * @return biased kurtosis m4/m2^2 (not the excess)
     */
    public static double kurt(double[] x) {
        return moment(x, 4) / Math.pow(moment(x, 2), 2);
    }

    /**
     * @param x sample
     * @return mean absolute deviation from the mean
     */
    public static double mad(double[] x) {
        double mu = mean(x);
        double s = 0.0;
        for (double v : x) {
            s += Math.abs(v - mu);
        }
        return s / x.length;
    }

    /**
     * @param x sample
     * @return median; the mean of the two middle values for an even length
     */
    public static double median(double[] x) {
        return quantile(x, 0.5);
    }

    /**
     * @param x sample
     * @param p percentage, 0 to 100
     * @return the p:th percentile
     */
    public static double prctile(double[] x, double p) {
        return quantile(x, p / 100.0);
    }

    /**
     * @param x sample
     * @return interquartile range, prctile(x,75) - prctile(x,25)
     */
    public static double iqr(double[] x) {
        return prctile(x, 75) - prctile(x, 25);
    }

    /**
     * Quantile of a sample: the sorted values are placed at probabilities (i-0.5)/n, i=1..n, with linear
     * interpolation between them and the smallest/largest value outside.
     *
     * @param x sample
     * @param p probability, 0 to 1
     * @return the p quantile
     */
    public static double quantile(double[] x, double p) {
        double[] s = x.clone();
        Arrays.sort(s);
        int n = s.length;
        double pos = p * n - 0.5; // zero based position in s
        if (pos <= 0) {
            return s[0];
        }
        if (pos >= n - 1) {
            return s[n - 1];
        }
        int k = (int) pos;
        return s[k] + (pos - k) * (s[k + 1] - s[k]);
    }

    /**
     * Correlation coefficients between the rows of x, each row being one variable.
     *
     * @param x variables in rows, observations in columns
     * @return matrix whose element [i][j] is the correlation between rows i and j
     */
    public static double[][] corrcoef(double[][] x) {
        int m = x.length;
        double[][] d = new double[m][];
        for (int i = 0; i < m; i++) {
            double mu = mean(x[i]);
            d[i] = new double[x[i].length];
            for (int k = 0; k < d[i].length; k++) {
                d[i][k] = x[i][k] - mu;
            }
        }
        double[][] c = new double[m][m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j <= i; j++) {
                double sij = 0, sii = 0, sjj = 0;
                for (int k = 0; k < d[i].length; k++) {
                    sij += d[i][k] * d[j][k];
                    sii += d[i][k] * d[i][k];
                    sjj += d[j][k] * d[j][k];
                }
                c[i][j] = c[j][i] = sij / Math.sqrt(sii * sjj);
            }
        }
        return c;
    }

    /** Central moment: mean of (x - mean(x))^k. */
    private static double moment(double[] x, int k) {
        double mu = mean(x);
        double s = 0.0;
        for (double v : x) {
            s += Math.pow(v - mu, k);
        }
        return s / x.length;
    }
}
