/*
 * Models the Erlang distribution with scale beta and integer shape M. Density and CDF are computed
 * directly from the closed form and DistUtil.gammainc. Quantiles come from a unit-scale Gamma
 * object rescaled by beta. That Gamma object is created lazily with shape 1 and kept in step with
 * M by setPar, so it never holds beta. Moment fitting yields an integer shape of at least 1, and
 * maximum likelihood starts from that result. Both fits reject data whose minimum is not positive.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Erlang Distribution Class.
 */
public class Erl
    extends AbstractContinuousDistribution {

    private static final int PARAM_BETA = 0;
    private static final int PARAM_M = 1;
    private static final double DEFAULT_BETA = 0.5;
    private static final int DEFAULT_M = 1;

    /**
     * Gamma with the current shape and scale 1; callers apply beta themselves, so it is not stored
     * here.
     */
    Gam gam;

    private static final FunctionDistributionMetadata metadata = new ErlMetadata();

    public Erl(final double beta, final int m) {
        super(new Object[] { beta, m });
    }

    public Erl() {
        super();
    }

    public Erl(final double[] par) {
        this(par[PARAM_BETA], (int) par[PARAM_M]);
    }

    @Override
    public void setPar(final Object par, final int i) {
        super.setPar(par, i);
        // Update gam object used in pdf etc.
        final Double m = getDouble(PARAM_M);
        if (m != null) {
            // Only the shape is copied across; the scale stays 1 because inv multiplies the Gamma
            // quantile by beta.
            getGam().setPars(new Object[] { m, 1. });
        }
    }

    /**
     * Lazily builds the Gamma with the default shape 1, so inv has an object to use even before
     * setPar has updated it.
     */
    public Gam getGam() {
        if (gam == null) {
            gam = new Gam(DEFAULT_M, 1.);
        }
        return gam;
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(final double[] x) {
        final double[] y = new double[x.length];
        // The shape is read as a double so it can go straight into pow and DistUtil.gamma_cody.
        final double m = getDouble(PARAM_M);
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < y.length; i++) {
            // Negative x lies outside the support and gets density 0. Other points use
            // (x/beta)^(m−1)·e^(−x/beta), divided by beta times DistUtil.gamma_cody(m).
            if (x[i] < 0) {
                y[i] = 0;
            } else {
                y[i] = Math.pow(x[i] / beta, m - 1) * Math.exp(-x[i] / beta) / (beta * DistUtil.gamma_cody(m));
            }
        }

        return y;
    }

    @Override
    public double[] cdf(final double[] x) {
        final double[] p = new double[x.length];
        final int m = getInt(PARAM_M);
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < p.length; i++) {
            // Positive infinity maps to 1 and non-positive x to 0. Every other point passes x/beta
            // and the integer shape to DistUtil.gammainc.
            if (x[i] == Double.POSITIVE_INFINITY) {
                p[i] = 1;
            } else if (x[i] <= 0) {
                p[i] = 0;
            } else {
                p[i] = DistUtil.gammainc(x[i] / beta, m, 1);
            }
        }

        return p;
    }

    @Override
    public double[] inv(final double[] p) {
        final double[] r = new double[p.length];
        final double beta = getDouble(PARAM_BETA);

        for (int i = 0; i < r.length; i++) {
            // Interior probabilities take the unit-scale Gamma quantile times beta. p = 0 and p =
            // 1 map to the support ends 0 and +infinity. Values outside [0, 1], and NaN, give NaN.
            if ((p[i] < 1) && (p[i] > 0)) {
                r[i] = beta * getGam().inv(p[i]);
            } else if (p[i] == 0) {
                r[i] = 0;
            } else if (p[i] == 1) {
                r[i] = Double.POSITIVE_INFINITY;
            } else {
                r[i] = Double.NaN;
            }
        }

        return r;
    }

    @Override
    public double min() {
        return 0;
    }

    @Override
    public double mean() {
        final int m = getInt(PARAM_M);
        final double beta = getDouble(PARAM_BETA);

        // Mean is beta·M; beta = 0.5 and M = 3 give 1.5.
        return beta * m;
    }

    @Override
    public double var() {
        final double beta = getDouble(PARAM_BETA);
        // Reuses mean(), so the variance is beta²·M; the example above gives 0.75.
        return mean() * beta;
    }

    @Override
    public double skew() {
        final int m = getInt(PARAM_M);
        return 2 / Math.sqrt(m);
    }

    @Override
    public double kurt() {
        final int m = getInt(PARAM_M);
        return 3 + 6.0 / m;
    }

    @Override
    public double mode() {
        final int m = getInt(PARAM_M);
        final double beta = getDouble(PARAM_BETA);
        // A shape below 1 returns mode 0. Otherwise the mode is beta·(M−1), so M = 1 also puts it
        // at 0.
        if (m < 1) {
            return 0;
        }
        return beta * (m - 1);
    }

    @Override
    public double[] mle(final double[] x) throws SolverException {
        final double minx = Descriptive.min(x);
        // Fitting needs strictly positive data; a minimum of 0 or below throws.
        if (minx > 0) {
            final double TOL = 0;

            final double[] lb = { TOL, TOL };

            // Both parameters are bounded below by 0, and the search starts from the moment
            // estimates.
            final double[] pars = MLE.fit(this, x, mom(x), lb);
            // The cast truncates toward zero, so a fitted shape of 2.9 becomes 2 and anything
            // below 1 becomes 1.
            pars[PARAM_M] = Math.max(1, (int) pars[PARAM_M]); // round to integer >= 1

            return pars;
        } else {
            throw new SolverException("Erlang", "Maximum Likelihood", "Negative data cannot be fitted.");
        }
    }

    @Override
    public double[] mom(final double[] x) throws SolverException {
        final double minx = Descriptive.min(x);
        if (minx > 0.) {
            final double m = Descriptive.mean(x);
            final double v = Descriptive.var(x);
            // Matches mean M·beta and variance M·beta² with beta = var/mean and M = mean²/var,
            // truncated and raised to at least 1. A mean of 4 and variance of 8 give beta = 2 and
            // M = 2.
            return new double[] { v / m, Math.max(1, (int) (m * m / v)) };
        } else {
            throw new SolverException("Erlang", "Method of Moments", "Negative data cannot be fitted.");
        }
    }

    public static class ErlMetadata
        extends FunctionDistributionMetadata {

        public static final String KEY = "erl";

        public ErlMetadata() {
            // Registers under "erl" with the alternate key "erlang". beta is a Double defaulting
            // to 0.5; the shape is an Integer defaulting to 1 with the extra alternate key "m".
            super(KEY, new String[] { "erlang" }, "Erlang",
                  "Specifies an Erlang distribution with the scale a and shape r.",
                  new FunctionParameterMetadata("beta", "Scale", new Double(0.5), "The scale parameter",
                                                   new BoundaryConditions("0<x")),
                  new FunctionParameterMetadata("M", "M", new Integer(1), "The shape parameter",
                                                   new BoundaryConditions("0<x")).altKeys("m"));
            final String html = "<p>The Erlang distribution is a continuous probability distribution with wide applicability primarily due to its relation to the exponential and Gamma distributions. The Erlang distribution was developed by A. K. Erlang to examine the number of telephone calls which might be made at the same time to the operators of the switching stations. This work on telephone traffic engineering has been expanded to consider waiting times in queueing systems in general. The distribution is now used in the field of stochastic processes.</p>"
                                + "<p>When the shape parameter <b>r</b> equals 1, the distribution simplifies to the exponential distribution.</p>"
                                + "<p>The probability density function for the Erlang distribution is:</p>"
                                + "<p><tt>f(x,beta,m) = (x/beta)^(m-1)*exp(-x/beta)/(beta*gamma(m))</tt></p>"
                                + "<p>support [0 &lt;= x &lt;= Inf]</p>"
                                + "<br>";
            setInformation(html);
        }

        @Override
        public void test(final Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // The cast assumes the second value is an Integer, so any other type fails with
            // ClassCastException. This check only rejects negative values.
            if ((Integer) parameterValues[1] < 0) {
                throw new IllegalArgumentException("Parameter R must be an Integer larger than 0");
            }
        }

    }

}
