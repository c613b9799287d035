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
  * Pearson6 is one of the Pearson distribution families. The pdf is defined  
  * as <math>f(k)=\frac{\lambda^{\alpha_1-1}}{\beta \text{B}(\alpha_1, 
  * \alpha_2)\cdot(1+\lambda)^{\alpha_1+\alpha_2}}<math> where
  * <math>\lambda=\frac{k}{\beta}<math>. The parameters <math>\alpha_1<math>
  * and <math>\alpha_2<math> are shape parameters of the distribution. The
  * parameter <math>\beta<math> is the scale parameter. Note also that the
  * beta prime distribution of the second kind is a special case of the
  * pearson6 distribution.
  *
  * Reference:
  * Johnson NL, Kotz, S, Balakrishnan N (1994) Continuous Univariate 
  * Distributions, vol. 1, 2nd edn. Wiley, New York.
  */
public class Pearson6 extends AbstractContinuousDistribution {
  /** 
    * Constant value of the first parameter is zero.
    */
  private static final int PARAM_ALPHA1 = 0;
  /** 
    * Constant value of the second parameter is one.
    */
  private static final int PARAM_ALPHA2 = 1;
  /** 
    * Constant value of the third parameter is two.
    */
  private static final int PARAM_BETA = 2;
  /** 
    * Constant value of the default value of the first parameter is 5.
    */
  private static final double DEFAULT_ALPHA1 = 5.0;
  /** 
    * Constant value of the default value of the second parameter is 5.
    */
  private static final double DEFAULT_ALPHA2 = 5.0;
  /** 
    * Constant value of the default value of the third parameter is 1.
    */
  private static final double DEFAULT_BETA = 1.0;

  /**
   * Holds only the two shapes alpha1 and alpha2. cdf and inv apply the scale through u =
   * x/(x+beta).
   */
  Beta beta;

  private static final FunctionDistributionMetadata metadata = new Pearson6Metadata();
  
  /**
    * Default constructor of the pearson6 Distribution. This constructor 
    * assumes default distribution parameters. See the static integer and 
    * double default values.
    */
  public Pearson6() {
  }
  
  /**
    * Constructor of the Pearson type VI distribution. This constructor
    * assumes specified distribution parameters.
    *
    * @param alpha1 the first shape parameter value of the pearson6 distribution
    * @param alpha2 the second shape parameter value of the pearson6 distribution
    * @param beta   the scale parameter value of the pearson6 distribution
    */
  public Pearson6(double alpha1, double alpha2, double beta) {
    super(new Object[] {alpha1, alpha2, beta});
  }
  
  /**
    * Constructor of the pearson6 Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param par the parameters of the pearson6 distribution, stored in an array
    */
  public Pearson6(double[] par) {
    this(par[PARAM_ALPHA1], par[PARAM_ALPHA2], par[PARAM_BETA]);
  }

  /** {@inheritDoc} */
  @Override
  public void setPar(Object par, int i) {
    // The superclass update has to come first so that getDouble returns the new values. Beta is
    // reset after every parameter change.
    super.setPar(par, i);
    
    Double alpha1 = getDouble(PARAM_ALPHA1);
    Double alpha2 = getDouble(PARAM_ALPHA2);
  
    getBeta().setPars(new Object[] {alpha1, alpha2});
  }

