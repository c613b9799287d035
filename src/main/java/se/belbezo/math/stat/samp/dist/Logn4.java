/*
 * Models a log-normal distribution set by geometric mean GM and geometric standard deviation GSD,
 * which are kept in the superclass parameter slots 0 and 1. Each method reads both values and
 * works with mu = ln(GM) and sigma = ln(GSD) of the underlying normal. Density, CDF, quantile and
 * moments are closed forms in mu and sigma. mle and mom take logs of the data, delegate to Norm
 * and exponentiate the result back to [GM, GSD]. perc2par reads no instance state.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Logn4 extends AbstractContinuousDistribution implements ILogNormalDistribution {
  private static final int PARAM_GM = 0;
  private static final int PARAM_GSD = 1;

  private static final double DEFAULT_GM = 1;
  /**
   * A GSD of e makes sigma = ln(e) = 1, so together with GM = 1 the defaults give the standard
   * log-normal with mu = 0.
   */
  private static final double DEFAULT_GSD = Math.exp(1D);

  private static final FunctionDistributionMetadata metadata = new Logn4Metadata();

  public Logn4(double GM, double GSD) {
    super(new Object[] { Double.valueOf(GM), Double.valueOf(GSD) });
  }

  public Logn4() {
  }

  /**
   * Only par[0] (GM) and par[1] (GSD) are read; a shorter array throws
   * ArrayIndexOutOfBoundsException.
   */
  public Logn4(double[] par) {
    this(par[0], par[1]);
  }

  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  @Override
  public double[] pdf(double[] x) {
    double[] y = new double[x.length];
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    for (int i = 0; i < y.length; i++) {
      // x <= 0 is outside the support, so it gets density 0 and the logarithm below is only taken
      // of positive x.
      if (x[i] <= 0) {
        y[i] = 0;
      } else {
        // Example: with gm = 1, gsd = e and x = 1, the exponent is 0 and the density is
        // 1/sqrt(2*pi), about 0.3989.
        y[i] = (Math.exp(-.5 * Math.pow((Math.log(x[i]) - Math.log(gm)) / Math.log(gsd), 2))) / (x[i] * Math.sqrt(2 * Math.PI) * Math.log(gsd));
      }
    }
    return y;
  }

  @Override
  public double[] cdf(double[] x) {
    double[] p = new double[x.length];
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    for (int i = 0; i < p.length; i++) {
      if (x[i] <= 0) {
        p[i] = 0;
      } else {
        // 0.5*erfc(-z/sqrt(2)) is the standard normal CDF of z = (ln x - mu)/sigma. At x = gm, z =
        // 0 and erfc(0) = 1, giving 0.5, so GM is the median.
        p[i] = 0.5 * DistUtil.erfc(-((Math.log(x[i]) - Math.log(gm)) / Math.log(gsd)) / Math.sqrt(2));
      }
    }
    return p;
  }

  @Override
  public double[] inv(double[] p) {
    double[] r = new double[p.length];
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    for (int i = 0; i < r.length; i++) {
      // A p in [0,1) maps through the standard normal quantile z to exp(z*sigma + mu). Exactly 1
      // gives +Infinity, and every other value, including negatives, values above 1 and NaN, gives
      // NaN.
      if ((p[i] < 1) && (p[i] >= 0)) {
        r[i] = Math.exp(DistUtil.getInvCDF(p[i],true) * Math.log(gsd) + Math.log(gm));
      } else if (p[i] == 1) {
        r[i] = Double.POSITIVE_INFINITY;
      } else {
        r[i] = Double.NaN;
      }

    }
    return r;
  }

  @Override
  public double min() {
    return 0;
  }

  @Override
  public double mean() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // exp(mu + sigma^2/2). The defaults give exp(0.5), about 1.6487, which is above the median GM
    // = 1.
    return Math.exp(Math.log(gm) + Math.pow(Math.log(gsd), 2) / 2);
  }

  @Override
  public double var() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // exp(2mu + sigma^2)*(exp(sigma^2) - 1). The defaults give e*(e - 1), about 4.67.
    return Math.exp(2 * Math.log(gm) + Math.pow(Math.log(gsd), 2)) * (Math.exp(Math.pow(Math.log(gsd), 2)) - 1);
  }

  @Override
  public double skew() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // Skewness depends only on sigma; gm is read but does not enter the result.
    return (Math.exp(Math.pow(Math.log(gsd), 2)) + 2) * Math.sqrt(Math.exp(Math.pow(Math.log(gsd), 2)) - 1);
  }

  @Override
  public double kurt() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // Returns the full kurtosis: 3 plus the log-normal excess kurtosis
    // exp(4s^2)+2exp(3s^2)+3exp(2s^2)-6, with s = ln(gsd).
    return 3 + (Math.exp(4 * Math.pow(Math.log(gsd), 2)) + 2 * Math.exp(3 * Math.pow(Math.log(gsd), 2)) + 3 * Math.exp(2 * Math.pow(Math.log(gsd), 2)) - 6);
  }

  @Override
  public double mode() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // exp(mu - sigma^2) lies below the median; the defaults give exp(-1), about 0.368.
    return Math.exp(Math.log(gm) - Math.pow(Math.log(gsd), 2));
  }

  @Override
  public double entropy() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    // Entropy in nats, mu + 0.5 + 0.5*ln(2*pi*sigma^2), where mu is written as ln(gm).
    return .5 + .5 * Math.log(2 * Math.PI * Math.pow(Math.log(gsd), 2)) + Math.log(gm);
  }

  @Override
  public double[] fit(double[] x) {
    // Returns [exp(mean), exp(std)] of the logged data as [GM, GSD]. Values are not screened here,
    // so Math.log gives -Infinity for 0 and NaN for negatives.
    double[] xlog = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      xlog[i] = Math.log(x[i]);
    }
    double mu = Descriptive.mean(xlog);
    double sigma = Descriptive.std(xlog);
    return new double[] { Math.exp(mu), Math.exp(sigma) };
  }

  @Override
  public double[] mle(double[] x) throws SolverException {
    // Any non-positive value is rejected before taking logs, because ln is undefined there.
    if (Descriptive.min(x) <= 0) {
      throw new SolverException("Logn4", "Maximum Likelihood", "Non-positive data cannot be fitted.");
    }
    double[] xlog = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      xlog[i] = Math.log(x[i]);
    }
    double[] normPars = new Norm().mle(xlog);
    // Norm's result is read as [mu, sigma], and both are exponentiated into [GM, GSD].
    return new double[] { Math.exp(normPars[0]), Math.exp(normPars[1]) };
  }

  @Override
  public double[] mom(double[] x) throws SolverException {
    if (Descriptive.min(x) <= 0) {
      throw new SolverException("Logn4", "Method of Moments", "Non-positive data cannot be fitted.");
    }
    double[] xlog = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      xlog[i] = Math.log(x[i]);
    }
    // Same log-transform-and-exponentiate path as mle, but uses Norm's method-of-moments estimates
    // of mu and sigma.
    double[] normPars = new Norm().mom(xlog);
    return new double[] { Math.exp(normPars[0]), Math.exp(normPars[1]) };
  }

  @Override
  public double[] getMuSigma() {
    double gm = getDouble(PARAM_GM);
    double gsd = getDouble(PARAM_GSD);
    return new double[]{Math.log(gm), Math.log(gsd)};
  }

  /**
   * args are p1, x1, p2, x2, with p1 and p2 as percentages. The code reads no instance state, so a
   * default-constructed object works. Example from main: (50, 0.005, 90, 0.1) gives tL = 0, so GM
   * = 0.005 and sigma = ln(20)/1.2816, about 2.34, so GSD is about 10.4.
   */
  public double[] perc2par(double... args) {
    double p1 = args[0];
    double x1 = args[1];
    double p2 = args[2];
    double x2 = args[3];

    double tL = -DistUtil.getInvCDF(p1 / 100,true);
    double tU = DistUtil.getInvCDF(p2 / 100,true);
    // ln x1 = mu - tL*sigma and ln x2 = mu + tU*sigma. Subtracting them isolates sigma, and
    // putting sigma back into the first equation gives mu.
    double sigma = (Math.log(x2) - Math.log(x1)) / (tL + tU);
    double mu = Math.log(x1) + tL * sigma;

    return new double[]{Math.exp(mu),Math.exp(sigma)};
  }

  /**
   * Bounds require gm > 0 and gsd > 1. gsd > 1 keeps sigma = ln(gsd) positive; at gsd = 1 the
   * density would divide by zero.
   */
  public static class Logn4Metadata extends FunctionDistributionMetadata {

    public static final String KEY = "Logn4";

    public Logn4Metadata() {
      super(KEY,
          new String[] { "lognormal4", "lognorm4" },
          "Log-Normal4", "logn", "Log-Normal",
          "Specifies a lognormal distribution with entered geometric mean (GM) and geometric standard deviation (GSD). If X follows "
              + "Log-Normal(GM,GSD) then Y=ln(X) is normally distributed with mean mu=ln(GM) and "
              + "standard deviation sigma=ln(GSD).",
          new FunctionParameterMetadata("gm", "Geometric Mean", new Double(Logn4.DEFAULT_GM), "The geometric mean", new BoundaryConditions("0<x"), true),
          new FunctionParameterMetadata("gsd", "Geometric Std. Dev.", new Double(Logn4.DEFAULT_GSD),
              "The geometric standard deviation",
              new BoundaryConditions("1<x"),
              true)
          );
      setInformation("<p>In probability and statistics, the log-normal distribution is the single-tailed probability distribution of any random variable whose logarithm is normally distributed. "
          + "If Y is a random variable with a normal distribution, then X = exp(Y) has a log-normal distribution; likewise, if X is log-normally distributed, then log(X) is normally distributed.</p>"
          + "<p>A variable might be modeled as log-normal if it can be thought of as the multiplicative product of many small independent factors. For example the long-term return rate on a stock "
          + "investment can be considered to be the product of the daily return rates.</p>"
          + "<p><tt>f(x,mu_h,sigma_h) = exp(-0.5*((log(x)-mu_h)/sigma_h)^2)/(x*sqrt(2*pi)*sigma_h)</tt></p>"
          + "where<br>&nbsp;&nbsp;mu_h = ln(GM)<br>&nbsp;&nbsp;sigma_h = ln(GSD)</tt></p>"
          + "<p>support [0 &lt;= x &lt;= Inf]</p>"
          + "<br>"
          );
    }

    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }
  }

  /**
   * Prints GM and GSD from two percentiles. It then draws 1000 Latin-hypercube samples truncated
   * to [1892.16, 630720] and prints their mean and minimum next to mean(), which uses only gm and
   * gsd and ignores the truncation bounds.
   */
  public static void main (String [] args) {
    double[] apa = new Logn4().perc2par(50d,0.005,90d,0.1);

    System.out.println (apa[0] + " " + apa[1]);
    Logn4 pdf = new Logn4(82503.8322,4.26122525);
    pdf.setTrMax(630720);
    pdf.setTrMin(1892.16);
    final double[] data = pdf.lhsrand(1000);
    System.out.println(Descriptive.mean(data) + " " + Descriptive.min(data) + " " + pdf.mean());
  }
}
