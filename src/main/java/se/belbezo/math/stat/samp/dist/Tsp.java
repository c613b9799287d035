package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

///
/// Class: Tsp
///
/// The two-side power probability distribution.
///
/// See "van Dorp, J.R. and S. Kotz. 2002. A Novel Extension of the Triangular
/// Distribution and its Parameter Estimation. The Statistician, 51: 63-79."
///
/// Parameters are:
///  a = Min
///  b = Max
///  c = Mode
///  n = Scale
///
/// Support: [a <= x <= b]
///
public class Tsp extends AbstractContinuousDistribution {

    /* Enums of parameters */
    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;
    private static final int PARAM_C = 2;
    private static final int PARAM_N = 3;

    /* Enums of default parameter values */
    private static final double DEFAULT_A = 0;
    private static final double DEFAULT_B = 1;
    private static final double DEFAULT_C = 0.5;
    private static final double DEFAULT_N = 3;

    /* Metadata */
    private static final FunctionDistributionMetadata metadata = new TspMetadata();


    /**
     * Creates a new instance of Tsp with the specified minimum, maximum,
     * mode and scale.
     *
     * @param min Minimum value.
     * @param max Maximum value.
     * @param mode Mode.
     * @param scale Scale.
     */
    public Tsp(double min, double max, double mode, double scale) {
        // Parameters are boxed as Double in the PARAM_* order a, b, c, n. The metadata test casts
        // them back to Double.
        super(new Object[]{Double.valueOf(min), Double.valueOf(max), Double.valueOf(mode), Double.valueOf(scale)});
    }

    /**
     * Creates a new instance of Tsp with default parameter values.
     */
    public Tsp() {
    }

