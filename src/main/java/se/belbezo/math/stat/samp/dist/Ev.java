/*
 * Models the largest-extreme (Gumbel maximum) distribution with location alpha and scale beta,
 * with density, CDF, quantiles and moments in closed form. The method of moments gets beta from
 * the sample variance and then alpha from the mean. Maximum likelihood first rescales the data
 * onto [−1, 0]. It then brackets the root of a one-dimensional likelihood equation for the scale
 * by repeated halving or doubling, refines it with Fzero, and maps the result back to the original
 * units. perc2par derives both parameters from two percentile/value pairs.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fzero;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Extreme value Distribution Class.
 */
public class Ev
    extends AbstractContinuousDistribution {

    private static final int PARAM_ALPHA = 0;
    private static final int PARAM_BETA = 1;
    private static final double DEFAULT_ALPHA = 0.0;
    private static final double DEFAULT_BETA = 1;

    private static final FunctionDistributionMetadata metadata = new EvMetadata();

    public Ev(final double alpha, final double beta) {
        super(new Object[] { alpha, beta });
    }

    public Ev() {
        super();
    }

    public Ev(final double[] par) {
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
            // At negative infinity the exponent becomes infinity minus infinity, which is NaN, so
            // the density is set to 0 directly.
            if (x[i] == Double.NEGATIVE_INFINITY) {
                y[i] = 0;
            } else {
                y[i] = Math.exp((alpha - x[i]) / beta - Math.exp((alpha - x[i]) / beta)) / beta;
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
            p[i] = Math.exp(-Math.exp((alpha - x[i]) / beta));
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
                // Inverts p = exp(−exp((alpha−x)/beta)); p = e^(−1) ≈ 0.368 gives x = alpha. The
                // endpoints map to the infinities, and values outside [0, 1] or NaN map to NaN.
                r[i] = -Math.log(-Math.log(p[i])) * beta + alpha;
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

        // Mean is alpha plus beta times the constant also used in entropy and mom; alpha = 0 and
        // beta = 1 give about 0.577.
        return 0.5772156649015329 * beta + alpha;
    }

    @Override
    public double mode() {
        final double alpha = getDouble(PARAM_ALPHA);
        return alpha;
    }

    @Override
    public double var() {
        final double beta = getDouble(PARAM_BETA);
        // Variance is π²β²/6; beta = 1 gives about 1.645.
        return Math.pow(Math.PI, 2) / 6 * Math.pow(beta, 2);
    }

    @Override
    public double skew() {
        // Skewness does not depend on the parameters and evaluates to about 1.14.
        return 12 * Math.sqrt(6) * 1.20205690315732 / Math.pow(Math.PI, 3);
    }

    @Override
    public double kurt() {
        // Returns the non-excess kurtosis, 3 + 2.4 = 5.4, for every parameter choice.
        return 3 + 12. / 5;
    }

    @Override
    public double entropy() {
        final double beta = getDouble(PARAM_BETA);
        // Entropy is ln(beta) plus the constant plus 1; beta = 1 gives about 1.577.
        return Math.log(beta) + 0.5772156649015329 + 1;
    }

    // Solves the likelihood equation for the scale on normalized data, then derives the location
    @Override
    public double[] mle(final double[] x) throws SolverException {
        final int n = x.length;
        final double rangex = Descriptive.range(x);
        final double maxx = Descriptive.max(x);

        // Identical values have zero range and cannot be normalized, so the fit returns the first
        // value as location and 0 as scale.
        if (rangex < Double.MIN_VALUE) {
            return new double[] { x[0], 0 };
        }

        final double[] x0 = new double[n];
        for (int i = 0; i < n; i++) {
            // maxx − rangex is the sample minimum, so each value maps to (min − x)/range. The
            // minimum goes to 0 and the maximum to −1; with data 0.1..0.7, the value 0.3 becomes
            // −1/3. The sign flip turns the largest-extreme fit into a smallest-extreme problem on
            // x0.
            x0[i] = (maxx - rangex - x[i]) / rangex;
        }
        // initial guess for the scale from the moments
        double sigmahat = Math.sqrt(6) * Descriptive.std(x0) / Math.PI;
        // The unweighted mean of the normalized data does not depend on sigma, so it is computed
        // once and passed to Lkeqn.
        final double wgtmeanUnc = Descriptive.mean(x0);

        final Lkeqn lkeqn = new Lkeqn(x0, wgtmeanUnc);
        double lower;
        double upper;
        // The sign of the equation at the moment guess decides the search direction. Each step
        // keeps the previous point as the other end, so the sign change stays between lower and
        // upper.
        if (lkeqn.feval(sigmahat) > 0) {
            // if lkeqn > 0 then expand down to bracket the solution
            upper = sigmahat;
            lower = 0.5 * upper;
            while (lkeqn.feval(lower) > 0) {
                upper = lower;
                lower = 0.5 * upper;
                // If halving pushes lower below the smallest positive double without a sign
                // change, the fit gives up.
                if (lower < Double.MIN_VALUE) {
                    throw new SolverException("Extreme value", "Maximum Likelihood",
                                              "Unable to reach a maximum likelihood solution.");
                }
            }
        } else {
            // if lkeqn <= 0 then expand up to bracket the solution
            lower = sigmahat;
            upper = 2 * lower;
            while (lkeqn.feval(upper) < 0) {
                lower = upper;
                upper = 2 * lower;
                // Doubling eventually overflows to infinity, which exceeds MAX_VALUE and ends the
                // search with an error.
                if (upper > Double.MAX_VALUE) {
                    throw new SolverException("Extreme value", "Maximum Likelihood",
                                              "Unable to reach a maximum likelihood solution.");
                }
            }
        }

        final double[] bnds = { lower, upper };
        final Fzero search = new Fzero(lkeqn, bnds);
        // Fzero refines the bracket to a scale tolerance of 1e-6 in normalized units, and a solve
        // result of 1 is treated as success.
        search.setTolX(1e-6);

        try {
            if (search.solve() == 1) {
                sigmahat = search.getB();
                double tmp = 0.0;
                for (int i = 0; i < n; i++) {
                    tmp += Math.exp(x0[i] / sigmahat);
                }
                // With the scale fixed, the normalized location has the closed form sigma·ln(mean
                // of exp(x0/sigma)).
                final double muhat = sigmahat * Math.log(tmp / n);
                // Undoes x0 = (min − x)/range: the location becomes min − range·muhat and the
                // scale becomes range·sigmahat.
                return new double[] { maxx - rangex - rangex * muhat, rangex * sigmahat }; // unnormalize
            } else {
                throw new SolverException("Extreme value", "Maximum Likelihood", search.getMessage());
            }
        } catch (final SolverException e) {
            throw new SolverException("Extreme value", "Maximum Likelihood", e.getMessage());
        }
    }

    /**
     * Likelihood equation for the scale, sigma + mean(x) − Σx·w/Σw with weights w = exp(x/sigma);
     * the scale estimate is its root.
     */
    private static class Lkeqn
        extends AbstractFun {

        int n;
        double[] x;
        double xbarWgtUnc;

        public Lkeqn(final double[] x, final double wgtmeanUnc) {
            this.x = x;
            xbarWgtUnc = wgtmeanUnc;
            n = this.x.length;
        }

        @Override
        public double feval(final double[] sigma) {

            double sumw = 0, sumxw = 0;

            for (int i = 0; i < n; i++) {
                // With the data from mle every x is at most 0, so each weight is at most 1 and
                // cannot overflow. The minimum maps to 0 with weight 1, which keeps sumw at least
                // 1.
                final double w = Math.exp(x[i] / sigma[0]);
                sumw += w;
                sumxw += x[i] * w;
            }

            return sigma[0] + xbarWgtUnc - sumxw / sumw;
        }
    }

    @Override
    public double[] mom(final double[] x) throws SolverException {
        final double m = Descriptive.mean(x);
        final double v = Descriptive.var(x);
        // Matching the variance π²β²/6 gives beta = sqrt(6·var)/π; the mean is then shifted down
        // by the constant times beta.
        final double beta = Math.sqrt(v * 6) / Math.PI;
        final double alpha = m - 0.5772156649015329 * beta;
        return new double[] { alpha, beta };
    }

    @Override
    public double getPlotMin() {
        // The lower plot limit is the 0.005% quantile; alpha = 0 and beta = 1 give about −2.29.
        return inv(5e-5);
    }

    /**
     * Parameter computation based on percentiles for the Extreme Value Distribution.
     */
    public double[] perc2par(final double... args) {
        // Arguments are percent levels and their values, in the order p1, r1, p2, r2.
        final double p1 = args[0], r1 = args[1], p2 = args[2], r2 = args[3];

        // Solves r = alpha − beta·ln(−ln(p/100)) at both points. p1 = 50, r1 ≈ 0.3665, p2 = 90, r2
        // ≈ 2.2504 give beta = 1 and then alpha = 0. Equal percents make the denominator 0.
        final double beta = (r2 - r1) / (-Math.log(-Math.log(p2 / 100.)) + Math.log(-Math.log(p1 / 100.)));
        final double alpha = r1 + Math.log(-Math.log(p1 / 100.)) * beta;

        return new double[] { alpha, beta };
    }

    public static class EvMetadata
        extends FunctionDistributionMetadata {

        public static final String KEY = "ev";

        public EvMetadata() {
            // Registers under "ev" with the alternate key "extremevalue". Only beta carries the
            // "0<x" boundary; alpha has none.
            super(KEY, new String[] { "extremevalue" }, "Extreme Value",
                  "specifies an extreme value distribution with location parameter alpha and shape parameter beta.",
                  new FunctionParameterMetadata("alpha", "Location", new Double(0.), "The location parameter"),
                  new FunctionParameterMetadata("beta", "Scale", new Double(1.), "The scale parameter",
                                                   new BoundaryConditions("0<x")));

            final String html = "<p>The extreme value type I distribution has two forms. One is based on the smallest extreme and the other is based on the largest extreme. We call these the minimum and maximum cases, respectively. Formulas and plots for both cases are given. The extreme value type I distribution is also referred to as the Gumbel distribution.</p>"
                                + "<p>The general formula for the probability density function of the Gumbel (maximum) distribution is</p>"
                                + "<p><tt>f(x,alpha,beta) = exp((alpha-x)/beta-exp((alpha-x)/beta))/beta</tt></p>"
                                + "<p>support [-Inf &lt;= x &lt;= Inf]</p>"
                                + "<br>";
            setInformation(html);
        }

        @Override
        public void test(final Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }

    }

    /**
     * Fits the sample 0.1, 0.3, 0.6, 0.7 by maximum likelihood and prints the location and scale.
     */
    public static void main(final String[] args) throws SolverException {
        final double[] par1 = new double[] { 0.1, 0.3, 0.6, 0.7 };
        final double[] par = new Ev().mle(par1);
        System.out.println(" [" + par[0] + "," + par[1] + "]");
    }

}
