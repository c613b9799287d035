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
 * Beta Negative Binomial distribution.
 * <p>
 * 
 * Beta Negative Binomial distribution. It is denoted f(x; s , alpha,
 * beta) = gamma(s+x)*gamma(beta+alpha)*gamma(beta+x)*gamma(alpha+s)/(gamma(s)*
 * gamma(x+1)*gamma(beta)*gamma(alpha)*gamma(beta+alpha+s+x)) x >= 0, parameters
 * s > 0 first shape alpha > 0 second shape beta > 0 min = 0 No closed form for
 * the distribution function. Common functions e.g. cdf and pdf are specified
 * in interface Distribution.
 * 
 * @see AbstractDiscreteDistribution
 * @see BetaNegBinoMetadata
 * @see Distribution
 * 
 */
public class BetaNegBino extends AbstractDiscreteDistribution {
  // Constants representing the position of the parameters in the vector 'par'
  private static final int PARAM_S = 0;
  private static final int PARAM_ALPHA = 1;
  private static final int PARAM_BETA = 2;

  // Constants specifying default values of the parameters
  private static final int DEFAULT_S = 1;
  private static final double DEFAULT_ALPHA = 1.0;
  private static final double DEFAULT_BETA = 3.0;

  private final static FunctionDistributionMetadata metadata = new BetaNegBinoMetadata();

  /**
   * Constructor for univariate Beta Negative Binomial distribution.
   * 
   * @param s Location
   * @param alpha First shape
   * @param beta Second shape
   */
  public BetaNegBino(int s, double alpha, double beta) {
    // The location is an int here, so any s passed through this constructor is a whole number.
    super(s, alpha, beta);
  }

  /**
   * Constructor for default Beta Negative Binomial distribution.
   */
  public BetaNegBino() {
    super();
  }

  // Constructor from a parameter array [s alpha beta]
  public BetaNegBino(double[] par) {
    // The location is cast to int, so a fractional s is truncated; 2.7 becomes 2.
    this((int) par[PARAM_S], par[PARAM_ALPHA], par[PARAM_BETA]);
  }

