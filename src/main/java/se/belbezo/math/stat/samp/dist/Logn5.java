/*
 * Models a log-normal distribution set by two percentiles: p1 percent of values lie below x1 and
 * p2 percent lie below x2. The four raw values live in the superclass parameter slots, and a Logn2
 * delegate holds the derived mu and sigma of the underlying normal. The constructors, setPar and
 * setPars convert percentiles to mu and sigma and push them into that delegate. Nearly every
 * distribution query is then forwarded to it. fit maps a maximum-likelihood Logn2 fit back to
 * percentiles at this instance's p1 and p2.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * Log-Normal Distribution.
 */
public class Logn5 extends AbstractContinuousDistribution implements ILogNormalDistribution {
  /**
   * Slot order p1, x1, p2, x2 matches the constructor arguments, perc2par's args and the metadata
   * parameter order.
   */
  private static final int PARAM_P1 = 0;
  private static final int PARAM_X1 = 1;
  private static final int PARAM_P2 = 2;
  private static final int PARAM_X2 = 3;

  /**
   * Defaults: 5% below 1 and 95% below 2. Because the percentile levels are symmetric, tL = tU,
   * about 1.645, so sigma = ln 2/3.29, about 0.211, and mu = ln(sqrt(2)), putting the median at
   * sqrt(1*2), about 1.414.
   */
  private static final double DEFAULT_P1 = 5d;
  private static final int DEFAULT_X1 = 1;
  private static final double DEFAULT_P2 = 95d;
  private static final int DEFAULT_X2 = 2;

  //Value of Logn2 so we can reuse code
  Logn2 logn2;

  private static final FunctionDistributionMetadata metadata = new Logn5Metadata();

  /**
   * Constructs a new Log-Normal Distribution from two percentiles.
   *
   * @param p1  the percentage of values below the lower percentile
   * @param x1  the lower percentile
   * @param p2  the percentage of values below the upper percentile
   * @param x2  the upper percentile
   */
  public Logn5(double p1, double x1, double p2, double x2) {
    super(new Object[] {Double.valueOf(p1), Double.valueOf(x1), Double.valueOf(p2), Double.valueOf(x2)});
    double tL = -DistUtil.getInvCDF(p1 / 100,true);
    double tU = DistUtil.getInvCDF(p2 / 100,true);
    double sigma = (Math.log(x2) - Math.log(x1)) / (tL + tU);
    double mu = Math.log(x1) + tL * sigma;
    // setPars overwrites whatever the delegate holds, which is the default-derived values when
    // getLogn2 has just created it, with mu and sigma for the given percentiles.
    getLogn2().setPars(new Object[]{mu, sigma});
  }

  public Logn5() {
    this(5, 1, 95, 2);
  }

  public Logn5(double[] par) {
    // Reads par[0..3] as p1, x1, p2, x2; a shorter array throws ArrayIndexOutOfBoundsException.
    this(par[0],par[1],par[2],par[3]);
  }

  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  /**
   * Returns the equivalent Logn2 distribution, created from the default percentiles on first use.
   */
  public Logn2 getLogn2() {
    // Creating the delegate lazily means every forwarding method and setter can call getLogn2 even
    // before the constructor has set its values. The default percentiles are used only for this
    // first creation; later updates go through setPars on the same instance.
    if (logn2 == null) {
      double tL = -DistUtil.getInvCDF(DEFAULT_P1 / 100,true);
      double tU = DistUtil.getInvCDF(DEFAULT_P2 / 100,true);
      double sigma = (Math.log(DEFAULT_X2) - Math.log(DEFAULT_X1)) / (tL + tU);
      double mu = Math.log(DEFAULT_X1) + tL * sigma;
      logn2 = new Logn2(mu, sigma);
    }
    return logn2;
  }

  /**
   * Same percentile-to-normal conversion as the constructor. mu and sigma are returned
   * unexponentiated and boxed as Object[], the form that Logn2.setPars takes.
   */
  private static Object[] perc2par(double... args) {
    double p1 = args[0];
    double x1 = args[1];
    double p2 = args[2];
    double x2 = args[3];

    double tL = -DistUtil.getInvCDF(p1 / 100,true);
    double tU = DistUtil.getInvCDF(p2 / 100,true);
    double sigma = (Math.log(x2) - Math.log(x1)) / (tL + tU);
    double mu = Math.log(x1) + tL * sigma;

    return new Object[]{mu,sigma};
  }

  @Override
  public double[] pdf(double[] x) {
    // Forwarded methods answer from the delegate's mu and sigma, so their results change only when
    // setPar or setPars updates the delegate.
    return getLogn2().pdf(x);
  }

  @Override
  public double cdf(double x) {
    return getLogn2().cdf(x);
  }

  @Override
  public double[] getMuSigma() {
    return getLogn2().getMuSigma();
  }

  @Override
  public double[] cdf(double[] x) {
    return getLogn2().cdf(x);
  }

