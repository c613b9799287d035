/*
 * Models the two-parameter Weibull distribution over x >= 0, with scale Beta at parameter index 0
 * and shape alpha at index 1, both read through getDouble from the values held by the
 * AbstractContinuousDistribution base. pdf, cdf and inv evaluate closed forms element by element,
 * and the moment methods share gammaMoment, which depends only on alpha. Fitting either takes logs
 * of the data and hands them to Ev, or starts a method-of-moments search from the sample mean. The
 * nested metadata class describes both parameters with their positivity bounds, and one static
 * instance of it is returned by getMetadata.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Wbl extends AbstractContinuousDistribution {

  /**
   * Positions in the parameter array given to the base constructor; the order Beta then alpha is
   * also the order mle returns and Wbl(double[]) reads.
   */
  private static final int PARAM_BETA = 0;
  private static final int PARAM_ALPHA = 1;
  private static final double DEFAULT_BETA = 1.0;
  private static final double DEFAULT_ALPHA = 1.5;

  // Gamma(1 + k/alpha), the k-th raw moment of the Weibull distribution with unit scale
  private double gammaMoment(int k) {
    double a = getDouble(PARAM_ALPHA);
    // k / a is floating-point division because a is a double; for alpha = 2 and k = 1 this is
    // Gamma(1.5), about 0.886, so mean becomes 0.886*Beta.
    return DistUtil.gamma_cody(1.0 + k / a);
  }

  public static class WblMetadata extends FunctionDistributionMetadata {
    public final static String KEY = "wbl";
    /**
     * Registers the key with one alias and requires both parameters to be strictly positive
     * through the 0<x bounds; the defaults are scale 1 and shape 1.5.
     */
    public WblMetadata() {
      super(KEY, new String[] {"weibull"},
            "Weibull",
            "Specifies a Weibull distribution with scale parameter Beta and shape parameter alpha. ",
            new FunctionParameterMetadata("beta",
                                          "Scale",
                                          new Double(DEFAULT_BETA),
                                          "The scale parameter",
                                          new BoundaryConditions("0<x")),
            new FunctionParameterMetadata("alpha",
                                          "Shape",
                                          new Double(DEFAULT_ALPHA),
                                          "The shape parameter",
                                          new BoundaryConditions("0<x")));
      setInformation("<p>In probability theory and statistics, the Weibull distribution (named after Waloddi Weibull) is a continuous probability distribution with the probability density function</p>" +
         "<p><tt>f(x,Beta,alpha) = alpha*(x/Beta)^(alpha-1)/Beta*exp(-((x/Beta)^alpha))</tt></p>" +
         "<p>The Weibull distribution is often used in the field of life data analysis due to its flexibility it can mimic the behavior of other statistical distributions such as the normal and the exponential. If the failure rate decreases over time, then <b>b</b> &lt; 1. If the failure rate is constant over time, then <b>b</b> = 1. If the failure rate increases over time, then <b>b</b> &gt; 1.</p>" +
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

  private static final FunctionDistributionMetadata metadata = new WblMetadata();

  public Wbl(double Beta, double alpha) {
    super(new Object[] {Beta, alpha});
  }

  public Wbl() {}

  /**
   * par must hold at least two values, scale first, which is the layout mle returns.
   */
  public Wbl(double[] par) {
    this(par[0], par[1]);
  }

  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  public double[] pdf(double[] x) {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    double[] y = new double[x.length];
    for (int i = 0; i < y.length; i++) {
      // Negative x lies outside the support and gets density 0. At x = 0 the pow term is 0 for
      // alpha > 1, 1 for alpha = 1 (density 1/Beta), and infinite for alpha < 1.
      if (x[i] >= 0) {
         y[i] = alpha*Math.pow(x[i]/Beta,alpha-1.0)/Beta*Math.exp(-Math.pow(x[i]/Beta,alpha));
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
    for (int i = 0; i < p.length; i++) {
      if (x[i] >= 0) {
        // At x = Beta the power is 1, so p = 1 - e^-1, about 0.632, for any alpha.
        p[i] = 1.0 - Math.exp(-Math.pow((x[i]/Beta),(alpha)));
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
    for (int i = 0; i < r.length; i++) {
      // Inverts the cdf on [0,1): for p = 0.5, Beta = 2 and alpha = 1, -log(0.5) is about 0.693
      // and r about 1.386; p = 0 maps to 0.
      if (p[i] < 1.0 && p[i] >= 0.0) {
        r[i] = Beta* Math.pow(-Math.log(1.0 - p[i]),1.0/alpha);
      }
      else {
        // p = 1 maps to the open upper end of the support; anything else outside [0,1], including
        // NaN, yields NaN.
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
    return 0.0;
  }

  public double mean() {
    double Beta = getDouble(PARAM_BETA);
    return Beta * gammaMoment(1);
  }

  public double var() {
    double Beta = getDouble(PARAM_BETA);
    // Second raw moment Beta^2*Gamma(1+2/alpha) minus the squared mean; for alpha = 1 this is
    // 2*Beta^2 - Beta^2 = Beta^2.
    return Math.pow(Beta,2) * gammaMoment(2) - Math.pow(mean(),2);
  }

  public double skew() {
    double Beta = getDouble(PARAM_BETA);
    // Third central moment expanded as E[X^3] - 3*mean*std^2 - mean^3, with E[X^3] =
    // Beta^3*Gamma(1+3/alpha), then divided by std cubed.
    return (gammaMoment(3)*Math.pow(Beta,3) - 3.0*mean()*Math.pow(std(),2)-Math.pow(mean(),3))/Math.pow(std(),3);
  }

  public double kurt() {
    // Uses only gammaMoment because kurtosis does not depend on scale: the numerator is the fourth
    // central moment of the unit-scale form and the denominator its squared variance. For alpha =
    // 1 the moments are 1, 2, 6, 24, giving 3 + 6 = 9.
    return 3.0 + (-6.0*Math.pow(gammaMoment(1),4) + 12.0*Math.pow(gammaMoment(1),2) * gammaMoment(2) - 3.0*Math.pow(gammaMoment(2),2) - 4.0*gammaMoment(1) * gammaMoment(3) + gammaMoment(4))/Math.pow(gammaMoment(2) - Math.pow(gammaMoment(1),2),2);
  }

  public double mode() {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    // For alpha <= 1 the density is highest at the left edge 0; above 1 the peak is interior, e.g.
    // alpha = 2 and Beta = 1 give sqrt(0.5), about 0.707.
    if (alpha > 1.0) {
      return Beta*Math.pow(1.0 - 1.0/alpha,1.0/alpha);
    }
    else {
      return 0.0;
    }
  }

  public double entropy() {
    double Beta = getDouble(PARAM_BETA);
    double alpha = getDouble(PARAM_ALPHA);
    // 0.5772156649015329 is the Euler-Mascheroni constant; for alpha = 1 the result is 1 +
    // log(Beta).
    return  0.5772156649015329 * (1.0 - 1.0/alpha) + 1.0 + Math.log(Beta/alpha);
  }

  public double[] mle(double[] x) throws SolverException {
    // Taking logs needs strictly positive data, so any value at or below zero aborts the fit.
    if (Descriptive.min(x) <= 0.0) {
      throw new SolverException("Weibull","Maximum Likelihood","Non-positive data cannot be fitted.");
    }

    double[] data = new double[x.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = Math.log(x[i]);
    }

    double[] param = new Ev().mle(data);


    // Maps the two values fitted by Ev back: exp of the first gives Beta and the reciprocal of the
    // second gives alpha, in constructor order.
    return new double[] {Math.exp(param[0]),1.0 / param[1]};
  }


  public double[] mom(double[] x) throws SolverException {
    if (Descriptive.min(x) <= 0.0) {
      throw new SolverException("Weibull","Method of Moments","Non-positive data cannot be fitted.");
    }
    double mean = Descriptive.mean(x);
    // The starting scale divides the sample mean by Gamma(1+1/alpha) at this instance's current
    // alpha, the starting shape is fixed at 1.5, and the last array holds 0 for both parameters.
    return MoM.fit(this, x, new double[] {mean / gammaMoment(1), 1.5}, new double[] {0.0,0.0});
  }


  /**
   * Demo that fits four positive values by maximum likelihood and prints scale and shape.
   */
  public static void main(String[] args) throws SolverException {
    double[] par = new Wbl().mle(new double[]{0.1,0.3,0.6,0.7});
    System.out.println(" [" + par[0] + "," + par[1] + "]");

  }

}
