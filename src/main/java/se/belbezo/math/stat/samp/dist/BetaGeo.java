package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * 
 * Beta Geometric distribution.
 * <p>
 * 
 * Beta Geo distribution: <br>
 * f(x)= Beta(alpha+x,beta+1)/Beta(alpha,beta).
 * <p>
 * x >= 0, parameters alpha, beta. Common functions e.g. cdf and pdf are
 * specified in interface Distribution.
 * 
 * @see AbstractDiscreteDistribution
 * @see BetaGeoMetadata
 * @see Distribution
 * 
 */
public class BetaGeo extends AbstractDiscreteDistribution {
  // Constants representing the position of the parameters in the vector 'par'
  private static final int PARAM_ALPHA = 0;
  private static final int PARAM_BETA = 1;

  // Constants specifying default values of the parameters
  private static final double DEFAULT_ALPHA = 2.;
  private static final double DEFAULT_BETA = 2.5;

  private final static FunctionDistributionMetadata metadata = new BetaGeoMetadata();

  /**
   * Constructor for Beta Geometric distribution.
   * 
   * @param alpha First shape
   * @param beta Second shape
   */
  public BetaGeo(double alpha, double beta) {
    super(alpha, beta);
  }

  /**
   * Constructor for default Beta Geometric distribution.
   */
  public BetaGeo() {
    super();
  }

  // Constructor from a parameter array [alpha beta]
  public BetaGeo(double[] par) {
    // The array holds [alpha, beta].
    this(par[PARAM_ALPHA], par[PARAM_BETA]);
  }

  /**
   * Gets the metadata.
   */
  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  // BetaGeo probability function
  private double pfunc(double x, double alpha, double beta) {
    // Beta(alpha+x, beta+1)/Beta(alpha,beta) in log-gamma form, where Gamma(beta+1)/Gamma(beta)
    // reduces to the leading factor beta. With alpha = 2, beta = 2.5 and x = 0 it gives 2.5/4.5,
    // about 0.556.
    return beta * Math.exp(DistUtil.lgammafn(alpha + beta) + DistUtil.lgammafn(alpha + x)
        - DistUtil.lgammafn(alpha) - DistUtil.lgammafn(alpha + beta + x + 1.0));
  }

  /**
   * The probability mass (pmf) function of Beta Geometric function.
   * f(x)= Beta(alpha+x,beta+1)/Beta(alpha,beta).
   * 
   * @param x Data values.
   * @return The probability of occurrence for the data values.
   */
  @Override
  public double[] pdf(double[] x) {
    double[] y = new double[x.length];
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);

