/*
 * Implements the semicircle distribution centred at m with radius R. The pdf and cdf come from
 * closed forms, and moments and entropy are fixed expressions in m and R. inv has no closed form.
 * It runs a damped Newton iteration on a standard semicircle over [0, 1] (m=0.5, R=0.5), then maps
 * the result linearly onto [m−R, m+R]. Fitting passes a start that covers every sample to MLE or
 * MoM, with R held non-negative.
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
 * Semicircular Distribution.
 * Input Parameters: m = mean, R = radius
 * pdf(x) = 2/(pi*R*R) * sqrt(R*R - (x-m)^2)
 */

public class Semicirc extends AbstractContinuousDistribution {

  /**
   * Input Parameters: m = mean, R = radius
   */
    private final static int PARAM_M = 0;
    private final static int PARAM_R = 1;
    private final static double DEFAULT_M = 0;
    private final static double DEFAULT_R = 1;
    /**
     * A single static instance is returned by getMetadata for every Semicirc object.
     */
    private final static FunctionDistributionMetadata metadata = new SemicircMetadata();
    /**
     * Semicircular Distribution.
     * Input Parameters: m = mean, R = radius
     * pdf(x) = 2/(pi*R*R) * sqrt(R*R - (x-m)^2)
     * @param m The mean parameter
     * @param R The scale parameter
     */
    public Semicirc(double m, double R) {
        super(new Double[]{m, R});
    }

    /**
     * Nothing is passed to the superclass here, so DEFAULT_M and DEFAULT_R are not applied by this
     * constructor.
     */
    public Semicirc() {
    }

