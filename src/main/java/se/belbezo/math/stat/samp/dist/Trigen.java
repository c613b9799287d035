/*
 * Trigen is a triangular distribution described by two percentile points and a mode instead of by
 * its true minimum and maximum. Triang.perc2par converts those five values into the triangle's a,
 * b and c, and every distribution method delegates to a Triang built from them. setPar re-runs the
 * conversion after each change once all five parameters are present. The metadata test runs the
 * same conversion to reject combinations that cannot form a valid triangle. The fitting methods
 * fit a Triang and then express it as 5th and 95th percentile values.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * The trigen distribution is a triangular distribution with percentiles for the
 * min and max value.
 */
public class Trigen extends AbstractContinuousDistribution {

    /**
     * Indexes into the parameter list, in the order the constructor and the metadata use: bottom
     * value, top value, mode, bottom percentile, top percentile.
     */
    private final static int PARAM_BOTTOM = 0;
    private final static int PARAM_TOP = 1;
    private final static int PARAM_MOST_LIKELY = 2;
    private final static int PARAM_BOTTOM_PERC = 3;
    private final static int PARAM_TOP_PERC = 4;

    private final static double DEFAULT_BOTTOM = -1;
    private final static double DEFAULT_TOP = 1;
    private final static double DEFAULT_MOST_LIKELY = 0;
    /**
     * Percentiles are kept on the 0 to 100 scale; perc2par divides them by 100 itself.
     */
    private final static double DEFAULT_BOTTOM_PERC = 5;
    private final static double DEFAULT_TOP_PERC = 95;

    /**
     * The triangle that actually answers pdf, cdf, inv and the moments; it stays null until
     * getTriang or setPar first needs it.
     */
    Triang triang;
    
    
    /**
     * Creates the distribution instance with the values for the key parameters.
     * 
     * @param bottom
     *            the minimum value of the distribution (with the bottom
     *            percentile probability)
     * @param top
     *            the maximum value of the distribution (with the top
     *            percentile probability)
     * @param mostlikely
     *            the mode (most likely value) of the distribution
     * @param bottomperc
     *            the bottom percentile (numerically between 0 and 100)
     * @param topperc
     *            the top percentile (numerically between 0 and 100)
     */
    public Trigen(double bottom, double top, double mostlikely, double bottomperc, double topperc) {
        super(bottom, top, mostlikely, bottomperc, topperc);
    }

    /**
     * Creates the default distribution instance.
     */
    public Trigen() {
    }

    /**
     * Returns the underlying {@link Triang}, creating it from the default
     * bottom, top, most likely value and percentiles on first use.
     * 
     * @return the underlying {@link Triang}
     */
    public Triang getTriang() {
        // The lazy instance is built from the defaults, not from this object's parameters, so
        // until setPar has run with all five values set, results describe the default Trigen.
        if (triang == null) {
            triang = new Triang(Triang.perc2par(DEFAULT_BOTTOM_PERC, DEFAULT_BOTTOM, DEFAULT_TOP_PERC, DEFAULT_TOP, DEFAULT_MOST_LIKELY));
        }
        return triang;
    }

    /**
     * Sets the value for the parameter at parameter index <code>i</code> and
     * updates the triangular distribution.
     */
    @Override
    public void setPar(Object par, int i) {
        // The new value is stored first so that the getDouble calls below see it.
        super.setPar(par, i);
        // While any of the five parameters is still missing, the triangle is left as it is rather
        // than converting an incomplete set.
        if (getDouble(PARAM_BOTTOM_PERC) == null || getDouble(PARAM_BOTTOM) == null || getDouble(PARAM_TOP_PERC) == null
                || getDouble(PARAM_TOP) == null
                || getDouble(PARAM_MOST_LIKELY) == null) {
            return;
        }
        // Argument order matches perc2par's (p1, r1, p2, r2, c): percentile before value, bottom
        // before top, mode last.
        double[] pars = Triang.perc2par(getDouble(PARAM_BOTTOM_PERC), getDouble(PARAM_BOTTOM), getDouble(PARAM_TOP_PERC),
                getDouble(PARAM_TOP), getDouble(PARAM_MOST_LIKELY));
        // getTriang guarantees an instance exists; its a, b and c are overwritten with the
        // converted values.
        getTriang().setPars(pars[0], pars[1], pars[2]);
    }