    for (int i = 0; i < y.length; i++) {
      if (x[i] < 0 || x[i] != (double) Math.round(x[i])) {
        y[i] = 0.;
      } else {
        y[i] = pfunc(x[i], alpha, beta);
      }
    }
    return y;
  }

  /**
   * The cumulative distribution function (cfd) for certain data values.
   * Cumulative sum is used to calculate the probability.
   * 
   * @param x Abscissa data values.
   * @return The cumulative distribution function.
   */
  @Override
  public double[] cdf(double[] x) {
    double[] c = new double[x.length];
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);

    for (int i = 0; i < x.length; i++) {
      // Infinity is handled first because the summation loop below would otherwise never end.
      if (x[i] == Double.POSITIVE_INFINITY) {
        c[i] = 1.0;
      } else if (x[i] >= 0) {
        // Sums the mass from 0 to floor(x), so a non-integer x takes the value at the integer
        // below it, and the cost grows with x.
        for (int j = 0; j <= Math.floor(x[i]); j++) {
          c[i] += pfunc(j, alpha, beta);
        }
      } else {
        c[i] = 0.0;
      }
    }
    return c;
  }

  /**
   * Inverse cumulative distribution function (icdf) for arrays of probability
   * values [0 1].
   * 
   * @param p Probabilities.
   * @return The inverse for arrays of probability values [0 1].
   */
  @Override
  public double[] inv(double[] p) {
    double[] r = new double[p.length];
    for (int i = 0; i < r.length; i++) {
      if (p[i] >= 0 && p[i] < 1) {
        double pdfx_1 = pdf(0.0);
        int j = 1;
        // Linear search for the smallest r whose cumulative mass reaches p; p = 0 gives 0. With
        // the defaults the mass at 0 is about 0.556, so any p up to that gives 0.
        while (pdfx_1 < p[i]) {
          r[i] += 1;
          pdfx_1 += pdf((double) (j));
          j++;
        }
      } else if ((p[i]) == 1) {
        // The support is unbounded, so p = 1 maps to infinity.
        r[i] = Double.POSITIVE_INFINITY;
      } else {
        r[i] = Double.NaN;
      }
    }
    return r;
  }

  /**
   * Minimum value of the support.
   * 
   * @return Minimum value of the support.
   */
  @Override
  public double min() {
    return 0.0;
  }

  /**
   * Mode.
   * 
   * @return Mode.
   */
  @Override
  public double mode() {
    // The mass ratio f(x+1)/f(x) = (alpha+x)/(alpha+beta+x+1) is below 1 for positive beta, so the
    // mass falls from 0 onwards.
    return 0.0;
  }

  /**
   * Returns the mean value is defined as
   * <p>
   * mean = \frac{alpha}{beta - 1}, if \beta > 1,
   * 
   * @return Mean.
   */
  @Override
  public double mean() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    // With the defaults the mean is 2 / 1.5, about 1.33.
    if (beta > 1.0) {
      return alpha / (beta - 1.0);
    } else {
      return Double.NaN;
    }
  }

  /**
   * Variance is defined by
   * <p>
   * var= \frac{alpha*beta*(alpha+beta-1)}{(beta-2)*(beta-1)^2}, if \beta>2.
   * 
   * @return Variance.
   */
  @Override
  public double var() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    if (beta > 2.) {
      // With the defaults this is 17.5 / 1.125, about 15.6.
      return (alpha * beta * (alpha + beta - 1.)) / ((beta - 2.) * Math.pow((beta - 1.), 2.));
    } else {
      return Double.NaN;
    }
  }

  /**
   * Skewness is defined by
   * <p>
   * skew= (1/var^(3/2))*((alpha*beta*(alpha+beta-1)*(2*alpha+
   * beta-1)*(beta+1))/((beta-3)*(beta-2)*(beta-1)^3)), if \beta>3.
   * 
   * @return Skewness is undefined for \beta<=3, hence NaN is returned.
   */
  @Override
  public double skew() {
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    if (beta > 3.) {
      // Calls var(), which is defined here because beta > 3 implies beta > 2.
      return 1. / Math.pow(var(), 3.0 / 2.0) * alpha * beta * (alpha + beta - 1.) * (2. * alpha + beta - 1.)
          * (beta + 1.) / ((beta - 3.) * (beta - 2.) * (Math.pow((beta - 1.), 3.)));
    } else {
      return Double.NaN;
    }
  }

  // **************************************************************************
  // ** Interface ParametricDistribution
  // **************************************************************************
  /**
   * Parameter estimation using maximum likelihood estimation (MLE).
   * 
   * @throws SolverException if error occurs, MLE estimates are not found.
   * @param x Abscissa data values
   * @return The estimated Beta Geometric parameters.
   */
  @Override
  public double[] mle(double[] x) throws SolverException {
    if (!isdiscrete(x)) {
      throw new SolverException("Beta-Geometric", "Maximum Likelihood", "Only integer data can be fitted.");
    }

    // The negation also rejects a NaN minimum.
    if (!(Descriptive.min(x) >= 0)) {
      throw new SolverException("Beta-Geometric", "Maximum Likelihood", "Negative data cannot be fitted.");
    }

    // Alpha starts at 1.5 times the sample mean and beta at its default; both are bounded below by
    // 0.
    double alpha = 1.5 * Descriptive.mean(x);
    double[] start = { alpha, DEFAULT_BETA };
    double[] lb = { 0.0, 0.0 };
    return MLE.fit(this, x, start, lb);
  }

  /**
   * 
   * Metadata.
   * 
   */
  static public class BetaGeoMetadata extends FunctionDistributionMetadata {
    public BetaGeoMetadata() {
      super(KEY, new String[] { "betageometric" }, "Beta-Geometric", "Specifies a Beta-Geometric distribution with the entered shape parameters alpha and beta.",
          new FunctionParameterMetadata("alpha", "First shape", DEFAULT_ALPHA, "First hape", new BoundaryConditions("0<x")),
          new FunctionParameterMetadata("beta", "Second shape", DEFAULT_BETA, "Second shape", new BoundaryConditions("0<x")));
      setInformation("<p>support [x = 0,...]</p><br>");
    }

    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }

    public static final String KEY = "betageo";
  }
}