  /**
   * Gets the metadata.
   */
  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }

  // f(x; s, alpha, beta) = gamma(s+x)*gamma(beta+alpha)*gamma(beta+x)*
  // gamma(alpha+s)/(gamma(s)*gamma(x+1)* gamma(beta)*gamma(alpha)*
  // gamma(beta+alpha+s+x))
  // It is denoted by f(x;s,alpha,beta), x >= 0, parameters s>0
  // shape alpha>0, shape beta>0, min=0.
  private double pfunc(double x, double s, double alpha, double beta) {
    // Mass in log-gamma form so that large arguments do not overflow. With s = 1, alpha = 1 and
    // beta = 3 it gives 0.75 at x = 0 and 0.15 at x = 1.
    return Math.exp(DistUtil.lgammafn(s + x) + DistUtil.lgammafn(beta + alpha) + DistUtil.lgammafn(alpha + x)
        + DistUtil.lgammafn(beta + s)
        - DistUtil.lgammafn(s) - DistUtil.lgammafn(x + 1.0) - DistUtil.lgammafn(beta)
            - DistUtil.lgammafn(alpha) - DistUtil.lgammafn(beta + alpha + s + x));
  }

  /**
   * The probability mass (pmf) function of Beta Negative Binomial
   * distribution. It is denoted f(x; s , alpha, beta) = gamma(s+x)*
   * gamma(beta+alpha)*gamma(beta+x)*gamma(alpha+s)/(gamma(s)* gamma(x+1)*
   * gamma(beta)*gamma(alpha)*gamma(beta+alpha+s+x)) x >= 0.
   * 
   * @param x Data values.
   * @return The probability of occurrence for the data values.
   */
  @Override
  public double[] pdf(double[] x) {
    double[] y = new double[x.length];
    double s = getDouble(PARAM_S);
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);

    for (int i = 0; i < y.length; i++) {
      if (x[i] < 0 || x[i] != (double) Math.round(x[i])) {
        y[i] = 0.;
      } else {
        y[i] = pfunc(x[i], s, alpha, beta);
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
    double n = getDouble(PARAM_S);
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);

    for (int i = 0; i < x.length; i++) {
      // Infinity is handled first because the summation loop below would otherwise never end.
      if (x[i] == Double.POSITIVE_INFINITY) {
        c[i] = 1.0;
      } else if (x[i] >= 0) {
        // Sums the mass from 0 to floor(x), so the cost grows with x; here n holds s.
        for (int j = 0; j <= Math.floor(x[i]); j++) {
          c[i] += pfunc(j, n, alpha, beta);
        }
      } else {
        c[i] = 0.0;
      }
    }
    return c;
  }

  /**
   * Inverse cumulative distribution function for arrays of probability values.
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
        // Linear search for the smallest r whose cumulative mass reaches p. With the defaults, p
        // up to 0.75 gives 0, and p = 0.8 gives 1 since 0.75 + 0.15 = 0.9.
        while (pdfx_1 < p[i]) {
          r[i] += 1;
          pdfx_1 += pdf((double) (j));
          j++;
        }
      } else if ((p[i]) == 1) {
        // The support is unbounded, so p = 1 maps to infinity; p outside [0,1] or NaN gives NaN.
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
   * Maximum value of the support.
   * 
   * @return Maximum value of the support.
   */
  @Override
  public double max() {
    return Double.POSITIVE_INFINITY;
  }

  /**
   * Returns the mean value is defined as
   * <p>
   * mean = \frac{s*alpha}{beta - 1}, if \beta > 1,
   * 
   * @return Mean.
   */
  @Override
  public double mean() {
    double s = getDouble(PARAM_S);
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    if (beta > 1) {
      // With the defaults this is 1 * 1 / 2 = 0.5.
      return s * alpha / (beta - 1);
    } else {
      return Double.NaN;
    }
  }

  /**
   * Variance is defined by
   * <p>
   * var= \frac{s*alpha*(s*alpha+s*beta-s+beta^2-2*beta+alpha*beta-alpha+1)}
   * {(beta-2)*(beta-1)^2}, if \beta>2.
   * 
   * @return Variance.
   */
  @Override
  public double var() {
    double s = getDouble(PARAM_S);
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    if (beta > 2) {
      // With the defaults the bracket is 9, so the variance is 9 / 4 = 2.25.
      return (s * alpha * (s * alpha + s * beta - s + beta * beta - 2. * beta + alpha * beta - alpha + 1.))
          / ((beta - 2.) * Math.pow((beta - 1.), 2.));
    } else {
      return Double.NaN;
    }
  }

  /**
   * Skewness is defined by
   * <p>
   * skew= (1/var^(3/2))*(s*alpha*(alpha+beta-1)*(2*alpha+beta-1)*
   * (s+beta-1)*(2*s+beta-1))/((beta-3)*(beta-2)*(beta-1)^3) , if \beta>3.
   * 
   * @return Skewness is undefined for \beta<=3, hence NaN is returned.
   */
  @Override
  public double skew() {
    double s = getDouble(PARAM_S);
    double alpha = getDouble(PARAM_ALPHA);
    double beta = getDouble(PARAM_BETA);
    if (beta > 3.) {
      // Relies on var(), which is defined because beta > 3; the default beta = 3 gives NaN.
      return 1. / Math.pow(var(), 3. / 2.) * s * alpha * (alpha + beta - 1.) * (2. * alpha + beta - 1.)
          * (s + beta - 1.) * (2. * s + beta - 1.) / ((beta - 3.) * (beta - 2.) * (Math.pow((beta - 1.), 3.)));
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
   * @param x Abscissa data values.
   * @return The estimated Beta Negative Binomial parameters.
   */
  @Override
  public double[] mle(double[] x) throws SolverException {
    if (!isdiscrete(x)) {
      throw new SolverException("Beta-Negative-Binomial", "Maximum Likelihood", "Only integer data can be fitted.");
    }

    // The negation also rejects a NaN minimum.
    if (!(Descriptive.min(x) >= 0)) {
      throw new SolverException("Beta-Negative-Binomial", "Maximum Likelihood", "Negative data cannot be fitted.");
    }

    // Starting values put s at its default, alpha at 2 * mean / s and beta at its default; all
    // three are bounded below by 0.
    double alpha = 2.0 * Descriptive.mean(x) / DEFAULT_S;
    double[] start = { (double) DEFAULT_S, alpha, DEFAULT_BETA };
    double[] lb = { 0.0, 0.0, 0.0 };
    return MLE.fit(this, x, start, lb);
  }

  /**
   * 
   * Metadata.
   * 
   */
  static public class BetaNegBinoMetadata extends FunctionDistributionMetadata {
    public BetaNegBinoMetadata() {
      // The location parameter's key is "i", with "s" accepted as an alternate key.
      super(KEY, new String[] { "betanegbinomial" }, "Beta-Negative-Binomial",
          "Specifies a beta-negative-binomial distribution with the entered location s and shape parameters alpha and beta.",
          new FunctionParameterMetadata("i", "Location integer", DEFAULT_S, "Location", new BoundaryConditions("0<x"))
              .altKeys("s"),
          new FunctionParameterMetadata("alpha", "First shape", DEFAULT_ALPHA, "First shape",
              new BoundaryConditions("0<x")),
          new FunctionParameterMetadata("beta", "Second shape", DEFAULT_BETA, "Second shape",
              new BoundaryConditions("0<x")));
      setInformation("<p>support [x = 0,1,2,...]</p><br>");
    }

    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }

    public static final String KEY = "betanegbino";
  }
}