    private final static FunctionDistributionMetadata metadata = new TrigenMetadata();
    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public static class TrigenMetadata extends FunctionDistributionMetadata {

        public final static String KEY = "trigen";

        public TrigenMetadata() {
            super(KEY,
                    null,
                    "Trigen",
                    "specifies a triangular distribution with three points - one at the most likely value and two at the specified bottom and top percentiles. The bottom percentile and top percentile are values between 0 and 100. Each percentile value gives the percentage of the total area under the triangle that falls to the left of the entered point. Use of the Trigen function avoids the problem of the minimum and maximum values not actually being possible occurrences in the standard Triang function. This is because in the Triang function these are the points where the distribution intersects the X-axis, or points of zero probability.",
                    new FunctionParameterMetadata("min", "Bottom value", new Double(DEFAULT_BOTTOM), "The bottom value", true, new Double[0]),
                    new FunctionParameterMetadata("max", "Top value", new Double(DEFAULT_TOP), "The top value", true, new Double[0]),
                    new FunctionParameterMetadata("mode", "Mode", new Double(DEFAULT_MOST_LIKELY), "The most likely value", true, new Double[0]),
                    new FunctionParameterMetadata("bottom", "Bottom %", new Double(DEFAULT_BOTTOM_PERC), "The bottom percentile", new BoundaryConditions("0<x<100"), new Double[0]),
                    new FunctionParameterMetadata("top", "Top %", new Double(DEFAULT_TOP_PERC), "The top percentile", new BoundaryConditions("0<x<100"), new Double[0]));
        }

        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            double min = (Double) parameterValues[0];
            double max = (Double) parameterValues[1];
            double mode = (Double) parameterValues[2];
            double bottom = (Double) parameterValues[3];
            double top = (Double) parameterValues[4];
            
            // This is stricter than Triang's own test: here the mode must lie strictly between the
            // bottom and top values, not merely within them.
            if(min >= mode) {
                throw new IllegalArgumentException("The mode must be larger than the bottom value");
            } else if(max <= mode) {
                throw new IllegalArgumentException("The mode must be less than the top value");
            }                
            double realmin;
            double realmax;
            // Any exception raised by the conversion is reported as an invalid combination rather
            // than passed on.
            try {
                double[] tmp = Triang.perc2par(bottom, min, top, max, mode);
                realmin = tmp[0];
                realmax = tmp[1];
            } catch(Exception e) {
                throw new IllegalArgumentException("Invalid parameter combination");
            }
            // perc2par returns NaN bounds when its bisection stops after 1000 iterations without
            // converging, so NaN is treated as a failure too.
            if(Double.isNaN(realmin) || Double.isNaN(realmax)) {
                throw new IllegalArgumentException("Invalid parameter combination");
            }
            // The derived a and b must then satisfy the same ordering rules as Triang's test.
            if(mode < realmin) {
                throw new IllegalArgumentException("The mode must be greater or equal to the lower bound");
            }
            if(mode > realmax) {
                throw new IllegalArgumentException("The mode must be lower or equal to the upper bound");
            }
            if(realmax <= realmin) {
                throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
            }            
        }
    }

    /**
     * All distribution functions below delegate to the current triangle, so they reflect the most
     * recent complete parameter set.
     */
    @Override
    public double[] pdf(double[] x) {
        return getTriang().pdf(x);
    }

    @Override
    public double[] cdf(double[] x) {
        return getTriang().cdf(x);
    }

    @Override
    public double[] inv(double[] p) {
        return getTriang().inv(p);
    }

    @Override
    public double max() {
        return getTriang().max();
    }

    @Override
    public double min() {
        return getTriang().min();
    }

    @Override
    public double mean() {
        return getTriang().mean();
    }

    @Override
    public double var() {
        return getTriang().var();
    }

    @Override
    public double skew() {
        return getTriang().skew();
    }

    @Override
    public double kurt() {
        return getTriang().kurt();
    }

    @Override
    public double mode() {
        return getTriang().mode();
    }

    @Override
    public double[] mle(double[] x) throws SolverException {
        // Fits a triangle by maximum likelihood and reports it in Trigen form at fixed 5th and
        // 95th percentiles. Example: a fitted triangle of a=0, b=1, c=0.5 gives inv(.05) = 0 +
        // sqrt(1*0.5*0.05) ≈ 0.158 and inv(.95) = 1 - sqrt(1*0.5*0.05) ≈ 0.842, so the result is
        // {0.158, 0.842, 0.5, 5, 95}.
        double[] pars = getTriang().mle(x);
        Triang dist = new Triang(pars);
        return new double[]{dist.inv(.05),dist.inv(.95),pars[2],5,95};
    }

    @Override
    public double[] mom(double[] x) throws SolverException {
        // Same conversion as in mle, but the triangle comes from the method of moments.
        double[] pars = getTriang().mom(x);
        Triang dist = new Triang(pars);
        return new double[]{dist.inv(.05),dist.inv(.95),pars[2],5,95};
        
    }
}
