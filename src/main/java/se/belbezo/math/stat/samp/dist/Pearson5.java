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

/**
  * Pearson5 is one of the Pearson distribution families. The pdf is defined 
  * as <math>f(k)=\frac{x^{-a-1}\cdot \exp(-b/x)\cdot b^a}{\Gamma(a)}<math>. 
  * The parameter a is the shape parameter and b the scaling parameter. If   
  * b = 1 this is a inversed gamma distribution with shape a.
  *
  * Reference:
  * Johnson NL, Kotz, S, Balakrishnan N (1994) Continuous Univariate 
  * Distributions, vol. 1, 2nd edn. Wiley, New York.
  */
public class Pearson5 extends AbstractContinuousDistribution {
  /** 
    * Constant value of the shape parameter is zero.
    */
  private static final int PARAM_A = 0;
  /** 
    * Constant value of the second parameter is one.
    */
  private static final int PARAM_B = 1;
  /** 
    * Constant value of the default shape parameter is 5.
    */
  private static final double DEFAULT_A = 5.0;
  /** 
    * Constant value of the default second parameter is 5.
    */
  private static final double DEFAULT_B = 5.0;
  
  /**
   * Kept in step with shape a and 1/b by setPar; inv depends on it.
   */
  Gam gam;

  private static final FunctionDistributionMetadata metadata = new Pearson5Metadata();

  /**
    * Default constructor of the Pearson5 Distribution. This constructor 
    * assumes default distribution parameters. See the static integer and 
    * double default values.
    */
  public Pearson5() {
  }
  
  /**
    * Constructor of the Pearson5 Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param a the value of the first parameter of the pearson5 distribution
    * @param b the value of the second parameter of the pearson5 distribution
    */
  public Pearson5(double a, double b) {
    super(new Object[] {a, b});
  }
  
  /**
    * Constructor of the Pearson5 Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param par the parameters of the pearson5 distribution, stored in an array
    */
  public Pearson5(double[] par) {
    this(par[PARAM_A], par[PARAM_B]);
  }

  /** {@inheritDoc} */
  @Override
  public void setPar(Object par, int i) {
    // The superclass update has to come first so that getDouble sees the new value.
    super.setPar(par, i);
    
    Double a = getDouble(PARAM_A);
    Double b = getDouble(PARAM_B);
  
    // During construction one parameter can still be unset, so Gam is updated only once both are
    // present.
    if (a!=null && b!=null) {
      getGam().setPars(new Object[] {a, 1.0/b});
    }
  }

  public Gam getGam() {
    if (gam==null) {
      // The start values 5 and 0.2 equal the defaults a = 5 and 1/b = 1/5.
      gam = new Gam(5.0, 0.2);
    }

    return gam;
  }
  
