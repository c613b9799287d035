/*
 * Models the smallest-extreme (Gumbel minimum) distribution, the mirror image of the maximum form,
 * with location alpha and scale beta. Density, CDF, quantile and moments are closed forms in (x −
 * alpha)/beta. Moment estimates come from the sample mean and variance. They serve as the start
 * point for the generic MLE fit, which leaves alpha unbounded below and bounds beta below by 0.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * extreme value min Distribution Class.
 */
public class EvMin
    extends AbstractContinuousDistribution {

    private static final int PARAM_ALPHA = 0;
    private static final int PARAM_BETA = 1;
    private static final double DEFAULT_ALPHA = 0.0;
    private static final double DEFAULT_BETA = 1;

    private static final FunctionDistributionMetadata metadata = new EvMinMetadata();

    public EvMin(final double alpha, final double beta) {
        super(new Object[] { alpha, beta });
    }

    public EvMin() {
        super();
    }

    public EvMin(final double[] par) {
        this(par[PARAM_ALPHA], par[PARAM_BETA]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(final double[] x) {
        final double[] y = new double[x.length];
        final double alpha = getDouble(PARAM_ALPHA);
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < y.length; i++) {
            // Negative infinity is given density 0 directly rather than evaluated.
            if (x[i] == Double.NEGATIVE_INFINITY) {
                y[i] = 0;
            } else {
                y[i] = Math.exp((x[i] - alpha) / beta - Math.exp((x[i] - alpha) / beta)) / beta;
            }
        }

        return y;
    }

    @Override
    public double[] cdf(final double[] x) {
        final double[] p = new double[x.length];
        final double alpha = getDouble(PARAM_ALPHA);
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < p.length; i++) {
            // CDF is 1 − exp(−exp((x − alpha)/beta)); at x = alpha it is 1 − e^(−1) ≈ 0.632.
            p[i] = 1 - Math.exp(-Math.exp((x[i] - alpha) / beta));
        }

        return p;
    }

    @Override
    public double[] inv(final double[] p) {
        final double[] r = new double[p.length];
        final double alpha = getDouble(PARAM_ALPHA);
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < r.length; i++) {
            if ((p[i] < 1) && (p[i] > 0)) {
                // Inverts the CDF above, so p ≈ 0.632 returns alpha. p = 0 and p = 1 map to the
                // infinities, and anything else outside (0, 1), including NaN, maps to NaN.
                r[i] = Math.log(-Math.log(1 - p[i])) * beta + alpha;
            } else if (p[i] == 0) {
                r[i] = Double.NEGATIVE_INFINITY;
            } else if (p[i] == 1) {
                r[i] = Double.POSITIVE_INFINITY;
            } else {
                r[i] = Double.NaN;
            }
        }

        return r;
    }

    @Override
    public double mean() {
        final double alpha = getDouble(PARAM_ALPHA);
        final double beta = getDouble(PARAM_BETA);

        // The mean lies below alpha by the constant times beta; alpha = 0 and beta = 1 give about
        // −0.577.
        return -0.5772156649015329 * beta + alpha;
    }

    @Override
    public double mode() {
        final double alpha = getDouble(PARAM_ALPHA);
        return alpha;
    }

    @Override
    public double var() {
        final double beta = getDouble(PARAM_BETA);
        // Variance π²β²/6 is the same as in the maximum form, since mirroring does not change
        // spread.
        return Math.pow(Math.PI, 2) / 6 * Math.pow(beta, 2);
    }

    @Override
    public double skew() {
        // Skewness is the negative of the maximum form's, about −1.14; kurtosis below stays at
        // 5.4.
        return -(12 * Math.sqrt(6) * 1.20205690315732) / Math.pow(Math.PI, 3);
    }

    @Override
    public double kurt() {
        return 3 + 12. / 5;
    }

    @Override
    public double[] mle(final double[] x) throws SolverException {
        // The location has no lower bound and the scale is bounded below by 0; the search starts
        // from the moment estimates.
        final double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
        return MLE.fit(this, x, mom(x), lb);
    }

    @Override
    public double[] mom(final double[] x) throws SolverException {
        final double m = Descriptive.mean(x);
        final double v = Descriptive.var(x);
        // beta = sqrt(6·var)/π, and alpha adds the constant times beta to the mean. A mean of 0
        // and variance of π²/6 give beta = 1 and alpha ≈ 0.577.
        final double beta = Math.sqrt(v * 6) / Math.PI;
        final double alpha = m + 0.5772156649015329 * beta;
        return new double[] { alpha, beta };
    }

    public static class EvMinMetadata
        extends FunctionDistributionMetadata {

        public static final String KEY = "evmin";

        public EvMinMetadata() {
            // Registers under "evmin", passing null as the alternate-key argument. beta has the
            // "0<x" boundary and alpha has none.
            super(KEY, null, "Extreme Value Min",
                  "specifies an extreme value min distribution with location parameter mu and shape parameter sigma.",
                  new FunctionParameterMetadata("alpha", "Location", new Double(0.), "The location parameter"),
                  new FunctionParameterMetadata("beta", "Scale", new Double(1.), "The scale parameter",
                                                   new BoundaryConditions("0<x")));

            final String html = "<p>The extreme value type I distribution has two forms. One is based on the smallest extreme and the other is based on the largest extreme. We call these the minimum and maximum cases, respectively. Formulas and plots for both cases are given. The extreme value type I distribution is also referred to as the Gumbel distribution.</p>"
                                + "<p>The general formula for the probability density function of the Gumbel (minimum) distribution is</p>"
                                + "<p><tt>f(x,alpha,beta) = exp((x-alpha)/beta-exp((x-alpha)/beta))/beta</tt></p>"
                                + "<p>support [-Inf &lt;= x &lt;= Inf]</p>"
                                + "<br>";
            setInformation(html);
        }

        @Override
        public void test(final Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }

    }

}
