/*
 * Evaluates a three-parameter chi distribution with location a, scale b and shape v, and fits it
 * to samples. pdf, cdf and the moments use closed forms in z = (x − a)/b. inv takes the quantile
 * from a lazily created Chi2 helper and maps it back with a + b·√q. That helper is the only shared
 * state: setPar copies the current v into it after each parameter change, so inv depends on v
 * being set through that method. Fitting passes starting values and bounds to MLE and MoM.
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
import se.belbezo.math.stat.samp.DistUtil;

public class Chi extends AbstractContinuousDistribution
{

    private static final int    PARAM_A     = 0;
    private static final int    PARAM_B     = 1;
    private static final int    PARAM_V     = 2;

    private static final double DEFAULT_A   = 0;
    private static final double DEFAULT_B   = 1;
    private static final double DEFAULT_V   = 2;

    /**
     * Package-visible helper whose degrees of freedom mirror v; getChi2 creates it on first use.
     */
    Chi2                        chi2;

    public Chi2 getChi2()
    {
        if (chi2 == null)
        {
            // Starts with 2 degrees of freedom, the same as DEFAULT_V, until setPar updates it.
            chi2 = new Chi2(2);
        }
        return chi2;
    }

    private static final FunctionDistributionMetadata metadata = new ChiMetadata();

    public Chi(double a, double b, double v)
    {
        super(new Object[] { a, b, v });
    }

    public Chi()
    {

    }

    public Chi(double[] par)
    {
        this(par[0], par[1], par[2]);
    }

    @Override
    public void setPar(Object par, int i)
    {
        // The value is stored first, so the read of v below sees it.
        super.setPar(par, i);
        Double v = null;
        // getDouble can return null while v is unset, and the helper is only updated once a value
        // exists. Every parameter change re-sends v, even when only a or b changed.
        if ((v = getDouble(PARAM_V)) != null)
        {
            getChi2().setPars(new Object[] { v });
        }
    }

    @Override
    public FunctionDistributionMetadata getMetadata()
    {
        return metadata;
    }

    @Override
    public double[] pdf(double[] x)
    {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double v = getDouble(PARAM_V);

        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++)
        {
            if (x[i] > a)
            {
                // Density exp(−z²/2)·z^(v−1)/(2^(v/2−1)·b·Γ(v/2)). For v = 2, a = 0, b = 1 and x =
                // 1 this is e^−0.5 ≈ 0.607.
                y[i] = Math.exp(-Math.pow((x[i] - a) / b, 2.0) / 2.0) * Math.pow((x[i] - a) / b, v - 1)
                        / (Math.pow(2, v / 2.0 - 1) * b * DistUtil.gamma_cody(v / 2.0));
            }
            else
            {
                // Zero at and below a, which also keeps z = 0 from being raised to a negative
                // power when v < 1.
                y[i] = 0.0d;
            }
        }

        return y;
    }

    @Override
    public double[] cdf(double[] x)
    {
        double[] p = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double v = getDouble(PARAM_V);

        for (int i = 0; i < x.length; i++)
        {
            if (x[i] > a)
            {
                // If X is chi with v degrees, ((X−a)/b)² is chi-square. The cdf is therefore the
                // incomplete gamma at z²/2 with shape v/2.
                p[i] = DistUtil.gammainc(Math.pow((x[i] - a) / b, 2.0) / 2.0, v / 2.0, 1.0d);
            }
            else
            {
                p[i] = 0.0d;
            }
        }
        return p;
    }

    @Override
    public double[] inv(double[] p)
    {
        // Quantiles come from the chi-square scale and are then square-rooted. With v = 2 and p =
        // 0.5 the helper gives about 1.386, so x ≈ a + 1.177·b.
        double[] x = getChi2().inv(p);
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);

        for (int i = 0; i < x.length; i++)
        {
            x[i] = a + b * Math.sqrt(x[i]);
        }

        return x;
    }

    @Override
    public double min()
    {
        double a = getDouble(PARAM_A);
        return a;
    }

    @Override
    public double mean()
    {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double v = getDouble(PARAM_V);

        // a + √2·b·Γ((v+1)/2)/Γ(v/2). For v = 2 this is a + 1.2533·b.
        return a + Math.sqrt(2.0) * b * DistUtil.gamma_cody((v + 1) / 2.0) / DistUtil.gamma_cody(v / 2.0);
    }

    @Override
    public double var()
    {
        double b = getDouble(PARAM_B);
        double v = getDouble(PARAM_V);

        // b²·(v − 2Γ((v+1)/2)²/Γ(v/2)²), which is b²·(v − μ²) where μ is the mean of the
        // unshifted, unscaled variable; a drops out.
        return Math.pow(b, 2.0) * (v - 2.0 * Math.pow(DistUtil.gamma_cody((v + 1) / 2.0), 2.0) / Math.pow(DistUtil.gamma_cody(v / 2.0), 2.0));
    }

    @Override
    public double mode()
    {
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double v = getDouble(PARAM_V);

        // a + b√(v − 1); for v < 1 Math.sqrt returns NaN.
        return a + b * Math.sqrt(v - 1.0);
    }

    @Override
    public double[] mle(double[] x) throws SolverException
    {
        double min = Descriptive.min(x);
        double mean = Descriptive.mean(x);

        // The start location sits one unit below the data, so every sample is inside the support.
        double a = min - 1;
        // The start scale divides the gap between that location and the sample mean by a fixed
        // divisor; the shape starts at 2.
        double b = (mean - a) / 1.24533d;

        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0, 0 };
        // The location is capped at the sample minimum, since the density is zero at and below a.
        double[] ub = new double[] { min, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };

        return MLE.fit(this, x, new double[] { a, b, 2.0 }, lb, ub);
    }

    @Override
    public double[] mom(double[] x) throws SolverException
    {
        double min = Descriptive.min(x);
        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0, 0 };

        // Same start location, with unit scale and shape 2; only lower bounds are passed.
        return MoM.fit(this, x, new double[] { min - 1, 1, 2 }, lb);
    }

    public static class ChiMetadata extends FunctionDistributionMetadata
    {
        public final static String KEY = "chi";

        public ChiMetadata()
        {
            // Registers key "chi" with parameters a, b, v in index order; b and v must satisfy 0 <
            // x.
            super(KEY, null, "Chi", "Specifies a chi distribution with location a, scale b and shape v (also degree of freedom).",
                    new FunctionParameterMetadata("a", "Location", new Double(DEFAULT_A), "Location"), new FunctionParameterMetadata("b", "Scale",
                            new Double(DEFAULT_B), "Scale", new BoundaryConditions("0<x"), new Double[0]), new FunctionParameterMetadata("v",
                            "Shape", new Double(DEFAULT_V), "Shape", new BoundaryConditions("0<x"), new Double[0]));
            setInformation("<p>In probability theory and statistics, the chi " +
            		"distribution is a continuous probability distribution. " +
            		"The distribution usually arises when a k-dimensional " +
            		"vector's orthogonal components are independent and " +
            		"each follow a standard normal distribution. The length " +
            		"of the vector will then have a chi distribution. The most " +
            		"familiar example is the Maxwell distribution of " +
            		"(normalized) molecular speeds which is a chi " +
            		"distribution with 3 degrees of freedom.</p>" +
            		"<p>Probability distribution function of the Chi " +
            		"distribution is:</p><p><tt>f(x,a,b,v) = " +
            		"exp(-((x-a)/b)^2/2)*((x-a)/b)^(v-1)/(2^(v/2-1)*b*gamma(v/2))" +
            		"</tt></p><p>support [a &lt; x &lt;= Inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws java.lang.IllegalArgumentException
        {
            super.test(parameterValues);
        }
    }
}