  @Override
  public double chazard(double x) {
    return getLogn2().chazard(x);
  }

  @Override
  public double[] chazard(double[] x) {
    return getLogn2().chazard(x);
  }

  @Override
  public double cv() {
    return getLogn2().cv();
  }

  @Override
  public boolean equals(IDistribution rhs) {
    // Equality and, further down, hashCode come entirely from the delegate, with the argument
    // passed through unchanged.
    return getLogn2().equals(rhs);
  }

  @Override
  public boolean equals(Object obj) {
    return getLogn2().equals(obj);
  }

  @Override
  public double[] inv(double[] p) {
    return getLogn2().inv(p);
  }

  @Override
  public double getShift() {
    return getLogn2().getShift();
  }

  @Override
  public double getTrMax() {
    return getLogn2().getTrMax();
  }

  @Override
  public double getTrMin() {
    return getLogn2().getTrMin();
  }

  @Override
  public int hashCode() {
    return getLogn2().hashCode();
  }

  @Override
  public double hazard(double x) {
    return getLogn2().hazard(x);
  }

  @Override
  public double[] hazard(double[] x) {
    return getLogn2().hazard(x);
  }

  @Override
  public double inv(double p) {
    return getLogn2().inv(p);
  }

  @Override
  public double[] lhsrand(int n) {
    return getLogn2().lhsrand(n);
  }

  @Override
  public double max() {
    return getLogn2().max();
  }

  @Override
  public double median() {
    return getLogn2().median();
  }

  @Override
  public double min() {
    return getLogn2().min();
  }

  @Override
  public double mean() {
    return getLogn2().mean();
  }

  @Override
  public double pdf(double x) {
    return getLogn2().pdf(x);
  }

  @Override
  public double[] rand(int n) {
    return getLogn2().rand(n);
  }

  @Override
  public double range() {
    return getLogn2().range();
  }

  @Override
  public void setShift(double shift) {
    // Shift and truncation bounds are set only on the delegate and not in this object's four
    // parameters.
    getLogn2().setShift(shift);
  }

  @Override
  public void setTrMax(double trMax) {
    getLogn2().setTrMax(trMax);
  }

  @Override
  public void setTrMin(double trMin) {
    getLogn2().setTrMin(trMin);
  }

  @Override
  public double var() {
    return getLogn2().var();
  }

  @Override
  public double survival(double x) {
    return getLogn2().survival(x);
  }

  @Override
  public double[] survival(double[] x) {
    return getLogn2().survival(x);
  }

  @Override
  public double skew() {
    return getLogn2().skew();
  }

  @Override
  public double kurt() {
    return getLogn2().kurt();
  }

  @Override
  public double mode() {
    return getLogn2().mode();
  }

  @Override
  public double entropy() {
    return getLogn2().entropy();
  }

  @Override
  public double[] fit(double[] x) {
    // Fits Logn2 by maximum likelihood to get mu and sigma. It then keeps this instance's p1 and
    // p2 and asks the fitted distribution for the values at those levels. The result is [p1, x1,
    // p2, x2] and can be passed straight to the double[] constructor.
    double[] fittedLognPars = null;
    try {
      fittedLognPars = new Logn2().mle(x);
      double mu_hat = fittedLognPars[0];
      double sigma_hat = fittedLognPars[1];
      double[] fittedPars = new double[4];

      Logn2 d = new Logn2(mu_hat, sigma_hat);
      double p1 = getDouble(PARAM_P1);
      double p2 = getDouble(PARAM_P2);
      // inv takes a probability, so the percentages are divided by 100. For example, p1 = 5 asks
      // for the 0.05 quantile.
      double z1 = d.inv(1 * p1 / 100);
      double z2 = d.inv(1 * p2 / 100);

      fittedPars[0] = p1;
      fittedPars[1] = z1;
      fittedPars[2] = p2;
      fittedPars[3] = z2;

      return fittedPars;
    } catch (SolverException e) {
      e.printStackTrace();
    }
    // This is reached only when mle throws. fittedLognPars is still null then, so the caller gets
    // null after the stack trace is printed.
    return fittedLognPars;
  }

  @Override
  public void setPar(Object par, int i) {
    // After one slot changes, all four values are read back and the delegate gets a new mu and
    // sigma, but only when every boxed value is non-null.
    super.setPar(par, i);
    Double p1 = getDouble(PARAM_P1);
    Double p2 = getDouble(PARAM_P2);
    Double x1 = getDouble(PARAM_X1);
    Double x2 = getDouble(PARAM_X2);
    if (p1 != null && p2 != null && x1 != null && x2 != null) {
      getLogn2().setPars(perc2par(p1,x1,p2,x2));
    }
  }

  @Override
  public void setPars(Object[] pars) {
    // Same refresh as setPar, applied once after all four slots are replaced.
    super.setPars(pars);
    Double p1 = getDouble(PARAM_P1);
    Double p2 = getDouble(PARAM_P2);
    Double x1 = getDouble(PARAM_X1);
    Double x2 = getDouble(PARAM_X2);
    if (p1 != null && p2 != null && x1 != null && x2 != null) {
      getLogn2().setPars(perc2par(p1,x1,p2,x2));
    }
  }

