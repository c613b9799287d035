/*
 * Implements the Rice distribution with noncentrality s and scale sigma. The pdf is computed
 * directly using the exponentially scaled Bessel function. The cdf and inv go through a lazily
 * created companion Ncx2 with 2 degrees of freedom and noncentrality (s/sigma)², mapping x to
 * (x/sigma)² and back. setPar keeps that companion in step whenever a parameter changes. mle
 * builds a moment-based start and minimises a private negative log-likelihood with Fminsearch.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.Bessel;
import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Rician Distribution (also known as the Rice distribution) with
 * noncentrality s and scale sigma.
 */
public class Rice extends AbstractContinuousDistribution {

    public static final int PARAM_S = 0;
    public static final int PARAM_SIGMA = 1;
    public static final double DEFAULT_S = 0.0;
    public static final double DEFAULT_SIGMA = 1.0;
    /**
     * The companion Ncx2 is created on first use by getNcx2 and then kept up to date by setPar;
     * cdf and inv read it.
     */
    Ncx2 ncx2;

    private static final FunctionDistributionMetadata metadata = new Rice.RiceMetadata();

    /**
     * Rician Distribution (also known as the Rice distribution).
     *
     * @param s The non-centrality parameter, the underlying ncx2 uses s*s/(sigma*sigma)
     * @param sigma The scale parameter
     */
    public Rice(double s, double sigma) {
        super(new Object[]{s, sigma});
    }

    public Rice() {
        this(DEFAULT_S, DEFAULT_SIGMA);
    }

    public Rice(double[] par) {
        this(par[0], par[1]);
    }