  public Beta getBeta() {
    if (beta == null) {
      // Starts at 5 and 5, the default shapes.
      beta = new Beta(5.0, 5.0);
    }

    return beta;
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
    double alpha1 = getDouble(PARAM_ALPHA1);
    double alpha2 = getDouble(PARAM_ALPHA2);
    double beta = getDouble(PARAM_BETA);
    
    for (int i=0; i<y.length; i++) {
      if (x[i] > 0) {
        // Evaluated in logs so that the powers and gamma terms do not overflow. log1p keeps
        // accuracy when x/beta is small. With the defaults and x = 1 the result is 630/1024, about
        // 0.615.
        double logy = (alpha1 - 1.0)*Math.log(x[i]/beta) -
                      (Math.log(beta) + DistUtil.lgammafn(alpha1) +  
                       DistUtil.lgammafn(alpha2) - 
                       DistUtil.lgammafn(alpha1 + alpha2) + 
                       (alpha1 + alpha2)*Math.log1p(x[i]/beta));

        // There might be some issues here when x is large. To compute the 
        // density there should only be a difference between the third 
        // bracketed expression and (1 + k/beta) (this expression is very 
        // large)
        y[i] = Math.exp(logy);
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
    double b = getDouble(PARAM_BETA);
    
    for (int i=0; i<p.length; i++) {
      // For infinite x, x/(x+b) would be infinity/infinity = NaN, so 1 is returned directly.
      if (x[i]==Double.POSITIVE_INFINITY) {
        p[i] = 1.0;
      } else if (x[i] > 0) {
        // u = x/(x+b) maps (0, inf) onto (0, 1). With the defaults, x = 1 gives u = 0.5 and a cdf
        // of 0.5.
        p[i] = getBeta().cdf(x[i]/(x[i] + b));
      } else {
        p[i] = 0;
      }
    }
    
    return p;
  }

  /** {@inheritDoc} */
  @Override
  public double[] inv(double[] p) {
    double[] r = new double[p.length];
    double b = getDouble(PARAM_BETA);
  
    for (int i=0; i<r.length; i++) {
      // Inverts u = x/(x+b) as x = b*u/(1-u); with u = 0.5 and b = 1 this gives 1.
      if (p[i] < 1.0 && p[i] > 0.0) {
        double binv = getBeta().inv(p[i]);
        r[i] = binv*b/(1.0 - binv);
      } else if (p[i] == 0.0) {
        r[i] = 0.0;  
      } else if (p[i] == 1.0) {
        r[i] = Double.POSITIVE_INFINITY;
      } else {
        // p outside [0, 1], or NaN, gives NaN.
        r[i] = Double.NaN;
      }
    }

    return r;
  }
  
  /** {@inheritDoc} */
  @Override
  public double min() {
    return 0.0;
  }
  
  /** {@inheritDoc} */
  @Override
  public double mean() {
    double alpha1 = getDouble(PARAM_ALPHA1);
    double alpha2 = getDouble(PARAM_ALPHA2);
    double b = getDouble(PARAM_BETA);
  
    if (alpha2 > 1.0) {
      // Finite only for alpha2 > 1. With the defaults it is 5/4 = 1.25.
      return b*alpha1/(alpha2 - 1.0);
    }
  
    return super.mean();
  }
  
  /** {@inheritDoc} */
  @Override
  public double var() {
    double alpha1 = getDouble(PARAM_ALPHA1);
    double alpha2 = getDouble(PARAM_ALPHA2);
    double beta = getDouble(PARAM_BETA);
  
    if (alpha2 > 2.0) {
      // With the defaults this is 5*9/(16*3) = 0.9375.
      return Math.pow(beta, 2.0)*alpha1*(alpha1 + alpha2 - 1.0)/
        (Math.pow(alpha2 - 1.0, 2.0)*(alpha2 - 2.0));
    }
  
    return super.var();
  }
  
  /** {@inheritDoc} */
  @Override
  public double mode() {
    double alpha1 = getDouble(PARAM_ALPHA1);
    double alpha2 = getDouble(PARAM_ALPHA2);
    double beta = getDouble(PARAM_BETA);
  
    // For alpha1 <= 1 the formula is largest at the lower end, so 0 is returned. With the defaults
    // the mode is 4/6.
    if (alpha1 > 1.0) {
      return beta*(alpha1 - 1.0)/(alpha2 + 1.0);
    }
  
    return 0.0;
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] mle(double[] x) throws SolverException {
    // Zero or negative data throw instead of fitting.
    if (Descriptive.min(x) > 0) {
      // The start is always the default parameters, whatever the data. Only lower bounds of 0 are
      // given.
      double[] start = new double[] {DEFAULT_ALPHA1, DEFAULT_ALPHA2, DEFAULT_BETA};
      double[] lb = new double[] {0,  0, 0};
      return MLE.fit(this, x, start, lb);
    }
    throw new SolverException("Pearson6", "Maximum Likelihood", "Non-positive data cannot be fitted.");
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] mom(double[] x) throws SolverException {
    if (Descriptive.min(x) > 0) {
      double[] start = new double[] {DEFAULT_ALPHA1, DEFAULT_ALPHA2, DEFAULT_BETA};
      double[] lb = new double[] {0,  0, 0};
      return MoM.fit(this, x, start, lb);
    }
    throw new SolverException("Pearson6", "Method of Moments", "Non-positive data cannot be fitted.");
  }

  /**
   * Registered under key "pearson6" with no aliases.
   */
  public static class Pearson6Metadata extends FunctionDistributionMetadata {
    /**
      * Constant string value of the key.
      */
    public static final String KEY = "pearson6";
  
    public Pearson6Metadata() {
      super(KEY, null, "Pearson Type VI", "pearson", "Pearson", 
            "Specifies a pearson Type VI distribution with shape parameters alpha1, alpha2 and scale parameter beta.",
            new FunctionParameterMetadata("alpha1", "First shape", 
                                          new Double(DEFAULT_ALPHA1),
                                          "The first parameter", 
                                          new BoundaryConditions("0<x")), 
            new FunctionParameterMetadata("alpha2", "Second shape", 
                                          new Double(DEFAULT_ALPHA2),
                                          "The second parameter", 
                                          new BoundaryConditions("0<x")), 
            new FunctionParameterMetadata("beta", "Third shape", 
                                          new Double(DEFAULT_BETA),
                                          "The third parameter", 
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
