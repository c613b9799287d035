package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * 
 * The generalized Beta distribution.
 * <p>
 * 
 * Beta (Generalized) distribution:<br>
 * 
 * f(x,a,b,min,max) = Gamma(a+b)/(Gamma(a)*Gamma(b)) (x-min)^(a-1)(max-x)^(b-1)/(max-min)^(a+b-1),
 * min < x < max<br>
 * shape a > 0, b > 0<br>
 * Note that the beta distribution with a = b = 1 is equal to the uniform
 * distribution on the interval [min,max].<br>
 * Common functions e.g. cdf and pdf are specified in interface <code>Distribution</code>.<br>
 * 
 * @see BetaGeneralMetadata
 * @see Distribution
 * 
 */
public class BetaGeneral extends AbstractContinuousDistribution {
  // Constants representing the position of the parameters in the vector 'par'
  private static final int PARAM_ALPHA = 0;
  private static final int PARAM_BETA = 1;
  private static final int PARAM_MIN = 2;
  private static final int PARAM_MAX = 3;

  private static final double DEFAULT_ALPHA = 2.0;
  private static final double DEFAULT_BETA = 2.0;
  private static final double DEFAULT_MIN = 0.0;
  private static final double DEFAULT_MAX = 1.0;

  private final static FunctionDistributionMetadata metadata = new BetaGeneralMetadata();

  /**
   * Constructor for univariate Beta (Generalized) distribution.
   * 
   * @param alpha First shape
   * @param beta Second shape
   * @param min Min
   * @param max Max
   */
  public BetaGeneral(double alpha, double beta, double min, double max) {
    super(alpha, beta, min, max);
  }

  /**
   * Constructor for univariate Beta distribution.
   * 
   * @param alpha First shape
   * @param beta Second shape
   */
  public BetaGeneral(double alpha, double beta) {
    this(alpha, beta, DEFAULT_MIN, DEFAULT_MAX);
  }

  /**
   * Constructor for default Beta (Generalized) distribution.
   */
  public BetaGeneral() {
    super();
  }

  // Constructor from a parameter array [alpha beta min max]
  public BetaGeneral(double[] par) {
    // The array holds [alpha, beta, min, max] in that order.
    this(par[PARAM_ALPHA], par[PARAM_BETA], par[PARAM_MIN], par[PARAM_MAX]);
  }

  /**
   * Gets the metadata.
   */
  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  // **********************************************************************
  // ** Interface Distribution Methods
  // **********************************************************************
  /**
   * The probability density (pdf) or relative frequence for arrays with
   * abscissa data values between [min max].
   * 
   * @param x Array of abscissa data values.
   * @return The probability density (pdf) or relative frequence.
   */
  @Override
  public double[] pdf(double[] x) {
    double[] y = new double[x.length];
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);
    // Log of Gamma(a+b)/(Gamma(a)Gamma(b)(max-min)^(a+b-1)), formed with log-gamma so that large
    // shapes do not overflow. For a = b = 2 on [0,1] it is ln 6, so pdf(0.5) = 0.5 * 0.5 * 6 =
    // 1.5.
    double lmultterm = DistUtil.lgammafn(alpha + beta)
        - (DistUtil.lgammafn(alpha) + DistUtil.lgammafn(beta) + (alpha + beta - 1.) * Math.log(max - min));
    double multterm = Math.exp(lmultterm);

