package se.belbezo.math.stat.boot;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Bootstrap confidence intervals of the values of a Bootfun.
 */
public class Bootci {
    /**
     * Bias corrected and accelerated percentile intervals (BCa); the acceleration is estimated by the jackknife
     * (none when all jackknife values are equal).
     *
     * @param nboot the size of the bootstrap
     * @param bootfun the function whose values get intervals
     * @param alpha the intervals have confidence level 1-alpha
     * @return one row {lower, upper} for each value of bootfun
     */
    public static double[][] bca_ci(int nboot, Bootfun bootfun, double alpha) {
        double[][] jstat = Jackknife.jackstat(bootfun);
        double[] acc = new double[jstat.length];
        for (int i = 0; i < acc.length; i++) {
            double m = Descriptive.mean(jstat[i]);
            double s2 = 0, s3 = 0;
            for (double t : jstat[i]) {
                s2 += (m - t) * (m - t);
                s3 += (m - t) * (m - t) * (m - t);
            }
            acc[i] = s2 == 0 ? 0 : s3 / (6 * Math.pow(s2, 1.5));
        }
        return ci(nboot, bootfun, alpha, acc);
    }

    /**
     * Bias corrected percentile intervals: BCa without the acceleration.
     *
     * @param nboot the size of the bootstrap
     * @param bootfun the function whose values get intervals
     * @param alpha the intervals have confidence level 1-alpha
     * @return one row {lower, upper} for each value of bootfun
     */
    public static double[][] cper_ci(int nboot, Bootfun bootfun, double alpha) {
        return ci(nboot, bootfun, alpha, null);
    }

    /**
     * Percentiles of the bootstrap values at the levels moved by the bias z0 and the acceleration acc (none if null).
     */
    private static double[][] ci(int nboot, Bootfun bootfun, double alpha, double[] acc) {
        double[] stat = bootfun.feval();
        double[][] bstat = Bootstrp.bootstat(nboot, bootfun);
        double za = DistUtil.getInvCDF(alpha / 2, true);
        double[][] ci = new double[stat.length][2];
        for (int i = 0; i < stat.length; i++) {
            double below = 0;
            for (double b : bstat[i]) {
                below += b < stat[i] ? 1 : (b == stat[i] ? 0.5 : 0);
            }
            double z0 = DistUtil.getInvCDF(below / nboot, true);
            double a = acc == null ? 0 : acc[i];
            for (int j = 0; j < 2; j++) {
                double z = z0 + (j == 0 ? za : -za);
                double p = 0.5 * DistUtil.erfc(-(z0 + z / (1 - a * z)) / Math.sqrt(2));
                ci[i][j] = Descriptive.prctile(bstat[i], 100 * p);
            }
        }
        return ci;
    }
}
