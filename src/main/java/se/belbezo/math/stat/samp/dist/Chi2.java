/*
 * Implements the chi-square distribution with v degrees of freedom. pdf, cdf and inv are delegated
 * to a Gam helper set to shape v/2 and scale 2, and the moments are closed forms in v. The helper
 * follows v through setPar, which the constructor also calls. Fitting accepts only non-negative
 * data: the moment estimate is the sample mean itself, and maximum likelihood starts there.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Chi2 extends AbstractContinuousDistribution
{

    public static final int  PARAM_V     = 0;

    private static final double DEFAULT_V   = 2;

    /**
     * Lazily created helper that does all the density work; its parameters follow v.
     */
    Gam                        gam;

    private static final FunctionDistributionMetadata metadata = new Chi2Metadata();

    public Chi2(double v)
    {
        super(new Object[] { v });
        // Calls the overridden setPar, so the Gam helper is set to (v/2, 2) as soon as the object
        // is built.
        setPar(v, PARAM_V);
    }

    public Chi2()
    {
        this(2.0d);
    }

    public Chi2(double[] par)
    {
        this(par[0]);
    }

    @Override
    public void setPar(Object par, int i)
    {
        super.setPar(par, i);
        Double v = null;
        // Skipped while v is unset. With v = 6 the helper becomes shape 3, scale 2.
        if ((v = getDouble(PARAM_V)) != null)
        {
            getGam().setPars(new Object[] { v / 2.0, 2.0 });
        }
    }

    @Override
    public FunctionDistributionMetadata getMetadata()
    {
        return metadata;
    }

    public Gam getGam()
    {
        if (gam == null)
        {
            // Shape 1 and scale 2 match v = 2, the default.
            gam = new Gam(1, 2.0);
        }
        return gam;
    }

    @Override
    public double[] pdf(double[] x)
    {
        // A chi-square with v degrees is the gamma distribution with shape v/2 and scale 2, so the
        // three evaluation methods forward to the helper.
        return getGam().pdf(x);
    }

    @Override
    public double[] cdf(double[] x)
    {
        return getGam().cdf(x);
    }

    @Override
    public double[] inv(double[] p)
    {
        return getGam().inv(p);
    }

    @Override
    public double min()
    {
        // The support starts at 0 for any v.
        return 0.0d;
    }

    @Override
    public double mean()
    {
        double v = getDouble(PARAM_V);
        return v;
    }

    @Override
    public double var()
    {
        double v = getDouble(PARAM_V);
        return 2 * v;
    }

    @Override
    public double skew()
    {
        double v = getDouble(PARAM_V);
        // √(8/v), written as 2^1.5·v^−0.5; v = 8 gives 1.
        return Math.pow(2, 1.5) * Math.pow(v, -0.5);
    }

    @Override
    public double kurt()
    {
        double v = getDouble(PARAM_V);
        // Full kurtosis, not excess: 3 + 12/v, so v = 8 gives 4.5.
        return 3 + 12.0 / v;
    }

    @Override
    public double mode()
    {
        double v = getDouble(PARAM_V);
        // For v < 2 the density grows without bound toward 0, so NaN is returned instead of v − 2.
        // v = 2 gives a mode of 0.
        if (v < 2)
            return Double.NaN;
        return v - 2.0;
    }

    @Override
    public double[] mle(double[] x) throws SolverException
    {
        // Rejects any negative sample because the support starts at 0. Otherwise v starts at the
        // sample mean with a lower bound of 0.
        if (Descriptive.min(x) >= 0)
        {
            double[] lb = new double[] { 0 };
            return MLE.fit(this, x, new double[] { Descriptive.mean(x) }, lb);
        }
        else
        {
            throw new SolverException("Chi2", "Maximum Likelihood", "Negative data cannot be fitted.");
        }
    }

    @Override
    public double[] mom(double[] x) throws SolverException
    {
        if (Descriptive.min(x) >= 0)
        {
            // The mean of a chi-square equals v, so the moment estimate is the sample mean, with
            // no solver call.
            return new double[] { Descriptive.mean(x) };
        }
        else
        {
            throw new SolverException("Chi2", "Method of Moments", "Negative data cannot be fitted.");
        }
    }

    public static class Chi2Metadata extends FunctionDistributionMetadata
    {
        public final static String KEY = "chi2";

        public Chi2Metadata()
        {
            // Key "chi2" with aliases chisq, chisquare and chisquared. The single parameter v has
            // default 2 and the rule 0 < x.
            super(KEY, new String[] { "chisq", "chisquare", "chisquared" }, "Chi-Square", "specifies a Chi-Square distribution with v degrees of freedom.",
                    new FunctionParameterMetadata("v", "V", new Double(DEFAULT_V), "Degrees of freedom", new BoundaryConditions("0<x"),
                            new Double[0]));
            setInformation("<p>In probability theory and statistics, the chi-square distribution (also " +
            		"chi-squared or chi2 distribution) is one of the most widely used " +
            		"theoretical probability distributions in inferential statistics, i.e. in " +
            		"statistical significance tests. It is useful because, under reasonable " +
            		"assumptions, easily calculated quantities can be proven to have distributions " +
            		"that approximate to the chi-square distribution if the null hypothesis is true.</p>" +
            		"<p><tt>f(x,v) = gamma(x,v/2,2)</tt></p>" +
            		"<p>support [0 &lt;= x &lt;= Inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws java.lang.IllegalArgumentException
        {
            super.test(parameterValues);
            // After the inherited checks, v must be a whole number: 2.5 is rejected and 3.0
            // passes. The cast expects the value to arrive as a Double.
            if (((Double) parameterValues[PARAM_V]).doubleValue() != Math.floor(((Double) parameterValues[PARAM_V]).doubleValue()))
                throw new IllegalArgumentException("Parameter V must be an Integer larger than 1");
        }
    }
}
