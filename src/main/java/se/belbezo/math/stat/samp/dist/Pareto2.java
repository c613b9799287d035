package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
  * Pareto2 is defined as special case of the Pareto distribution without the 
  * lower bound. Using the parametrization by Arnold (2001), x has a Pareto  
  * distribution if <math>f(x)=\frac{q\cdot b^q}{(b+x)^{q+1}}<math> for 
  * <math>x>0</math> and <math>f(x)=0</math> otherwise. The parameter b > 0 
  * is the location parameter and q > 0 the shape parameter. This 
  * parametrization differs from that of Johnson et al. (1994), which parameter
  * correspondence is that q1=q, b=theta and q2=1/q. See also Stampini (2007)
  * for an extensive discussion of this distribution.
  *
  * References:
  * Johnson NL, Kotz, S, Balakrishnan N (1994). Continuous univariate
  * distributions, vol. 1, 2nd edn. Wiley, New York.
  *
  * Arnold (2001). Pareto distribution. In: Balakrishnan N (ed)
  * Continuous Multivariate Distributions: Models and Applications. Wiley, 
  * New York.
  *
  * Stampini M (2007). Parameters, replications and implications of a heavy-tail 
  * distribution: the case of income distribution in Latin America. In: Kleiber
  * C, Schmid M (eds) Distributional Analysis of Latin America. CEQ at Tulane 
  * University, New York.
  */
public class Pareto2 extends AbstractContinuousDistribution {
  /** 
    * Constant for the b parameter is zero.
    */
  private static final int PARAM_B = 0;
  /** 
    * Constant for the q parameter is one.
    */
  private static final int PARAM_Q = 1;
  /** 
    * Constant for the default b parameter is one.
    */
  private static final double DEFAULT_B = 1.0;
  /** 
    * Constant for the default q parameter is ten.
    */
  private static final double DEFAULT_Q = 10.0;
  
  /**
   * One metadata instance is shared by every Pareto2 object.
   */
  private static final FunctionDistributionMetadata metadata = new Pareto2Metadata(); 
  
  /**
    * Default constructor of the Pareto2 Distribution. This constructor 
    * assumes default distribution parameters. See the static integer and 
    * double default values.
    */
  public Pareto2() {
  }
  
  /**
    * Constructor of the Pareto2 Distribution. This constructor assumes 
    * specified distribution parameters.
    *
    * @param b the location parameter of the distribution
    * @param q the shape parameter of the distribution
    */
  public Pareto2(double b, double q) {
    // Boxed in the order b, q so that indices PARAM_B = 0 and PARAM_Q = 1 find them.
    super(new Object[] { b, q});
  }
  
  /**
    * Constructor of the Pareto2 Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param par the parameters of the distribution, stored in an array
    */
  public Pareto2(double[] par) {
    // The array needs at least two entries, ordered b then q.
    this(par[PARAM_B], par[PARAM_Q]);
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
    double b = getDouble(PARAM_B);
    double q = getDouble(PARAM_Q);

    for (int i=0; i<y.length; i++) {
      // Only x > 0 takes the formula; x = 0, negative x and NaN all give 0.
      if (x[i] > 0) {
        // With b = 1, q = 10 and x = 1 this is 10/2^11, about 0.00488.
        y[i] = q * Math.pow(b, q)/Math.pow(b + x[i], q + 1.0);  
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
    double b = getDouble(PARAM_B);
    double q = getDouble(PARAM_Q);

    for (int i=0; i<p.length; i++) {
      if (x[i] > 0) {
        // This is 1 - (b/(b+x))^q; with b = 1, q = 10 and x = 1 it is 1 - 1/1024, about 0.99902.
        p[i] = 1.0 - Math.pow(b, q)/Math.pow(b + x[i], q);  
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
    double b = getDouble(PARAM_B);
    double q = getDouble(PARAM_Q);
  
    for (int i=0; i<r.length; i++) {
      // p = 0 gives exactly 0. With b = 1 and q = 10, p = 1 - 1/1024 gives 1024^0.1 - 1 = 1, which
      // inverts the cdf example.
      if (p[i] < 1.0 && p[i] >= 0.0) {
        r[i] = b*Math.pow(1.0 - p[i], -1.0/q) - b;
      } else if (p[i] == 1.0) {
        r[i] = Double.POSITIVE_INFINITY;
      } else {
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
    double b = getDouble(PARAM_B);
    double q = getDouble(PARAM_Q);
  
    // The mean is finite only for q > 1; otherwise NaN is returned. With b = 1 and q = 10 it is
    // 1/9.
    if (q > 1.0) {
      return b/(q - 1.0);
    }
  
    return Double.NaN;
  }
  
  /** {@inheritDoc} */  
  @Override
  public double mode() {
    // The formula decreases on x > 0, so the mode is the lower end of the support.
    return 0.0;
  }

  /** {@inheritDoc} */  
  @Override
  public double[] mle(double[] x) throws SolverException {
    // Fitting needs strictly positive data; any zero or negative value throws instead of fitting.
    if (Descriptive.min(x) > 0.0) {
      // With q = 10 the mean b/(q-1) equals the sample mean when b = 9 times that mean, so the
      // start matches the first moment.
      double[] start = new double[] {Descriptive.mean(x)*9.0, 10.0};
      double[] lb = new double[] {0.0, 0.0};
      return MLE.fit(this, x, start, lb);
    }
    throw new SolverException("Pareto2", "Maximum Likelihood", "Non-positive data cannot be fitted.");  
  }
  
  /** {@inheritDoc} */  
  @Override
  public double[] mom(double[] x) throws SolverException {
    // Same positivity rule and start point as mle.
    if (Descriptive.min(x) > 0.0) {
      double[] start = new double[] {Descriptive.mean(x)*9.0, 10.0};
      double[] lb = new double[] {0.0, 0.0};
      return MoM.fit(this, x, start, lb);
    }
    throw new SolverException("Pareto2", "Method of Moments", "Non-positive data cannot be fitted.");
  }
  
  /**
   * Registered under key "pareto2" with the alias "lomax".
   */
  public static class Pareto2Metadata extends FunctionDistributionMetadata {
    /**
      * Constant string value of the key.
      */
    public static final String KEY = "pareto2";
  
    public Pareto2Metadata() {
      super(KEY, new String[] {"lomax"}, "Pareto second kind (Lomax)", "pareto", "Pareto", 
      "Specifies a pareto2 distribution with location b and shape q.",
      new FunctionParameterMetadata[] {
        new FunctionParameterMetadata("b", "Location", new Double(DEFAULT_B), 
                                      "The location parameter", 
                                      new BoundaryConditions("0<x")), 
        new FunctionParameterMetadata("q", "Shape", new Double(DEFAULT_Q), 
                                      "The shape parameter", 
                                      new BoundaryConditions("0<x"))});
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