  /**
   * Bounds keep both percentage levels strictly between 0 and 100, so the normal quantiles stay
   * finite, and keep x1 and x2 positive, so their logarithms are defined.
   */
  public static class Logn5Metadata extends FunctionDistributionMetadata {

    public static final String KEY = "logn5";

    public Logn5Metadata() {
      super(KEY,
          new String[] { "logn5" },
          "Log-Normal5", "logn", "Log-Normal",
          "Specifies a log normal distribution with two percentiles specified.",
          new FunctionParameterMetadata("p1", "% Lower",
              new Double(Logn5.DEFAULT_P1),
              "The percentage of values below the lower percentile",
              new BoundaryConditions("0<x<100"),
              true),
          new FunctionParameterMetadata("x1", "Lower Percentile",
              new Double(Logn5.DEFAULT_X1),
              "The lower percentile",
              new BoundaryConditions("0<x"),
              true),
          new FunctionParameterMetadata("p2", "% Upper",
              new Double(Logn5.DEFAULT_P2),
              "The percentage of values below the upper percentile",
              new BoundaryConditions("0<x<100"),
              true),
          new FunctionParameterMetadata("x2", "Upper Percentile",
              new Double(Logn5.DEFAULT_X2),
              "The upper percentile",
              new BoundaryConditions("0<x"),
              true)
          );
      setInformation("<p>In probability and statistics, the log-normal distribution is the single-tailed probability distribution of any random variable whose logarithm is normally distributed. "
          + "If Y is a random variable with a normal distribution, then X = exp(Y) has a log-normal distribution; likewise, if X is log-normally distributed, then log(X) is normally distributed.</p>"
          + "<p>A variable might be modeled as log-normal if it can be thought of as the multiplicative product of many small independent factors. For example the long-term return rate on a stock "
          + "investment can be considered to be the product of the daily return rates.</p>"
          + "<p><tt>f(x,mu,sigma) = exp(-0.5*((log(x)-mu)/sigma)^2)/(x*sqrt(2*pi)*sigma)</tt></p>"
          + "<p>support [0 &lt;= x &lt;= Inf]</p>"
          + "<br>"
          );
    }

    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }
  }

  public static void main(String[] args) {
    double[] y = new double[]{ 0.001, 0.0003, 0.0308, 0.0114, 0.0009, 0.014,
                               0.0002, 0.1206, 0.002,  0.0089, 0.0059, 0.0005,
                               0.0176, 0.0071, 0.0004, 0.0032, 0.0002, 0.0011,
                               0.0001, 0.0006, 0.0013, 0.0175, 0.0014, 0.0004,
                               0.002 , 0.0002, 0.0006, 0.0466, 0.0026, 0.0004,
                               0.0016, 0.0005, 0.0005, 0.0013, 0.0008, 0.0027,
                               0.0475, 0.0011, 0.001 , 0.0115, 0.0104, 0.0066,
                               0.0022, 0.0002, 0.0079, 0.0012, 0.0028, 0.0008,
                               0.005 , 0.0012, 0.0006, 0.0001, 0.0002, 0.0688,
                               0.136 , 0.0003, 0.0016, 0.0023, 0.0008, 0.0788,
                               0.0062, 0.0006, 0.0002, 0.0024, 0.0023, 0.0001,
                               0.0077, 0.0022, 0.0283, 0.0013, 0.0056, 0.0005,
                               0.0021, 0.0227, 0.0338, 0.0024, 0.3264, 0.0017,
                               0.0263, 0.0033, 0.001 , 0.0803, 0.0036, 0.0012,
                               0.0014, 0.0039, 0.002 , 0.0023, 0.0014, 0.0003 };
    // Draws 10000 values from percentiles (5, 0.1, 95, 10) and refits them with a default
    // instance, whose levels are 5 and 95. It then prints the sample's 5th and 95th percentiles
    // next to the fitted distribution's mu, sigma and four parameters.
    double[] y2 = new Logn5(5,0.1,95,10).rand(10000);
    double[] fittedPars = new Logn5().fit(y2);
    Logn5 d = new Logn5(fittedPars);
    double lowerSample = Descriptive.prctile(y2,5);
    double upperSample = Descriptive.prctile(y2, 95);
    System.out.println("Sample lower " + lowerSample);
    System.out.println("Sample upper" + upperSample);
    System.out.println("par mu " + d.getMuSigma()[0]);
    System.out.println("par sigma " + d.getMuSigma()[1]);
    System.out.println("par 1 " + d.getPar(0));
    System.out.println("par 2 " + d.getPar(1));
    System.out.println("par 3 " + d.getPar(2));
    System.out.println("par 4 " + d.getPar(3));
  }


}
