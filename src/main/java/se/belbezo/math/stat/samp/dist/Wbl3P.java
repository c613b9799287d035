/*
 * Models the three-parameter Weibull distribution, the two-parameter form shifted right by a
 * location gamma, with scale, shape and location at parameter indices 0, 1 and 2. pdf, cdf and inv
 * apply the unshifted formulas to x - gamma or add gamma to the result, so the support starts at
 * gamma. Moment methods share gammaMoment and subtract gamma where a formula needs the unshifted
 * mean, while kurtosis and entropy ignore gamma. Both fitters run a generic search from MLE or
 * MoM, seeded with a scale from the sample mean, shape 1.5 and a location one below the sample
 * minimum.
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

public class Wbl3P extends AbstractContinuousDistribution {

  /**
   * The index order Beta, alpha, gamma is shared by the constructors and by the start and bound
   * arrays of both fitters.
   */
  private static final int PARAM_BETA = 0;
  private static final int PARAM_ALPHA = 1;
  private static final int PARAM_GAMMA = 2;

  private static final double DEFAULT_BETA = 1.0;
  private static final double DEFAULT_ALPHA = 1.5;
  private static final double DEFAULT_GAMMA = 0.0;



  // Gamma(1 + k/alpha), the k-th raw moment of the Weibull distribution with unit scale and no shift
  private double gammaMoment(int k) {
    double a = getDouble(PARAM_ALPHA);
    // alpha = 1 gives Gamma(2) = 1 for k = 1, so the mean reduces to gamma + Beta.
    return DistUtil.gamma_cody(1.0 + k / a);
  }

  public static class Wbl3PMetadata extends FunctionDistributionMetadata {
    public final static String KEY = "wbl3p";
    /**
     * The location has no BoundaryConditions, so unlike scale and shape it may take any value,
     * negatives included.
     */
    public Wbl3PMetadata() {
      super(KEY, new String[] {"weibull3p"},
            "Weibull (3P)",
            "Specifies a three parameter Weibull distribution with scale parameter Beta, shape parameter alpha and location gamma. ",
            new FunctionParameterMetadata("beta",
                                          "Scale",
                                          new Double(DEFAULT_BETA),
                                          "The scale parameter",
                                          new BoundaryConditions("0<x")),
            new FunctionParameterMetadata("alpha",
                                          "Shape",
                                          new Double(DEFAULT_ALPHA),
                                          "The shape parameter",
                                          new BoundaryConditions("0<x")),
            new FunctionParameterMetadata("gamma",
                                          "Location",
                                          new Double(DEFAULT_GAMMA),
                                          "Location parameter")

      );
      setInformation("<p>In probability theory and statistics, the Weibull distribution (named after Waloddi Weibull) is a continuous probability distribution with the probability density function</p>" +
         "<p><tt>f(x,Beta,alpha) = alpha*(x/Beta)^(alpha-1)/Beta*exp(-((x/Beta)^alpha))</tt></p>" +
         "<p>The Weibull distribution is often used in the field of life data analysis due to its flexibility - it can mimic the behavior of other statistical distributions such as the normal and the exponential. If the failure rate decreases over time, then <b>b</b> &lt; 1. If the failure rate is constant over time, then <b>b</b> = 1. If the failure rate increases over time, then <b>b</b> &gt; 1.</p>" +
         "<p>An understanding of the failure rate may provide insight as to what is causing the failures:</p>" +
         "<ul><li>A decreasing failure rate would suggest \"infant mortality\". That is, defective items fail early and the failure rate decreases over time as they fall out of the population.</li></ul>" +
         "<ul><li>A constant failure rate suggests that items are failing from random events.</li></ul>" +
         "<ul><li>An increasing failure rate suggests \"wear out\" - parts are more likely to fail as time goes on.</li></ul>" +
         "<p>When <b>alpha</b> = 3.4, then the Weibull distribution appears similar to the normal distribution. When <b>alpha</b> = 1, then the Weibull distribution reduces to the exponential distribution.</p>" +
         "<p>support [0 &lt;= x &lt;= inf]</p><br>"
      );
    }
    public void test(Object ... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }
  }

  private static final FunctionDistributionMetadata metadata = new Wbl3PMetadata();

  public Wbl3P(double Beta, double alpha, double gamma) {
    super(new Object[] {Beta, alpha, gamma});
  }

  public Wbl3P() {}

  /**
   * par needs at least three values: scale, shape, location.
   */
  public Wbl3P(double[] par) {
    this(par[0], par[1], par[2]);
  }

  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  public double[] pdf(double[] x) {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    double gamma = getDouble(PARAM_GAMMA);
    double[] y = new double[x.length];
    for (int i = 0; i < y.length; i++) {
      // Values left of the location lie outside the support. At x = gamma the density is 0 for
      // alpha > 1, 1/Beta for alpha = 1 and infinite for alpha < 1.
      if (x[i] >= gamma) {
         y[i] = alpha*Math.pow((x[i]-gamma)/Beta,alpha-1.0)/Beta*Math.exp(-Math.pow((x[i]-gamma)/Beta,alpha));
      }
      else {
       y[i] = 0.0;
      }
    }
    return y;
  }

  public double[] cdf(double[] x) {
    double[] p = new double[x.length];
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    double gamma = getDouble(PARAM_GAMMA);
    for (int i = 0; i < p.length; i++) {
      if (x[i] >= gamma) {
        // With Beta = 2, alpha = 1, gamma = 1 and x = 3, (x-gamma)/Beta = 1 and p = 1 - e^-1,
        // about 0.632.
        p[i] = 1.0 - Math.exp(-Math.pow(((x[i]-gamma)/Beta),(alpha)));
      }
      else {
        p[i] = 0.0;
      }
    }
    return p;
  }

  public double[] inv(double[] p) {
    double[] r = new double[p.length];
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    double gamma = getDouble(PARAM_GAMMA);
    for (int i = 0; i < r.length; i++) {
      if (p[i] < 1.0 && p[i] >= 0.0) {
        // Same inverse as the two-parameter form plus the shift, so p = 0 returns gamma.
        r[i] = gamma + Beta* Math.pow(-Math.log(1.0 - p[i]),1.0/alpha);
      }
      else {
        // p = 1 gives infinity; negative, above-one or NaN probabilities give NaN.
        if (p[i] == 1.0) {
          r[i] = Double.POSITIVE_INFINITY;
        }
        else {
          r[i] = Double.NaN;
        }
      }
    }
    return r;
  }

  public double min() {
    double gamma = getDouble(PARAM_GAMMA);
    return gamma;
  }

  public double mean() {
    double Beta = getDouble(PARAM_BETA);
    double gamma = getDouble(PARAM_GAMMA);
    // Shifting moves the mean by gamma and leaves the scale-dependent part unchanged.
    return gamma + Beta * gammaMoment(1);
  }

  public double var() {
    double Beta = getDouble(PARAM_BETA);
    double gamma = getDouble(PARAM_GAMMA);
    // the moment formula holds for the unshifted distribution
    return Math.pow(Beta,2) * gammaMoment(2) - Math.pow(mean() - gamma,2);
  }

  public double skew() {
    double Beta = getDouble(PARAM_BETA);
    double gamma = getDouble(PARAM_GAMMA);
    // Skewness is unchanged by a shift, so the third central moment is expanded around the
    // unshifted mean, matching E[X^3] = Beta^3*Gamma(1+3/alpha) of the unshifted variable.
    double shiftedMean = mean() - gamma;
    return (gammaMoment(3)*Math.pow(Beta,3) - 3.0*shiftedMean*Math.pow(std(),2)-Math.pow(shiftedMean,3))/Math.pow(std(),3);
  }

  public double kurt() {
    // Same expression as the two-parameter form: location and scale cancel out of the standardized
    // fourth moment, leaving only the shape through gammaMoment.
    return 3.0 + (-6.0*Math.pow(gammaMoment(1),4) + 12.0*Math.pow(gammaMoment(1),2) * gammaMoment(2) - 3.0*Math.pow(gammaMoment(2),2) - 4.0*gammaMoment(1) * gammaMoment(3) + gammaMoment(4))/Math.pow(gammaMoment(2) - Math.pow(gammaMoment(1),2),2);
  }

  public double mode() {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    double gamma = getDouble(PARAM_GAMMA);
    // For alpha <= 1 the density peaks at the left edge, which is the location; otherwise the
    // unshifted mode is moved right by gamma.
    if (alpha > 1.0) {
      return gamma + Beta*Math.pow(1.0 - 1.0/alpha,1.0/alpha);
    }
    else {
      return gamma;
    }
  }

  public double entropy() {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    // Entropy does not change under a shift, so gamma is never read; 0.5772156649015329 is the
    // Euler-Mascheroni constant.
    return  0.5772156649015329 * (1.0 - 1.0/alpha) + 1.0 + Math.log(Beta/alpha);
  }


  public double[] mle(double[] x) throws SolverException {

    // No positivity check here, since the location parameter can sit below non-positive data.
    double min = Descriptive.min(x);
    double mean = Descriptive.mean(x);



// Starts from scale = sample mean / Gamma(1+1/alpha) at the current shape, shape 1.5 and location
// one below the minimum. The bounds keep scale and shape above 0 and cap the location at the
// sample minimum, so every observation stays in the support; for data 0.1 to 0.7 the location
// starts at -0.9 and may not exceed 0.1.
return MLE.fit(this, x,
                new double[] {mean / gammaMoment(1), 1.5, min -1.0},
                new double[] {0.0, 0.0, Double.NEGATIVE_INFINITY},
                new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, min});

  }


  public double[] mom(double[] x) throws SolverException {

    double min = Descriptive.min(x);
    double mean = Descriptive.mean(x);

    // Uses the same start values as mle but passes a single bound array, with no cap on the
    // location at the sample minimum.
    return MoM.fit(this, x,
    new double[] {mean / gammaMoment(1), 1.5, min -1.0},
    new double[] {0.0, 0.0, Double.NEGATIVE_INFINITY});

  }


  /**
   * Demo that fits four values by maximum likelihood and prints the first two fitted values.
   */
  public static void main(String[] args) throws SolverException {
    double[] par = new Wbl3P().mle(new double[]{0.1,0.3,0.6,0.7});
    System.out.println(" [" + par[0] + "," + par[1] + "]");

  }

}
