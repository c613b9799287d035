/*
 * Models the error function distribution with a single parameter h. It hands density, CDF,
 * quantile, minimum and moment calls to a zero-mean normal distribution whose standard deviation
 * is sqrt(1/(2h²)). The normal object is created lazily with h = 1. setPar rebuilds its parameters
 * whenever h is set. Fitting goes through the generic MLE and MoM routines with h bounded below by
 * 0.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Error Function Distribution Class.
 */
public class Erf
    extends AbstractContinuousDistribution {

    private static final int PARAM_H = 0;
    private static final double DEFAULT_H = 1.0;

    /**
     * Holds the normal distribution derived from h; it stays null until getNorm first runs, so
     * other code reads it through getNorm.
     */
    Norm norm;

    private static final FunctionDistributionMetadata metadata = new ErfMetadata();

    public Erf(final double h) {
        super(new Object[] { h });
    }

    public Erf() {
        super();
    }

    public Erf(final double[] par) {
        this(par[0]);
    }

    @Override
    public void setPar(final Object par, final int i) {
        // The base class stores the value first. If h is set, it becomes the normal's standard
        // deviation sqrt(1/(2h²)); for h = 2 that gives sqrt(1/8) ≈ 0.354. Nothing changes while h
        // is still null.
        super.setPar(par, i);
        final Double h = getDouble(PARAM_H);
        if (h != null) {
            getNorm().setPars(new Object[] { 0., Math.sqrt(1 / (2 * Math.pow(h, 2))) });
        }
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Builds the normal on first use with the default h = 1, which gives a standard deviation of
     * about 0.707. This lets the delegating methods work before any parameter has been set.
     */
    private Norm getNorm() {
        if (norm == null) {
            norm = new Norm(0., Math.sqrt(1 / (2 * Math.pow(DEFAULT_H, 2))));
        }
        return norm;
    }

    @Override
    public double[] pdf(final double[] x) {
        return getNorm().pdf(x);
    }

    @Override
    public double[] cdf(final double[] x) {
        return getNorm().cdf(x);
    }

    @Override
    public double[] inv(final double[] p) {
        return getNorm().inv(p);
    }

    @Override
    public double min() {
        return getNorm().min();
    }

    @Override
    public double mean() {
        return getNorm().mean();
    }

    @Override
    public double var() {
        return getNorm().var();
    }

    @Override
    public double skew() {
        return getNorm().skew();
    }

    @Override
    public double kurt() {
        return getNorm().kurt();
    }

    @Override
    public double mode() {
        return getNorm().mode();
    }

    @Override
    public double[] mle(final double[] x) throws SolverException {
        // Starts h at sqrt(1/(2·var)), the value for which the normal variance 1/(2h²) equals the
        // sample variance; a variance of 0.5 gives h = 1. The lower bound keeps h non-negative.
        final double[] start = { Math.sqrt(1 / (2 * Descriptive.var(x))) };
        final double[] lb = { 0 };
        return MLE.fit(this, x, start, lb);
    }

    @Override
    public double[] mom(final double[] x) throws SolverException {
        // Starts the moment fit at sqrt(0.5) times the sample standard deviation, with h bounded
        // below by 0.
        final double[] start = { Math.sqrt(0.5) * Descriptive.std(x) };
        final double[] lb = { 0 };
        return MoM.fit(this, x, start, lb);
    }

    public static class ErfMetadata
        extends FunctionDistributionMetadata {

        public static final String KEY = "erf";

        public ErfMetadata() {
            // Registers under "erf" with the alternate key "errorfunction" and one Double
            // parameter h, which defaults to 1 and has the boundary "0<x".
            super(KEY, new String[] { "errorfunction" }, "Erf (Error Function)",
                  "Specifies an error function distribution with the entered location parameter h.",
                  new FunctionParameterMetadata("h", "Location", new Double(1.), "The location parameter",
                                                   new BoundaryConditions("0<x")));
        }

        @Override
        public void test(final Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }

    }

}