    /**
     * Creates a new instance of Tsp.
     *
     * @param par Vector of parameters given in the default order.
     */
    public Tsp(double[] par) {
        // Needs at least four elements. Any further ones are ignored.
        this(par[0], par[1], par[2], par[3]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Returns density (pdf) values for specified x values.
     *
     * @param x The x values.
     * @return Array of pdf values.
     */
    public double[] pdf(double[] x) {
        double[] y = new double[x.length];

        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        for (int i = 0; i < y.length; i++) {
            // Both endpoints get zero density, even when the mode sits on one of them.
            if (x[i] <= a || x[i] >= b) {
                y[i] = 0;
            } else {
                // If c equals a, no x reaches this branch, because x > a then means x > c. So the
                // division by c - a is never evaluated. Likewise the next branch is unreachable
                // when c equals b.
                if (x[i] <= c) {
                    y[i] = n / (b - a) * Math.pow((x[i] - a)/(c - a), n - 1);
                } else {
                    y[i] = n / (b - a) * Math.pow((b - x[i])/(b - c), n - 1);
                }
            }
        }

        return y;
    }

    /**
     * Returns the cumulative probabilities for the specified values.
     *
     * @param x The values dependent on which the cumulative probabilities
     *        are evaluated. The values must be specified as an array of
     *        doubles.
     * @return The probabilities.
     */
    public double[] cdf(double[] x) {

        double[] p = new double[x.length];

        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        for (int i = 0; i < p.length; i++) {
            // With a=0, b=1, c=0.5, n=3: x=0.25 gives 0.5 * 0.5^3 = 0.0625. At x=c both pieces
            // give (c-a)/(b-a) = 0.5.
            if (x[i] <= a) {
                p[i] = 0;
            } else if (x[i] > a && x[i] <= c) {
                // calculate p
                p[i] = (c - a)/(b - a) * Math.pow((x[i] - a)/(c - a), n);
            } else if (x[i] < b) {
                // calculate p
                p[i] = 1 - ((b - c)/(b - a) * Math.pow((b - x[i])/(b - c), n));
            } else if (x[i] >= b) {
                p[i] = 1;
            }
        }
        return p;
    }

    /**
     * Returns inverse of cumulative distribution function (cdf) for
     * specified probabilities.
     *
     * @param p The probabilities.
     * @return Array of inverse cdf values.
     */
    public double[] inv(double[] p) {

        double[] r = new double[p.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        for (int i = 0; i < p.length; i++) {
            // The left piece is tried first and kept only if its result is at or below c.
            // Otherwise the right piece is solved. With a=0, b=1, c=0.5, n=3, p=0.0625 gives 0.5 *
            // 0.125^(1/3) = 0.25.
            if (p[i] < 1 && p[i] > 0) {
                // When c equals a this is NaN (zero times infinity). The comparison below then
                // fails, so the right piece is used.
                double ritmp = a + (c - a) * Math.pow(p[i] * ( b - a)/(c - a), 1/n);

                if (ritmp <= c) {
                    r[i] = ritmp;
                } else {
                    r[i] = b - (b - c) * Math.pow((1 - p[i]) * (b - a)/(b - c), 1.0/n);
                }
            } else if (p[i] == 0.0) {
                r[i] = a;
            } else if (p[i] == 1.0) {
                r[i] = b;
            } else {
                // Reached for p outside [0, 1] and for NaN, since every comparison above is false
                // for NaN.
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    public double max() {
        double b = getDouble(PARAM_B);
        return b;
    }

    public double min() {
        double a = getDouble(PARAM_A);
        return a;
    }

    public double mean() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        // Example a=0, b=1, c=0.5, n=3: (0 + 2*0.5 + 1)/4 = 0.5.
        return (a + (n - 1) * c + b)/(n + 1);
    }

    public double var() {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        // With q = (c-a)/(b-a) this is (b-a)^2 * (n - 2(n-1)q(1-q)) / ((n+2)(n+1)^2). For a=0,
        // b=1, c=0.5, n=3 that is (3 - 1)/80 = 0.025.
        return Math.pow(b - a, 2) * (n - 2 * (n - 1) * (c - a)/(b - a) * (b - c) / (b - a))/(
            (n + 2) * Math.pow(n + 1, 2));
    }

    public double mode() {
        double c = getDouble(PARAM_C);
        double n = getDouble(PARAM_N);

        // The density peaks at c only for n > 1. Other values of n defer to the superclass mode.
        if (n > 1) {
            return c;
        } else {
            return super.mode();
        }
    }

    /**
     * Fits the object to the specified data using the method of maximum
     * likelihood.
     *
     * @param x The data to fit to.
     * @return The estimated parameter vector.
     * @throws SolverException Thrown if a solver error occurs, for example
     *         during iteration, typically caused by bad data.
     */
    public double[] mle(double[] x) throws SolverException {

        double min = Descriptive.min(x);
        double max = Descriptive.max(x);

        // Starts a and b one unit outside the data, c at the sample mean and n at 3.
        double[] start = {min - 1, max + 1, Descriptive.mean(x), 3};
        // These bounds keep a at or below the smallest observation and b at or above the largest,
        // so every observation lies in [a, b]. They also keep c within the data range and n
        // non-negative.
        double[] lb = {Double.NEGATIVE_INFINITY, max, min, 0};
        double[] ub = {min, Double.POSITIVE_INFINITY, max, Double.POSITIVE_INFINITY};

        return MLE.fit(this, x, start, lb, ub);

    }

    /**
     * Fits the object to the specified data using the method of matching
     * moments.
     *
     * @param x The data to fit to.
     * @return The estimated parameter vector.
     * @throws SolverException Thrown if a solver error occurs, for example
     *         during iteration, typically caused by bad data.
     */
    public double[] mom(double[] x) throws SolverException {

        double min = Descriptive.min(x);
        double max = Descriptive.max(x);

        double[] start = {min - 1, max + 1, Descriptive.mean(x), 3};
        // Unlike mle, these bounds only keep a at or below the largest observation and b at or
        // above the smallest. c still stays within the data range.
        double[] lb = {Double.NEGATIVE_INFINITY, min, min, 0};
        double[] ub = {max, Double.POSITIVE_INFINITY, max, Double.POSITIVE_INFINITY};

        return MoM.fit(this, x, start, lb, ub);
    }

    /**
     * Requires a < b, a <= c <= b and n > 0, read in the order x[0] to x[3].
     */
    public boolean isValidPars(double[] x) {
        // check bounds, mode and scale
        return super.isValidPars(x)
            && x[0] < x[1]
            && x[0] <= x[2]
            && x[2] <= x[1]
            && x[3] > 0;
    }

    ///
    /// Class: TspMetadata
    ///
    public static class TspMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "tsp";

        public TspMetadata() {

            // Parameters are listed in the PARAM_* order. The scale is keyed "scale", with "n" as
            // an alternate key.
            super(
            	KEY,
                new String[]{"twosidedpower"},
                "Two-sided power",
                "Specifies a Two-sided power distribution with min/max/mode a/b/c and scale n.",
                new FunctionParameterMetadata[]{
            	    new FunctionParameterMetadata("a", "Min", new Double(DEFAULT_A), "The minimum value"),
            	    new FunctionParameterMetadata("b", "Max", new Double(DEFAULT_B), "The maximum value"),
            	    new FunctionParameterMetadata("c", "Mode", new Double(DEFAULT_C), "The mode"),
                    new FunctionParameterMetadata("scale", "Scale", new Double(DEFAULT_N),
                        "Scale", new BoundaryConditions("0<x"), new Double[0]).altKeys("n")
            	}
            );

            setInformation(
                "<p>Details about the two-sided power distribution can be found in: van Dorp, " +
                "J.R. and S. Kotz. 2002. A Novel Extension of the Triangular Distribution and " +
                "its Parameter Estimation. The Statistician, 51: 63-79.</p>" +
                "<p>The probability distribution function of the two-sided power " +
                "distribution is:</p>" +
                "<p><tt>f(x,a,b,c,n) = <br>"+
                "&nbsp;&nbsp;n/(b-a)*((x-a)/c-a)^(n-1), for a&lt;x&lt;=c<br>"+
                "&nbsp;&nbsp;n/(b-a)*((b-x)/b-c)^(n-1), for c&lt;x&lt;b<br>"+
                "&nbsp;&nbsp;0, otherwise<tt></p>" +
                "<p>support [a &lt;= x &lt;= b]" +
                "</p><br>");
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            // Values are unboxed as Double in the order a, b, c, n. Checks run in order: mode
            // against min, mode against max, max against min, then n against exactly 1.
            super.test(parameterValues);
            // mode must not be lower than min
            if ((Double)parameterValues[2] < (Double)parameterValues[0]) {
                throw new IllegalArgumentException("The mode must be greater or equal " +
                    "to the lower bound");
            }

            // mode must not be larger than max
            if ((Double)parameterValues[2] > (Double)parameterValues[1]) {
                throw new IllegalArgumentException("The mode must be lower or equal " +
                    "to the upper bound");
            }

            // max must be larger than min
            if ((Double)parameterValues[1] <= (Double)parameterValues[0]) {
                throw new IllegalArgumentException("The maximum value must be larger than the " +
                    "minimum value");
            }

            // n must not be equal to 1
            if ((Double)parameterValues[3] == 1) {
                throw new IllegalArgumentException("Parameter N must not be equal to 1");
            }
        }
    }
}