  /** {@inheritDoc} */
  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] pdf(double[] x) {
    double[] y = new double[x.length];
    double a = getDouble(PARAM_A);
    double b = getDouble(PARAM_B);
    
    for (int i=0; i<y.length; i++) {
      if (x[i]>0) {
        // With a = 5, b = 5 and x = 1 this is e^-5 * 3125/24, about 0.877.
        y[i] = Math.pow(x[i], -a - 1.0)*Math.exp(-b/x[i])*Math.pow(b, a)/DistUtil.gamma_cody(a);  
      } else {
        y[i] = 0;
      }
    }
    
    return y;
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] cdf(double[] x) {
    double[] p = new double[x.length];
    double a = getDouble(PARAM_A);
    double b = getDouble(PARAM_B);
    double ga = DistUtil.gamma_cody(a);

    for (int i=0; i<p.length; i++) {
      // Infinity is answered directly so that gammainc is never called with b/x = 0.
      if (x[i]==Double.POSITIVE_INFINITY) {
        p[i] = 1.0;
      } else if (x[i]>0) {
        // P(X <= x) is the upper tail of 1/X beyond 1/x. That is why one minus the regularized
        // lower value is used.
        p[i] = 1 - DistUtil.gammainc(b/x[i], a, 1.0);
      } else {
        p[i] = 0;
      }
    }
    
    return p;
  }

  /** {@inheritDoc} */
  @Override
  public double[] inv(double[] p) {
    double[] x = new double[p.length];
    
    for (int i=0; i<p.length; i++) {
      // Because X = 1/Y, the quantile at p is the reciprocal of Gam's quantile at 1 - p. p is
      // passed on without any range check.
      x[i] = 1.0/getGam().inv(1.0 - p[i]);
    }
  
    return x;
  }
  
  /** {@inheritDoc} */
  @Override
  public double min() {
    return 0.0;
  }
  
  /** {@inheritDoc} */
  @Override
  public double mean() {
    double a = getDouble(PARAM_A);
    double b = getDouble(PARAM_B);
  
    // Finite only for a > 1. With a = b = 5 it is 5/4 = 1.25; otherwise the superclass decides.
    if (a > 1.0) {
      return b/(a - 1.0);
    }
  
    return super.mean();
  }
  
  /** {@inheritDoc} */
  @Override
  public double var() {
    double a = getDouble(PARAM_A);
    double b = getDouble(PARAM_B);
  
    if (a > 2.0) {
      // With a = b = 5 this is 25/(16*3), about 0.521.
      return Math.pow(b, 2.0)/(Math.pow(a - 1.0, 2.0)*(a - 2.0));
    }
  
    return super.var();
  }
  
  /** {@inheritDoc} */
  @Override
  public double skew() {
    double a = getDouble(PARAM_A);
  
    if (a > 3.0) {
      // With a = 5 this is 4*sqrt(3)/2, about 3.46.
      return 4.0*Math.sqrt(a - 2.0)/(a - 3.0);
    }
  
    return super.skew();
  }
  
  /** {@inheritDoc} */
  @Override
  public double kurt() {
    double a = getDouble(PARAM_A);
  
    if (a > 4.0) {
      // This is the full kurtosis, not the excess: with a = 5 it is 3 + 84/2 = 45.
      return 3.0 + (30.0*a - 66.0)/((a - 3.0)*(a - 4.0));
    }
  
    return super.kurt();
  }
  
  /** {@inheritDoc} */  
  @Override
  public double mode() {
    double a = getDouble(PARAM_A);
    double b = getDouble(PARAM_B);
  
    // With a = b = 5 this is 5/6.
    return b/(a + 1.0);
  }
  
  /** {@inheritDoc} */  
  @Override
  public double[] mle(double[] x) throws SolverException {
    // Zero or negative data throw instead of fitting.
    if (Descriptive.min(x) > 0) {
      // With a = 5 the mean b/(a-1) equals the sample mean when b = 4 times that mean.
      double[] start = new double[] {5.0, Descriptive.mean(x)*4.0};
      double[] lb = new double[] {0.0, 0.0};
      return MLE.fit(this, x, start, lb);
    }
    throw new SolverException("Pearson5", "Maximum Likelihood", "Non-positive data cannot be fitted.");
  }
  
  /** {@inheritDoc} */  
  @Override
  public double[] mom(double[] x) throws SolverException {
    if (Descriptive.min(x) > 0) {
      double[] start = new double[] {5.0, Descriptive.mean(x)*4.0};
      double[] lb = new double[] {0.0, 0.0};
      return MoM.fit(this, x, start, lb);
    }
    throw new SolverException("Pearson5", "Method of Moments", "Non-positive data cannot be fitted.");
  }

  /**
   * Registered under key "pearson5" with no aliases.
   */
  public static class Pearson5Metadata extends FunctionDistributionMetadata {
    /**
      * Constant string value of the key.
      */
    public static final String KEY = "pearson5";
  
    public Pearson5Metadata() {
      super(KEY, null, "Pearson Type V", "pearson", "Pearson", 
            "Specifies a pearson Type V distribution with shape a and scale b.",
            new FunctionParameterMetadata("a", "Shape", new Double(DEFAULT_A), 
                                          "The shape parameter", 
                                          new BoundaryConditions("0<x")), 
            new FunctionParameterMetadata("b", "Scale", new Double(DEFAULT_B), 
                                          "The scale parameter", 
                                          new BoundaryConditions("0<x")));
    }
    
    /**
     * Adds no checks of its own beyond the superclass.
     */
    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
    }
  }   
}
