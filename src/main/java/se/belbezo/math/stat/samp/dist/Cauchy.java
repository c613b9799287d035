/*
 * Evaluates the two-parameter Cauchy distribution with location t (index 0) and scale s (index 1)
 * and fits it to data. pdf, cdf and inv are closed forms in (x − t)/s, with the parameters read on
 * every call. mean, var, skew and kurt return NaN because those moments do not exist for this
 * distribution. Fitting passes a start at the sample mean with unit scale to the MLE or MoM fitter
 * and keeps the scale non-negative.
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

public class Cauchy extends AbstractContinuousDistribution
{

    private static final int                   PARAM_T  = 0;
    private static final int                   PARAM_S  = 1;

    private static final double                DEFAULT_T = 0;
    private static final double                DEFAULT_S = 1;

    private static final FunctionDistributionMetadata metadata = new CauchyMetadata();

    public Cauchy(double t, double s)
    {
        super(new Object[]
              { t, s });
    }

    public Cauchy()
    {

    }

    public Cauchy(double[] par)
    {
        this(par[0], par[1]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata()
    {
        return metadata;
    }

    @Override
    public double[] pdf(double[] x)
    {
        double s = getDouble(PARAM_S);
        double t = getDouble(PARAM_T);
        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++)
            y[i] = 1 / Math.PI * s / (Math.pow(x[i] - t, 2) + Math.pow(s, 2));

        return y;
    }

    @Override
    public double[] cdf(double[] x)
    {
        double[] p = new double[x.length];
        double s = getDouble(PARAM_S);
        double t = getDouble(PARAM_T);

        for (int i = 0; i < p.length; i++)
        {
            // The arctangent maps the whole real line onto 0..1. x = t gives 0.5, and x = t + s
            // gives 0.5 + (π/4)/π = 0.75. Math.atan accepts infinite arguments, so no branch is
            // needed.
            p[i] = 0.5d + Math.atan((x[i] - t) / s) / Math.PI;
        }

        return p;
    }

    @Override
    public double[] inv(double[] p)
    {
        double[] r = new double[p.length];
        double s = getDouble(PARAM_S);
        double t = getDouble(PARAM_T);

        for (int i = 0; i < r.length; i++)
        {
            // Only the open interval is passed to tan, because tan(±π/2) is not exactly infinite
            // in floating point. The end points get explicit infinities below.
            if (p[i] < 1.0d && p[i] > 0.0d)
            {
                // Inverse of the cdf: p = 0.75 gives tan(π/4) = 1, so r = t + s.
                r[i] = t + s * Math.tan(Math.PI * (p[i] - 0.5d));
            }
            else
            {
                if (p[i] == 0.0d)
                {
                    r[i] = Double.NEGATIVE_INFINITY;
                }
                else if (p[i] == 1.0d)
                {
                    r[i] = Double.POSITIVE_INFINITY;
                }
                else
                {
                    // Values outside [0, 1], including NaN, end up here.
                    r[i] = Double.NaN;
                }
            }
        }
        return r;
    }

    @Override
    public double mean()
    {
        // The Cauchy distribution has no defined mean, variance, skewness or kurtosis, so each of
        // these methods returns NaN.
        return Double.NaN;
    }

    @Override
    public double var()
    {
        return Double.NaN;
    }

    @Override
    public double skew()
    {
        return Double.NaN;
    }

    @Override
    public double kurt()
    {
        return Double.NaN;
    }

    @Override
    public double mode()
    {
        double t = getDouble(PARAM_T);

        // The density is symmetric about t and peaks there, so the location is also the mode.
        return t;
    }

    @Override
    public double entropy()
    {
        double s = getDouble(PARAM_S);

        // Differential entropy ln(4π s) in nats; it depends on the scale only.
        return Math.log(4 * Math.PI * s);
    }

    @Override
    public double[] mle(double[] x) throws SolverException
    {
        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
        // Location starts at the sample mean and scale at 1. Only the scale gets a lower bound, of
        // 0.
        return MLE.fit(this, x, new double[] { Descriptive.mean(x), 1 }, lb);
    }

    @Override
    public double[] mom(double[] x) throws SolverException
    {
        double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
        // Same start and bounds as mle, passed to the moment fitter.
        return MoM.fit(this, x, new double[] { Descriptive.mean(x), 1 }, lb);

    }

    public static class CauchyMetadata extends FunctionDistributionMetadata
    {
        public final static String KEY = "cauchy";

        public CauchyMetadata()
        {
            // Registers key "cauchy" with parameters named mode and scale, in the same order as
            // PARAM_T and PARAM_S. Only the scale has the rule 0 < x.
            super(KEY, null, "Cauchy-Lorentz",
                    "specifies an Cauchy-Lorentz distribution with location parameter mode and scale parameter scale.",
                    new FunctionParameterMetadata("mode", "Mode", new Double(DEFAULT_T),
                            "The location parameter (specifying the location of the peak of the distribution)", true, new Double[0]),
                    new FunctionParameterMetadata("scale", "Scale", new Double(1), "The scale parameter (specifying the half-width at half-maximum (HWHM))",
                            new BoundaryConditions("0<x"), new Double[0]));
            // Attaches an HTML description to the metadata through setInformation.
            setInformation("<p>The Cauchy-Lorentz distribution, named after Augustin Cauchy and " +
            		"Hendrik Lorentz, is a continuous probability distribution. As a probability " +
            		"distribution, it is known as the Cauchy distribution while among physicists it " +
            		"is known as a Lorentz distribution, a Lorentz(ian) function or the " +
            		"Breit-Wigner distribution. Its importance in physics is due to it being the " +
            		"solution to the differential equation describing forced resonance. In " +
            		"spectroscopy it is the description of the line shape of spectral lines which are " +
            		"broadened by many mechanisms, in particular, collision broadening.</p>" +
            		"<p>The probability density function of the Cauchy-Lorentz distribution is:</p>" +
            		"<p><tt>f(x,t,s) = 1/pi*s/(s^2*(x-t)^2)</tt></p>" +
            		"<p>support [-inf &lt;= x &lt;= inf]</p><br>");
        }

        @Override
        public void test(Object... parameterValues) throws java.lang.IllegalArgumentException
        {
            super.test(parameterValues);
        }


    }

}