    public Semicirc(double[] par) {
        this(par[0], par[1]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(double[] x) {
        final double[] y = new double[x.length];
        double m  = getDouble(PARAM_M);
        double R = getDouble(PARAM_R);
        for (int i = 0; i<y.length;i++) {
            if (x[i] >= m - R && x[i] <= m + R) {
                // With u=(x−m)/R, this equals the documented 2/(πR²)·√(R²−(x−m)²). For m=0, R=1
                // and x=0 it gives 2/π ≈ 0.637.
                y[i] = 2/(Math.PI*R) * Math.sqrt(1 - Math.pow((x[i] - m)/R,2.0));
            } else {
                y[i] = 0.0;
            }
        }
        return y;
    }

    @Override
    public double[] cdf(double[] x) {
        double m  = getDouble(PARAM_M);
        double R = getDouble(PARAM_R);
        double[] p = new double[x.length];
        for (int i = 0; i < p.length; i++) {
            // Strict bounds keep asin and the square root inside (−1, 1). The endpoints go to the
            // other branches: x=m+R yields 1 and x=m−R yields 0. For u=0 the result is 0.5.
            if (x[i] > m - R && x[i] < m + R) {
                double xmR = (x[i] - m)/R;
                p[i] = 0.5 + 1/Math.PI* (xmR*Math.sqrt(1. - xmR*xmR) +  Math.asin(xmR));
            } else if (x[i] >= m + R) {
                p[i] = 1.0;
            } else {
                p[i] = 0;
            }
        }
        return p;
    }

    @Override
    public double[] inv(double[] p) {
        double m  = getDouble(PARAM_M);
        double R = getDouble(PARAM_R);
        // Solving on the unit-width semicircle makes q a fraction of the support, so a tolerance
        // relative to q means the same thing for every m and R.
        final Semicirc semcirc = new Semicirc(0.5,0.5);
        final int maxiter = 500;
        // ε^0.75 is about 1.8e-12.
        final double reltol = Math.pow(Math.ulp(1.0),0.75);
        double[] r = new double[p.length];
        for (int i = 0; i < r.length; i++) {
            if (p[i] < 1. && p[i] > 0.) {
                double q = p[i];                         // Starting guess for the quantile
                double F = semcirc.cdf(q); // the present value of the cdf
                double dF = F - q;            // Deviation of the F from target value (probabilty)

                // Iterate until function is zero
                for (int iter = 0; iter < maxiter; iter++) {
                    // Density at q
                    final double f = semcirc.pdf(q);
                    // Newton step in q
                    double h = dF / f;
                    // Calculate new q, (step in q-direction)
                    double qNew = Math.max(q / 10.0, Math.min(10.0 * q, q - h));
                    // Converged when the step is small
                    boolean done = Math.abs(h) <= (reltol * q);
                    // prevent endless looping
                    if (done) {
                        q = qNew;
                        break;
                    }
                    double dFold = dF;
                    // halve the step while the deviation grows
                    for (int j = 0; j < 25; j++) {
                        // Each retry halves the step toward q, up to 25 times, until the cdf error
                        // no longer grows.
                        F = semcirc.cdf(qNew);
                        dF = F - p[i];
                        boolean worse = Math.abs(dF) > Math.abs(dFold) && !done;
                        if (!worse) {
                            break;
                        }
                        qNew = (q + qNew) * .5;  /* a little closer to q */
                    }
                    q = qNew;
                }
                // The unit fraction q becomes m−R + 2R·q; for m=0, R=1 and p=0.5, q=0.5 maps to 0.
                // If maxiter runs out, the last iterate is used.
                r[i] = m - R + (m + R - (m - R)) * q;/* Scale Q to the distribution*/
            } else if (p[i]==1.0) {
                r[i]= m + R;
            } else if (p[i]==0.0) {
                r[i]= m - R;
            } else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double max() {
        double m  = getDouble(PARAM_M);
        double R = getDouble(PARAM_R);
        return m+R;
    }

    @Override
    public double min() {
        double m  = getDouble(PARAM_M);
        double R = getDouble(PARAM_R);
        return m-R;
    }

    @Override
    public double mean() {
        return getDouble(PARAM_M);
    }

    @Override
    public double mode() {
        return getDouble(PARAM_M);
    }

    @Override
    public double var() {
        double R = getDouble(PARAM_R);
        // For example, R=2 gives variance 1.
        return R*R/4;
    }

    @Override
    public double skew() {
        return 0d;
    }

    @Override
    public double kurt() {
        // The semicircle's kurtosis is 2, which is an excess kurtosis of −1.
        return 2d;
    }

    @Override
    public double entropy() {
        // This is the differential entropy ln(πR) − 1/2.
        return Math.log(Math.PI*getDouble(PARAM_R)) - 0.5;
    }

    @Override
    public double[] mle(double[] x) throws SolverException {
        double m = Descriptive.mean(x);
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0.0};
        // The start is m = sample mean and R = the larger distance from the mean to an extreme,
        // plus 1, so the initial support holds every sample. Data {1, 2, 6} gives {3, 4}, a
        // support of [−1, 7]. Only R has a lower bound, 0.
        return MLE.fit(this, x, new double[]{m,Math.max(m - min, max - m) + 1}, lb);
    }

    @Override
    public double[] mom(double[] x) throws SolverException {
        double m = Descriptive.mean(x);
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        double[] lb = new double[]{Double.NEGATIVE_INFINITY, 0.0};
        // This uses the same start and bounds as mle, but fits by matching moments instead.
        return MoM.fit(this, x, new double[]{m,Math.max(m - min, max - m) + 1}, lb);
    }

    /**
     * The metadata registers the key "semicircular" with the alias "semicirc" and the parameter
     * names "m" and "r". Only r has a bound, 0<x; test adds nothing beyond the superclass.
     */
    public static class SemicircMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "semicircular";

        public SemicircMetadata() {
            super(KEY, new String[]{"semicirc"}, "Semicircular", "Specifies an Semicircular distribution with the entered location m and scale (radius) R.",
                     new FunctionParameterMetadata("m", "Location",
                                              new Double(DEFAULT_M), "Location"),
                    new FunctionParameterMetadata("r", "Scale",
                                              new Double(DEFAULT_R), "Scale (radius)",
                                              new BoundaryConditions("0<x"),
                                              new Double[]{}));
            setInformation("The Semicircular distribution, like the Cosine distribution, is sometimes used as an alternative to the Normal distribution.");
        }

       @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);

        }

    }
}
