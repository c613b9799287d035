package se.belbezo.math.stat;

import java.util.Arrays;
import java.util.Comparator;

import se.belbezo.math.stat.samp.DistUtil;

/**
 * The kernel density transformation discussed in Wand &amp; Jones, i.e., the pdf, cdf, survival function,
 * and cumulative hazard.
 *
 */
public class KsDensity {
    public final static int NORMAL = 0;
    public final static int EPANECHINIKOV = 1;
    public final static int BOX = 2;
    public final static int TRIANGLE = 3;
    private int kernelType = NORMAL;
    private static double[] kernelcuts = {4, Math.sqrt(5), Math.sqrt(3), Math.sqrt(6)};
    private Kernel kernel;
    private int npoints = 100;
    private double width = -1;
    private double[] support = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    private boolean xispecified = false;
    private double[] xi;
    private double[] f;

    /**
     * Computes the kernel density pdf.
     *
     * @param y A vector of points.
     * @throws Exception if the computation fails
     */
    public void pdf(double[] y) throws Exception {
        switch (kernelType) {
            case NORMAL:
                kernel = new Normal();break;
            case EPANECHINIKOV:
                kernel = new Epanechnikov();break;
            case BOX:
                kernel = new Box();break;
            case TRIANGLE:
                kernel = new Triangle();break;
            default:
                break;
        }

        // Transform data
        double[] ty = transform(y);
        // Get bandwidth
        double u = getBandwidth(ty);

        // Get xi if not given
        xi = getXi(ty, u);

        int m = xi.length;
        // Initialize storage
        f = new double[m];

        // Transform evaluation points
        double[] txi = transform(xi);

        // Compute kernel density function.
        computeF(ty, u, txi, false);

        if (Double.isInfinite(support[0]) && Double.isInfinite(support[1])) {
            for (int i = 0; i < m; i++) {
                f[i] /= u;
            }
        } else if (Double.isInfinite(support[1])) {
            for (int i = 0; i < m; i++) {
                f[i] /= (u * (xi[i] - support[0]));
            }
        } else {
            for (int i = 0; i < m; i++) {
                f[i] *= (support[1] - support[0]) / (u * ((xi[i] - support[0]) * (support[1] - xi[i])));
            }
        }

    }

    /**
     * Computes the kernel density cdf.
     *
     * @param y A vector of points.
     * @throws Exception if the computation fails
     */
    public void cdf(double[] y) throws Exception {
        switch (kernelType) {
            case NORMAL:
                kernel = new Cdf_nl();break;
            case EPANECHINIKOV:
                kernel = new Cdf_ep();break;
            case BOX:
                kernel = new Cdf_bx();break;
            case TRIANGLE:
                kernel = new Cdf_tr();break;
        }

        // Transform data
        double[] ty = transform(y);
        // Get bandwidth
        double u = getBandwidth(ty);
        // Get xi if not given
        xi = getXi(ty, u);
        int m = xi.length;
        // Initialize storage
        f = new double[m];
        // Transform evaluation points
        double[] txi = transform(xi);
        // Compute kernel density function.
        computeF(ty, u, txi, true);

        // Limit to one.
        for (int i = 0; i < m; i++) {
            f[i] = Math.min(1, f[i]);
        }
    }

    /**
     * Compute kernel density survivor function.
     * @param y A vector of points.
     * @throws Exception if the computation fails
     */
    public void survivor(double[] y) throws Exception {
        cdf(y);
        for (int i = 0; i < f.length; i++) {
            f[i] = 1 - f[i];
        }
    }

    /**
     * Compute kernel density cumulative hazard function.
     * @param y A vector of points.
     * @throws Exception if the computation fails
     */

    public void cumhazard(double[] y) throws Exception {
        cdf(y);
        for (int i = 0; i < f.length; i++) {
            f[i] = (f[i] < 1 ? -Math.log(1 - f[i]) : Double.NaN);
        }
    }

    /**
     * Compute kernel density pdf for the given points.
     *
     * @param y A vector of data points.
     * @param xi The points where the estimate is to be calculated.
     * @throws Exception if the computation fails
     */
    public void pdf(double[] y, double[] xi) throws Exception {
        this.xi = xi.clone();
        xispecified = true;
        pdf(y);
    }

    /**
     * Compute kernel density cdf for the given points.
     *
     * @param y A vector of data points.
     * @param xi The points where the estimate is to be calculated.
     * @throws Exception if the computation fails
     */

    public void cdf(double[] y, double[] xi) throws Exception {
        this.xi = xi.clone();
        xispecified = true;
        cdf(y);
    }