    for (int i = 0; i < y.length; i++) {
      // Endpoints are excluded because with a shape below 1 the power there would be infinite;
      // with both shapes above 1 it is 0 anyway.
      if (x[i] <= min || x[i] >= max) {
        y[i] = 0.0;
      } else {
        y[i] = Math.pow(x[i] - min, alpha - 1.) * Math.pow(max - x[i], beta - 1.) * multterm;
      }
    }
    return y;
  }

  /**
   * The cumulative distribution function (cdf) for arrays with abscissa
   * data values between [min max].
   * 
   * @param x Abscissa data values.
   * @return The cumulative distribution function (cdf).
   */
  @Override
  public double[] cdf(double[] x) {
    double[] p = new double[x.length];
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);

    for (int i = 0; i < p.length; i++) {
      if (x[i] > min && x[i] < max) {
        // Scale x to [0,1] before the regularized incomplete beta; x = 3 on [2,6] gives 0.25.
        p[i] = DistUtil.betainc((x[i] - min) / (max - min), alpha, beta);
      } else if (x[i] >= max) {
        p[i] = 1.0;
      } else {
        p[i] = 0.0;
      }
    }
    return p;
  }

  /**
   * Calculates the inverse of the cumulative distribution function (icdf) for
   * arrays of probabilities [0 1].
   * 
   * @param p Probabilities.
   * @return The icdf for arrays of probabilities [0 1].
   */
  @Override
  public double[] inv(double[] p) {
    // Newton iteration on the standard beta on [0,1], with beta capped at 100000
    double[] x = new double[p.length];
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);
    // Beta above 100000 is replaced by 100000 for the start point, the iteration and tmp, so any
    // larger beta gives the quantile for beta = 100000.
    double btmp = Math.min(beta, 100000.0);
    BetaGeneral tmp = new BetaGeneral(alpha, btmp, 0.0, 1.0);

    for (int i = 0; i < x.length; i++) {
      // Written as a negation so that a NaN probability also fails the range test and gives NaN.
      if (!(p[i] <= 1.0 && p[i] >= 0.0)) {
        x[i] = Double.NaN;
      } else {
        // Start at the mean of the standard beta; alpha = beta = 2 gives 0.5.
        x[i] = alpha / (alpha + btmp);
        double dx = 1.0;
        // The pull-backs keep x in [0,1], so max(x, 1) is 1 and this bound on the last step is
        // absolute.
        while (Math.abs(dx) > 5.684224e-14 * Math.max(x[i], 1.0)) {
          // Newton step on the standard beta: (F(x) - p) / f(x), using the density of tmp as the
          // derivative of the regularized incomplete beta.
          dx = (DistUtil.betainc(x[i], alpha, btmp) - p[i]) / tmp.pdf(x[i]);
          x[i] -= dx;
          // A step below 0 is pulled back: after this line x is half the previous iterate, halfway
          // between it and 0. This keeps the iteration inside the support of the standard beta.
          if (x[i] < 0.0) {
            x[i] += (dx - x[i]) / 2.0;
          }
          // A step above 1 is pulled back to halfway between the previous iterate and 1; a
          // previous iterate of 0.8 gives 0.9.
          if (x[i] > 1.0) {
            x[i] += (1.0 + (dx - x[i])) / 2.0;
          }
        }

        // Map the root found on [0,1] back to [min, max].
        x[i] = min + (max - min) * x[i];
      }
    }
    return x;
  }

  /**
   * Maximum value.
   * 
   * @return Maximum value.
   */
  @Override
  public double max() {
    return getDouble(PARAM_MAX);
  }

  /**
   * Minimum value.
   * 
   * @return Minimum value.
   */
  @Override
  public double min() {
    return getDouble(PARAM_MIN);
  }

  /**
   * Mean. Should be the center of gravity for the cdf. This is not generally
   * the case for heavy-tailed distributions, e.g. Cauchy, for which the mean is
   * not defined.
   * 
   * @return Mean.
   */
  @Override
  public double mean() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);
    // Equals min + (max - min) * alpha / (alpha + beta).
    return (min * beta + alpha * max) / (alpha + beta);
  }

  /**
   * Variance. Measure of scatter or dispersion about mean.
   * 
   * @return Variance.
   */
  @Override
  public double var() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);
    // Variance of the standard beta scaled by (max - min)^2; alpha = beta = 2 on [0,1] gives 4 /
    // (16 * 5) = 0.05.
    return (alpha * beta) / (Math.pow((alpha + beta), 2) * (alpha + beta + 1.)) * Math.pow(max - min, 2.0);
  }

  /**
   * Skewness. A measure of the symmetry of the database about the mean, based
   * on the third moment about the mean.
   * 
   * @return Skewness.
   */
  @Override
  public double skew() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    // Skewness does not depend on min and max, and is zero when alpha equals beta.
    return 2.0 * (beta - alpha) / (alpha + beta + 2.) * Math.sqrt((alpha + beta + 1.) / (alpha * beta));
  }

  /**
   * Kurtosis. Measure of flatness or (more commonly) peakedness relative to a
   * normal distribution, 3 indicates a normal distribution.
   * 
   * @return Kurtosis.
   */
  @Override
  public double kurt() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    // Full kurtosis, 3 plus the excess; alpha = beta = 2 gives 3 - 144/168, about 2.14.
    return 3.0 + 6.0 * (Math.pow(alpha, 3.) - Math.pow(alpha, 2.) * (2. * beta - 1.) + Math.pow(beta, 2.) * (beta + 1.)
        - 2. * alpha * beta * (beta + 2)) / (alpha * beta * (alpha + beta + 2.) * (alpha + beta + 3.));
  }

  /**
   * Mode. Most frequent value. NaN are returned for distributions without a
   * defined mode value.
   * 
   * @return Mode.
   */
  @Override
  public double mode() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    double min = getDouble(PARAM_MIN);
    double max = getDouble(PARAM_MAX);
    double mode;
    // The order of the tests matters. Alpha = beta = 1 is the uniform case with no single mode,
    // and the final branch covers alpha >= 1 with beta < 1, whose mode is max. Alpha = beta = 3 on
    // [0,1] gives 0.5.
    if ((alpha > 1.) && (beta > 1.)) {
      mode = (alpha - 1.) / (alpha + beta - 2) * (max - min) + min;
    } else if ((alpha == 1.) && (beta > 1.)) {
      mode = min;
    } else if ((alpha == 1.) && (beta == 1.)) {
      mode = Double.NaN;
    } else if ((alpha > 1.) && (beta == 1.)) {
      mode = max;
    } else if ((alpha < 1.) && (beta >= 1.)) {
      mode = min;
    } else if ((alpha < 1.) && (beta < 1.)) {
      mode = Double.NaN;
    } else {
      mode = max;
    }
    return mode;
  }

  // **********************************************************************
  // ** Interface ParametricDistribution
  // **********************************************************************
  /**
   * Estimation of the Beta parameters using the moment method, with mean and
   * var scaled to the interval [0,1]. Solution: a = mean * (mean * (1 - mean) /
   * var - 1), b = (1 - mean) * (mean * (1 - mean) / var - 1)
   * 
   * @param x Array of abscissa values.
   * @return Returns estimates of parameters [a b min max].
   */
  @Override
  public double[] fit(double[] x) {
    double m = Descriptive.mean(x);
    double v = Descriptive.var(x);
    double min = Descriptive.min(x);
    double max = Descriptive.max(x);
    // Moments are scaled to [0,1] using the sample extremes, which also become the fitted min and
    // max. If all values are equal, max - min is 0 and the estimates are NaN.
    m = (m - min) / (max - min);
    v = v / Math.pow(max - min, 2.);
    // Both shapes share the factor m(1-m)/v - 1. With m = 0.5 and v = 0.05 it is 4, so a = b = 2.
    double a = m * (m * (1 - m) / v - 1);
    double b = (1 - m) * (m * (1 - m) / v - 1);
    return new double[] { a, b, min, max };
  }

  /**
   * Parameter estimation using the method of moments.
   * 
   * @param x Array of abscissa values.
   * @return The estimated parameters [a b min max].
   */
  @Override
  public double[] mom(double[] x) {
    // Same computation as fit.
    double m = Descriptive.mean(x);
    double v = Descriptive.var(x);
    double min = Descriptive.min(x);
    double max = Descriptive.max(x);

    m = (m - min) / (max - min);
    v = v / Math.pow(max - min, 2.);

    double a = m * (m * (1 - m) / v - 1);
    double b = (1 - m) * (m * (1 - m) / v - 1);

    return new double[] { a, b, min, max };
  }

  /**
   * Parameter estimation using maximum likelihood estimation (MLE).
   * 
   * @param xin Array of abscissa values.
   * @return The estimated parameters [a b min max].
   */
  @Override
  public double[] mle(double[] xin) throws SolverException {
    int n = xin.length;
    double min = Descriptive.min(xin);
    double max = Descriptive.max(xin);
    double[] x = new double[n];

    for (int i = 0; i < n; i++) {
      // Scale the sample to [0,1] and squeeze it into [1e-6, about 1 - 1e-6] so that log(x) and
      // log(1 - x) stay finite at the sample minimum and maximum. When all values are equal, max -
      // min is 0 and the scaled values are NaN.
      x[i] = (xin[i] - min) / (max - min);
      x[i] = 1e-6 + 0.9999979999999999 * x[i];
    }

    double tmp1 = 1;
    double tmp2 = 1;
    double ld = 0;
    double l1d = 0;
    for (int i = 0; i < n; i++) {
      // Geometric means of 1 - x and x, built as products of n-th roots so that the running
      // product does not underflow for large n.
      tmp1 = tmp1 * Math.pow(1 - x[i], 1.0 / (double) n);
      tmp2 = tmp2 * Math.pow(x[i], 1.0 / (double) n);
      ld += Math.log(x[i]);
      l1d += Math.log(1 - x[i]);
    }

    double tmp3 = 1 - tmp1 - tmp2;

    // Starting values from the geometric means: ahat equals 0.5 + 0.5 * tmp2 / tmp3 and bhat
    // equals 0.5 + 0.5 * tmp1 / tmp3.
    double ahat = 0.5 * (1.0 - tmp1) / tmp3;
    double bhat = 0.5 * (1.0 - tmp2) / tmp3;

    double[] pstart = { ahat, bhat };
    Fminsearch search = new Fminsearch(new Betalike(n, ld, l1d), pstart);
    // Any return value other than 1 counts as failure and is reported with the solver's message.
    if (search.solve() == 1) {
      double[] ab = search.getX();
      // The support is widened by 1e-6 of the range on each side, so the sample minimum and
      // maximum lie strictly inside it, where the density is nonzero.
      return new double[] { ab[0], ab[1], min - (max - min) * 1e-6, max + (max - min) * 1e-6 };
    } else {
      throw new SolverException("BetaGeneral", "Maximum Likelihood", search.getMessage());
    }
  }

  /*
   * Minus log-likelihood of the generalized beta distribution
   */
  private static class Betalike extends AbstractFun {
    int n;
    double ld;
    double l1d;

    public Betalike(int n, double ld, double l1d) {
      this.n = n;
      this.ld = ld;
      this.l1d = l1d;
    }

    /*
     * @see se.belbezo.math.optim.AbstractFun#feval(double[])
     */
    @Override
    public double feval(double[] x) {
      // n * ln B(a,b) - (a-1) * sum ln x - (b-1) * sum ln(1-x), which is minus the log-likelihood.
      // It depends on the data only through n, ld and l1d.
      return n * betaln(x[0], x[1]) + (1 - x[0]) * ld + (1 - x[1]) * l1d;
    }

    private double betaln(double z, double w) {
      // ln B(z,w) from log-gamma, which avoids overflow of the gamma values for large shapes.
      return DistUtil.lgammafn(z) + DistUtil.lgammafn(w) - DistUtil.lgammafn(z + w);
    }
  }

  /**
   * 
   * Metadata.
   * 
   */
  static public class BetaGeneralMetadata extends FunctionDistributionMetadata {
    public BetaGeneralMetadata() {
      super(KEY, new String[] { "betag", "gbeta", "generalbeta" }, "Beta (Generalized)",
          "Specifies a Beta distribution with the defined minimum and maximum using the shape parameters alpha and beta.",
          new FunctionParameterMetadata("alpha", "First shape", DEFAULT_ALPHA, "The first shape parameter",
              new BoundaryConditions("0<x")),
          new FunctionParameterMetadata("beta", "Second shape", DEFAULT_BETA, "The second shape parameter",
              new BoundaryConditions("0<x")),
          new FunctionParameterMetadata("min", "Min", DEFAULT_MIN, "The minimum value", true),
          new FunctionParameterMetadata("max", "Max", DEFAULT_MAX, "The maximum value", true));
      setInformation(
          "<p>In probability theory and statistics, the Beta distribution is a family of continuous probability distributions defined on the interval [0,1] parameterized by two non-negative shape parameters, typically denoted by alpha and beta.</p>"
              + "<p>This is a generalized version of the Beta distribution with dynamic interval defined by parameters <b>min</b> and <b>max</b>.<p>"
              + "<p><tt>f(x,alpha,beta,min,max) = <br>"
              + "&nbsp;&nbsp;(((x-min)/(max-min))^(alpha-1)*(1-((x-min)/(max-min))^(beta-1)/Beta(alpha,beta)-min)/(max-min)<br>"
              + "where<br>" + "&nbsp;&nbsp;Beta(z,w) = integral from 0 to 1 of t^(z-1)*(1-t)^(w-1) dt.</tt></p>"
              + "<p>support [min &lt;= x &lt;= max]</p><br>");
    }

    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
      // Max must exceed min, because pdf takes the log of max - min and cdf and inv divide or
      // scale by it. The values are read as Double.
      if (((Double) parameterValues[PARAM_MAX]).doubleValue() <= ((Double) parameterValues[PARAM_MIN]).doubleValue()) {
        throw new IllegalArgumentException("The maximum value must be greater than the minimum value");
      }
    }

    public static final String KEY = "betageneral";
  }
}