    @Override
    public void setPar(final Object par, final int i) {
        super.setPar(par, i);
        // The companion is updated only when both values read back non-null. Noncentrality
        // (s/sigma)² goes to slot 1 and 2 degrees of freedom to slot 0. For example, s=0.5 and
        // sigma=1 give 0.25.
        final Double s = getDouble(PARAM_S);
        final Double sigma = getDouble(PARAM_SIGMA);
        if (s != null && sigma != null) {
            getNcx2().setPar(Math.pow(s / sigma, 2), 1);
            getNcx2().setPar(2.0, 0);
        }
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    private Ncx2 getNcx2() {
        if (ncx2 == null) {
            // Until setPar runs with both parameters present, the companion holds 2 degrees of
            // freedom and noncentrality DEFAULT_S².
            ncx2 = new Ncx2(2., Math.pow(DEFAULT_S, 2));
        }
        return ncx2;
    }

    @Override
    public double[] pdf(double[] x) {
        final double[] y = new double[x.length];
        double s = getDouble(PARAM_S);
        final double sigma = getDouble(PARAM_SIGMA);
        double sigsq = sigma * sigma;
        double ssq = s * s;
        for (int i = 0; i < y.length; i++) {
            final double xi = x[i];
            // Negative x lies outside the support. At x=0, z is 0, so the density there is 0 as
            // well.
            if (xi < 0) {
                y[i] = 0.0;
            } else {
                double rsq = (xi * xi + ssq) / (2 * sigsq);
                double z = xi / sigsq;
                // Bessel.i0e(t) is exp(−t)·I0(t), so multiplying it by exp(−(rsq − z·s)) gives
                // exp(−rsq)·I0(x·s/σ²) without forming a huge I0 value. The guard that follows
                // zeroes any result whose exponent exceeds about 708.8.
                double expon = rsq - z * s;
                y[i] = z * Math.exp(-expon) * Bessel.i0e(z * s);

                // Density is negligible for very large exponents
                if (expon > Math.log(Double.MAX_VALUE) - 1) {
                    y[i] = 0;
                }
            }
        }
        return y;
    }

    @Override
    public double[] cdf(final double[] x) {
        double sigma = getDouble(PARAM_SIGMA);
        final double[] xin = new double[x.length];
        for (int i= 0; i<xin.length; i++) {
            if (x[i] < 0) {
                xin[i] = 0;
            } else {
                // X²/σ² follows the noncentral chi-square with 2 degrees of freedom, so each x
                // becomes (x/σ)²; for example σ=2 and x=3 give 2.25. Negative x maps to 0, the
                // lower end of the chi-square support.
                xin[i] = Math.pow(x[i]/sigma,2);
            }
        }
        return getNcx2().cdf(xin);
    }

    @Override
    public double[] inv(final double[] p) {
        // The chi-square quantile q maps back to σ·√q. The loop rescales the returned array in
        // place.
        final double[] x = getNcx2().inv(p);
        double sigma = getDouble(PARAM_SIGMA);
        for (int i = 0; i < x.length; i++) {
            x[i] = sigma*Math.sqrt(x[i]);
        }
        return x;
    }

    @Override
    public double min() {
        return 0;
    }

    @Override
    public double getPlotMin() {
        // The plot starts at the 5e-5 quantile instead of the support minimum 0.
        return inv(5e-5);
    }

    @Override
    public double mean() {
        final double s = getDouble(PARAM_S);
        final double sigma = getDouble(PARAM_SIGMA);
        // t = s²/(2σ²). The bracket is e^(−t/2)·[(1+t)·I0(t/2) + t·I1(t/2)], with the exponential
        // supplied by the scaled i0e and i1e. For s=0 the mean is σ·√(π/2) ≈ 1.2533σ.
        double t = 0.5 * Math.pow(s / sigma, 2);
        // sqrt(pi/2) is needed for correction
        return sigma * Math.sqrt(Math.PI / 2) * ((1 + t) * Bessel.i0e(t / 2) + t * Bessel.i1e(t / 2));
    }

    @Override
    public double var() {
        final double s = getDouble(PARAM_S);
        final double sigma = getDouble(PARAM_SIGMA);
        // E[X²] = 2σ² + s², so the variance is that minus the squared mean.
        return 2 * sigma * sigma + s * s - Math.pow(this.mean(), 2);
    }

    @Override
    public double[] mle(double[] x) throws SolverException {
        // A zero or negative sample makes log(z) in the likelihood undefined, so such data is
        // rejected up front.
        if (Descriptive.min(x) <= 0) {
            throw new SolverException("Rician", "Maximum Likelihood", "Non-positive data cannot be fitted.");
        }
        int n = x.length;
        // Method of moments start estimate
        double meanxsq = 0.0;
        double meanx4th = 0.0;
        for (int i = 0; i < n; i++) {
            double xsq = x[i] * x[i];
            meanxsq += xsq;
            meanx4th += xsq * xsq;
        }
        meanxsq /= n;
        meanx4th /= n;
        double []start;
        // From E[X²] = 2σ²+s² and E[X⁴] = s⁴+8σ²s²+8σ⁴ it follows that s⁴ = 2m2² − m4 and σ² = (m2
        // − s²)/2. The two inequalities keep s⁴ and σ² positive. For example, m2=2 and m4=6 give
        // s²≈1.414, σ²≈0.293 and a start of {1.189, 0.541}. Otherwise the start falls back to {1,
        // 1}.
        if (meanxsq*meanxsq < meanx4th && meanx4th < 2.0*meanxsq*meanxsq) {
            double s4th = 2.0*meanxsq*meanxsq - meanx4th;
            double ssq = Math.sqrt(s4th);
            double sigsq = 0.5*(meanxsq - ssq);
            start =  new double[]{Math.sqrt(ssq), Math.sqrt(sigsq)};
        } else {
            start = new double[]{1.,1.};
        }
        // Fminsearch runs with caps of 400 evaluations and 400 iterations and tolerances of 1e-6.
        // It has no explicit bounds; positivity comes only from the infinite penalty in feval.
        Fminsearch search = new Fminsearch(new Rice_nloglf(x),start);
            search.setMaxFunEvals(400);
            search.setMaxIter(400);
            search.setTolFun(1e-6);
            search.setTolX(1e-6);
            search.solve();
            return search.getX();

    }

    /**
     * This objective holds the sample and returns the negative Rician log-likelihood of a
     * parameter pair {s, sigma}.
     */
    private static class Rice_nloglf extends AbstractFun {

        //      Log-likelihood for the Rician distribution
        double[] x;
        int n;
        /**
         * Any s or sigma below this value scores +∞, which steers the search away from zero and
         * negative parameters.
         */
        double tolBnd = 1e-6; // Tolerance for checking that parameters are within bounds for s, sigma

        public Rice_nloglf(double[] x) {
            this.x = x;
            n = x.length;
        }

        @Override
        public double feval(double[] parms) {
            final double s = parms[0];
            final double sigma = parms[1];
            final double sigsq = sigma * sigma;
            // Because of this cutoff, s=0 itself is never scored finitely.
            if (s < tolBnd || sigma < tolBnd) {
                return Double.POSITIVE_INFINITY;
            } else {
                double sum = 0.0;
                for (int i = 0; i < n; i++) {
                    double z = x[i] / sigsq;
                    double bess0 = Bessel.i0e(z * s);
                    double rsq = (x[i] * x[i] + s * s) / (2 * sigsq);
                    // This is the log of the pdf at x[i]: log(x/σ²) − (x²+s²)/(2σ²) + log
                    // I0(x·s/σ²). log(i0e(z·s)) + z·s recovers log I0 without overflow.
                    double L = -rsq + Math.log(bess0) + Math.log(z) + z * s;
                    sum += L;
                }
                return -sum;
            }
        }
    }

    /**
     * The metadata registers the key "rice" with the aliases "rice" and "rician". s has the bound
     * 0<=x and sigma the bound 0<x; test adds no checks beyond the superclass.
     */
    public static class RiceMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "rice";

        public RiceMetadata() {
            super(KEY, new String[]{"rice", "rician"}, "Rician", "Specifies a rician distribution with the entered noncentrality s and scale sigma.",
                     new FunctionParameterMetadata("s", "Noncentrality",
                                              new Double(DEFAULT_S), "The noncentrality",
                                              new BoundaryConditions("0<=x"),
                                              new Double[]{}),
                    new FunctionParameterMetadata("sigma", "Scale",
                                              new Double(DEFAULT_SIGMA), "The scale",
                                              new BoundaryConditions("0<x"),
                                              new Double[]{})
                    );

            setInformation("<p>Specifies a rician distribution with the entered noncentrality s and scale sigma. <br>");
        }

        @Override
        public void test(final Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }

    public static void main(final String[] args) throws SolverException {
        // The demo prints x, its cdf, its pdf, and the round trip inv(cdf(x)). It then prints a
        // few scalar quantiles and cdf values, including very large x, and finally an MLE fit to
        // four points.
        Rice rice = new Rice(0.5, 1.0);
        double[] x = new double[]{-1, 0, 0.1, 0.2, 3, 5, 8};
        for (int i = 0; i < x.length; i++) {
            System.out.print(" " + x[i]);
        }
        System.out.println("");
        double[] p = rice.cdf(x);
        for (int i = 0; i < p.length; i++) {
            System.out.print(" " + p[i]);
        }
        System.out.println("");
        double[] y = rice.pdf(x);
        for (int i = 0; i < y.length; i++) {
            System.out.print(" " + y[i]);
        }
        System.out.println("");
        x = rice.inv(p);
        for (int i = 0; i < x.length; i++) {
            System.out.print(" " + x[i]);
        }
        System.out.println("");
        System.out.println(" " + rice.inv(5e-7) + " " + rice.inv(.9));
        System.out.println(" " + rice.cdf(5e-7) + " " + rice.cdf(10));
        System.out.println(" " + rice.cdf(1e16));

        double[] par = new Rice().mle(new double[]{0.1, 0.3, 0.6, 0.7});
        System.out.println(" [" + par[0] + "," + par[1] + "]");
    }
}