    /**
     * Compute kernel density survivor function for the given points.
     *
     * @param y A vector of data points.
     * @param xi The points where the estimate is to be calculated.
     * @throws Exception if the computation fails
     */
    public void survivor(double[] y, double[] xi) throws Exception {
        this.xi = xi.clone();
        xispecified = true;
        survivor(y);
    }

    /**
     * Compute kernel density cumulative hazard function for the given points.
     * @param y A vector of data points.
     * @param xi The points where the estimate is to be calculated.
     * @throws Exception if the computation fails
     */
    public void cumhazard(double[] y, double[] xi) throws Exception {
        this.xi = xi.clone();
        xispecified = true;
        cumhazard(y);
    }

    private void computeF(double[] ty, double u, double[] txi, boolean iscdf) {
        int n = ty.length;
        int m = txi.length;
        double weight = 1.0 / (double) (n);

        // Direct summation only for small pdf problems
        double blocksize = 30000;
        if (n * m <= blocksize && !iscdf) {
            // Evaluate kernel density over all data points
            for (int i = 0; i < m; i++) {
                f[i] = 0.0;
                for (int j = 0; j < n; j++) {
                    f[i] += kernel.k((txi[i] - ty[j]) / u);
                }
                f[i] *= weight;
            }
            return;
        }
        // Otherwise only sum over data points within the kernel cutoff
        double cutoff = kernelcuts[kernelType];
        Arrays.sort(ty);// contains sorted ty
        Double[] stxi = new Double[m];
        Double[] idx = new Double[m];
        for (int i = 0; i < stxi.length; i++) {
            stxi[i] = txi[i];
        }

        indexx(stxi, idx);// stxi is not sorted, idx contains permutation of [0:m]
        Arrays.sort(stxi);// stxi[k] is txi[idx[k]]
        int jstart = 0, jend = 0;
        double[] ftmp = new double[m];
        for (int k = 0; k < m; k++) {
            // Find where in t that the support of the kernel is non-zero

            // Find lower end of interval
            double halfwidth = cutoff * u;
            double lo = stxi[k] - halfwidth;
            // TODO: Find start pos using bisection or by slowly prefixing data
            while (ty[jstart] < lo && jstart < n - 1) {
                jstart++;
            }
            // Find upper end of interval
            double hi = stxi[k] + halfwidth;
            //TODO: Find upper end pos using bisection or by slowly suffixing data
            jend = Math.max(jend, jstart);
            while (ty[jend] <= hi && jend < n - 1) {
                jend++;
            }

            // Compute density
            ftmp[k] = 0.0;
            for (int i = jstart; i <= jend; i++) {
                ftmp[k] += kernel.k((stxi[k] - ty[i]) / u);
            }
            // scale to a density
            ftmp[k] *= weight;
            // For the cdf, add the mass of all data points below the interval
            if (iscdf) {
                ftmp[k] += weight * jstart;
            }

            // Copy result to permute them in the right order
            for (int i = 0; i < m; i++) f[idx[i].intValue()] = ftmp[i];
        }
    }

    private double[] getXi(double[] ty, double u) {
        if (!xispecified) {
            double foldwidth = Math.min(kernelcuts[kernelType], 3);
            double ximin = Descriptive.min(ty) - foldwidth * u;
            double ximax = Descriptive.max(ty) + foldwidth * u;
            if (!Double.isInfinite(support[0]) && Double.isInfinite(support[1])) {
                // Only lower end limited support
                ximin = Math.exp(ximin) + support[0];
                ximax = Math.exp(ximax) + support[0];
            } else if (!Double.isInfinite(support[0]) || !Double.isInfinite(support[1])) {
                ximin = (support[1] * Math.exp(ximin) + support[0]) / (Math.exp(ximin) + 1);
                ximax = (support[1] * Math.exp(ximax) + support[0]) / (Math.exp(ximax) + 1);
            }
            // Equally spaced data points
            // Restore flag
            xispecified = false;
            return linspace(ximin, ximax, npoints);
        }
        xispecified = false;

        return xi;
    }

    private double[] linspace(double d1, double d2, int n) {

        double[] y = new double[n];
        double floorN = Math.floor(n);
        double mult = (d2 - d1) / (floorN - 1);
        for (int i = 0; i < n - 1; i++) {
            y[i] = d1 + i * mult;
        }
        y[n - 1] = d2;

        return y;
    }

    private double[] transform(double[] y) {
        //Transform data using Wand & Jones.

        int n = y.length;
        double[] ty = new double[n];
        if (Double.isInfinite(support[0]) && Double.isInfinite(support[1])) {// No transform
            return y.clone();
        } else if (Double.isInfinite(support[1])) {
            for (int i = 0; i < n; i++) {
                ty[i] = Math.log(y[i] - support[0]);
            }
        } else {
            for (int i = 0; i < n; i++) {
                ty[i] = Math.log(y[i] - support[0]) - Math.log(support[1] - y[i]);
            }
        }

        return ty;
    }

