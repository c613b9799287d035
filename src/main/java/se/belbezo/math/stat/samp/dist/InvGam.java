/*
 * Models the inverse gamma distribution with shape a and scale b. pdf and the moments use closed
 * forms. cdf and inv go through a helper Gam, built lazily and kept in sync by setPar with
 * parameters a and 1/b, using that X is the reciprocal of the helper's variable. fit gives a
 * closed-form estimate from the reciprocals of the data, while mle and mom check for negative data
 * before passing to the shared fitters.
 */
package se.belbezo.math.stat.samp.dist;

import java.util.Random;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class InvGam extends AbstractContinuousDistribution {

    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;
    private static final double DEFAULT_A = 5;
    private static final double DEFAULT_B = 5;
    /**
     * Helper distribution for cdf and inv; read it through getGam, which creates it on first use.
     */
    Gam gam;
    private static final FunctionDistributionMetadata metadata = new InvGamMetadata();

    public InvGam(double a, double b) {
        super(new Object[]{a, b});
    }

    public InvGam() {
    }

    public InvGam(double[] par) {
        this(par[0], par[1]);
    }

    /**
     * Runs after every parameter change. Only once both a and b are set does it push a and 1/b
     * into the helper, so the two distributions stay matched; b must be a Double here.
     */
    @Override
    public void setPar(Object par, int i) {
        super.setPar(par, i);
        Object[] pars = getPars();
        if (pars[0] != null && pars[1] != null) {
            getGam().setPars(new Object[]{pars[0], 1/(Double)pars[1]});
        }
    }

    public Gam getGam() {
        if (gam == null) {
            // Starts with parameters 5 and 0.2, i.e. the defaults a = 5 and 1/b = 1/5, until
            // setPar overwrites them.
            gam = new Gam(5, 0.2);
        }
        return gam;
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {
        double[] y = new double[x.length];
        double a = getDouble(0);
        double b = getDouble(1);
        for (int i = 0; i < y.length; i++) {
            if (x[i] <= 0) {
                y[i] = 0;
            } else {
                // Density b^a·x^−(a+1)·exp(−b/x)/Γ(a); non-positive x get 0.
                y[i] = Math.exp(-b / x[i]) * Math.pow(1 / x[i], a + 1) * Math.pow(b, a) / Gamma.gamma(a);
            }
        }
        return y;
    }

    @Override
    public double[] cdf(double[] x) {
        double[] t = new double[x.length];
        for (int k = 0; k < x.length; k++) {
            if (x[k] < 0) {
                t[k] = 0;
            } else {
                // Since X = 1/Y, P(X ≤ x) = P(Y ≥ 1/x) = 1 − F(1/x) of the helper.
                t[k] = 1 - getGam().cdf(1 / x[k]);
            }
        }
        return t;
    }

    @Override
    public double min() {
        return 0;
    }

    @Override
    public double mean() {
        double a = getDouble(0);
        double b = getDouble(1);
        // Each moment exists only above a shape threshold and is NaN otherwise: a > 1 for the
        // mean, 2 for the variance, 3 for skew and 4 for kurtosis.
        if (a > 1) {
            return b / (a - 1);
        } else {
            return Double.NaN;
        }
    }

    @Override
    public double var() {
        double a = getDouble(0);
        double b = getDouble(1);
        if (a > 2) {
            return Math.pow(b, 2) / (Math.pow((a - 1), 2) * (a - 2));
        } else {
            return Double.NaN;
        }
    }

    @Override
    public double skew() {
        double a = getDouble(0);
        if (a > 3) {
            return 4 * Math.sqrt(a - 2) / (a - 3);
        } else {
            return Double.NaN;
        }
    }

    @Override
    public double kurt() {
        double a = getDouble(0);
        if (a > 4) {
            // Full kurtosis: the excess formula plus 3.
            return (30 * a - 66) / ((a - 3) * (a - 4)) + 3;
        } else {
            return Double.NaN;
        }
    }

    @Override
    public double mode() {
        double a = getDouble(0);
        double b = getDouble(1);
        return b / (a + 1);
    }

    @Override
    public double entropy() {
        double a = getDouble(0);
        double b = getDouble(1);
        return a + Math.log(b) + DistUtil.lgammafn(a) - (1 + a) * DistUtil.digamma(a);
    }

    /**
     * Closed-form estimate: fits a gamma shape to the reciprocals with s = log(mean of 1/x) − mean
     * of log(1/x) and a = (3 − s + sqrt((s−3)² + 24s))/(12s), then sets b = a/mean(1/x). Example x
     * = {1,2,4}: the reciprocals' mean is 0.583, s ≈ 0.154, a ≈ 3.40 and b ≈ 5.82.
     */
    @Override
    public double[] fit(double[] x) {
        double s = 0;
        double[] xinv = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            xinv[i] = 1 / x[i];
            s += Math.log(xinv[i]);
        }
        double m = Descriptive.mean(xinv);
        s = Math.log(m) - s / (x.length);
        double a = (3 - s + Math.sqrt(Math.pow(s - 3, 2) + 24 * s)) / (12 * s);
        return new double[]{a, a / m};
    }

    /**
     * Fixed start at the defaults a = b = 5, both bounded below at 0; the check lets zero through
     * and rejects only negative data.
     */
    public double[] mle(double[] x) throws SolverException {
        if (Descriptive.min(x) >= 0) {
            double[] start = new double[]{5,5};
            double[] lb = new double[]{0,0};
            return MLE.fit(this, x, start,lb);
        } else {
            throw new SolverException("Inverse gamma",
                    "Maximum Likelihood",
                    "Negative data cannot be fitted.");
        }
    }

    public double[] mom(double[] x) throws SolverException {
        if (Descriptive.min(x) >= 0) {
            double[] start = new double[]{5,5};
            double[] lb = new double[]{0,0};
            return MoM.fit(this, x, start,lb);
        } else {
            throw new SolverException("Inverse gamma",
                    "Method of Moments",
                    "Negative data cannot be fitted.");
        }
    }

    /**
     * Because X = 1/Y reverses order, the p-quantile of X is 1 over the (1−p)-quantile of the
     * helper Y.
     */
    public double[] inv(double[] p) {
        int n = p.length;
        double[] pin = new double[n];
        for (int k = 0; k < n; k++) {
            pin[k] = 1 - p[k];
        }
        double[] iGamSamples = getGam().inv(pin);
        for (int k = 0; k < n; k++) {
            iGamSamples[k] = 1 / iGamSamples[k];
        }
        return iGamSamples;
    }

    /**
     * Registers key "invgam" with its alias; both a and b must satisfy 0<x.
     */
    public static class InvGamMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "invgam";

        public InvGamMetadata() {
            super(
                    KEY,
                    new String[]{"inverse gamma"},
                    "Inverse Gamma",
                    "Specifies a inverse gamma distribution with shape parameter a and scale "
                    + " parameter b. ",
                    new FunctionParameterMetadata(
                    "a",
                    "Shape",
                    new Double(DEFAULT_A),
                    "The shape parameter",
                    new BoundaryConditions("0<x"),
                    new Double[]{}),
                    new FunctionParameterMetadata(
                    "b",
                    "Scale",
                    new Double(DEFAULT_B),
                    "The scale parameter",
                    new BoundaryConditions("0<x"),
                    new Double[]{}));
            setInformation(
                    "<p>In probability theory and statistics, the inverse gamma distribution is a two-parameter family of continuous probability distributions. "
                    + "It has a shape parameter <b>a</b> and a scale parameter <b>b</b>.</p>"
                    + "<p>The probability density function of the inverse gamma distribution is</p>"
                    + "<p><tt>f(x,a,b) = exp(-b/x)*(1/x)^(a+1) * b^(a-1) / gamma(a)<br>where<br>&nbsp;&nbsp;gamma(x) = integral from 0 to inf of t^(x-1) exp(-t) dt.</tt></p>"
                    + "<p>support [0 &lt;= x &lt;= Inf]</p>");
        }

        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }

    /**
     * Demo that prints the 0.99999999 quantile of InvGam(1, 1) ten times, filling only the first
     * ten slots of yrnd.
     */
    public static void main(String[] args) {
        InvGam dist = new InvGam(1, 1);
        double[] yrnd = new double[5000];
        new Random();
        for (int m = 0; m < 10; m++) {
            yrnd[m] = dist.inv(0.99999999);
            System.out.println(m + " " + yrnd[m]);
        }
    }
}