    private double getBandwidth(double[] ty) {
        double u;
        int n = ty.length;
        if (width == -1) {

            // Use robust Silverman rule of thumb
            double med = Descriptive.median(ty);
            double[] tmp = new double[n];

            for (int i = 0; i < n; i++) {
                tmp[i] = Math.abs(ty[i] - med);
            }
            double sig = Descriptive.median(tmp) / 0.6745;
            if (sig <= 0) {
                sig = Descriptive.max(ty) - Descriptive.min(ty);
            }
            if (sig > 0) {
                u = sig * Math.pow(4 / (3.0 * n), 0.2);
            } else {
                u = 1.0;
            }
        } else {
            u = width;
        }
        return u;
    }
    private static void indexx(Double[] ind, Double[] indx) {
        for (int i = 0; i < indx.length; i++) {
            indx[i] = (double) i;
        }
        Comparator<Double> comp = new DoubleComparator(ind);
        Arrays.sort(indx, comp);
    }

    private static class DoubleComparator implements Comparator<Double> {
        private Double[] tal = null;
        public DoubleComparator(Double[] tal) {
            this.tal = tal;
        }
        public int compare(Double o1, Double o2) {
            return Double.compare(tal[o1.intValue()], tal[o2.intValue()]);
        }
    }

    private class Normal implements Kernel {
        public double k(double z) {
            double k = Math.exp(-0.5 * z * z) / Math.sqrt(2 * Math.PI);
            return k;
        }
    }
    private class Epanechnikov implements Kernel {
        final private double a = Math.sqrt(5);

        public double k(double z) {
            // FIXME: Loose this max op

            z = Math.max(-a, Math.min(z, a));
            double k = Math.max(0, 0.75 * (1 - 0.2 * z * z) / a);
            return k;
        }
    }
    private class Box implements Kernel {
        final private double a = Math.sqrt(3);

        public double k(double z) {
            double k = (Math.abs(z) <= a ? 1 / (2 * a) : 0);
            return k;
        }
    }
    private class Triangle implements Kernel {
        final private double a = Math.sqrt(6);

        public double k(double z) {
            z = Math.abs(z);
            double k = (z <= a ? (1 - z / a) / a : 0);
            return k;
        }
    }
    private class Cdf_nl implements Kernel {
        public double k(double z) {
            double k = 0.5 * DistUtil.erfc(-z / Math.sqrt(2));
            return k;
        }
    }
    private class Cdf_ep implements Kernel {
        final private double a = Math.sqrt(5);

        public double k(double z) {
            z = Math.max(-a, Math.min(z, a));
            double k = (z + a - (z * z * z + a * a * a) / (3 * 5)) * 3 / (4 * a);
            return k;
        }
    }
    private class Cdf_bx implements Kernel {
        final private double a = Math.sqrt(3);

        public double k(double z) {
            double k = Math.max(0, Math.min(1, (z + a) / (2 * a)));
            return k;
        }
    }
    private class Cdf_tr implements Kernel {
        final private double a = Math.sqrt(6);
        final private double denom = 12.0;

        public double k(double z) {
            double f = 0;
            if (z > -a & z < 0)
                f = Math.pow(a + z, 2) / denom;
            else if (z >= 0 & z < a)
                f = (0.5 + (z * (2 * a - z)) / denom);
            else if (z > a)
                f = 1;

            return f;
        }
    }
    public double[] getF() {
        return f.clone();
    }
    public double[] getXi() {
        return xi.clone();
    }

    public void setKernel(int k) {
        kernelType = k;
    }

    public void setNPoints(int npoints) {
        this.npoints = npoints;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setSupport(double[] support) {
        this.support = support.clone();
    }


    public static void main(String[] args) {
        KsDensity ksdensity = new KsDensity();
        double[] y = new double[]{-0.4326, -1.6656, 0.1253, 0.2877, -1.1465, 1.1909, 1.1892, -0.0376, 0.3273, 0.1746};
        try {
            ksdensity.pdf(y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        double[] f = ksdensity.getF();
        double[] xi = ksdensity.getXi();
        for (int i = 0; i < xi.length; i++) {
            System.out.println(f[i] + " "+xi[i]);

        }

    }

    public interface Kernel {
        /**
         * Kernel function
         *
         * @param z the scaled distance to a data point
         * @return the kernel value
         */
        public double k(double z);
    }
}
