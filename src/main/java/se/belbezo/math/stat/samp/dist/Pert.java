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
  * Pert is a beta distribution that has four parameters, a, b, c 
  * (most likely) and lambda.
  */
public class Pert extends AbstractContinuousDistribution {
  /** 
    * Constant value of the first scale parameter is zero.
    */
  private static final int PARAM_A = 0;
  /** 
    * Constant value of the second parameter is one.
    */
  private static final int PARAM_B = 1;
  /** 
    * Constant value of the mode parameter is two.
    */
  private static final int PARAM_C = 2;
  /** 
    * Constant value of the scale constant parameter is three.
    */
  private static final int PARAM_LAMBDA = 3;
  /** 
    * Constant value of the default first scale parameter is zero.
    */
  private static final double DEFAULT_A = 0.0;
  /** 
    * Constant value of the default second parameter is one.
    */
  private static final double DEFAULT_B = 1.0;
  /** 
    * Constant value of the default mode parameter is zero.
    */
  private static final double DEFAULT_C = 0.0;
  /** 
    * Constant value of the default scale constant is four.
    */
  private static final double DEFAULT_LAMBDA = 4.0;
   
  /**
   * Holds alpha1, alpha2, a and b. pdf, cdf, inv, var, skew and kurt all read from it, so setPar
   * must refresh it.
   */
  BetaGeneral beta;
  
  /**
   * Gives alpha1 from the mean mu = (a+b+lambda*c)/(lambda+2). With a = 0, b = 1, c = 0.25 and
   * lambda = 4, mu = 1/3 and alpha1 = 2.
   */
  private double computeAlpha1() {
    Double a = getDouble(PARAM_A);  
    Double b = getDouble(PARAM_B);  
    Double c = getDouble(PARAM_C);  
    Double lambda = getDouble(PARAM_LAMBDA);
    
    // Returns NaN while any parameter is still unset, as happens during construction.
    if (a==null || b==null || c==null || lambda==null) {
      return Double.NaN;
    }
  
    // When c equals mu the general formula becomes 0/0, so 1 + lambda/2 is used. With a = 0, b = 1
    // and c = 0.5 that gives 3.
    if (c.doubleValue() - this.mean()==0) {
      return (1.0 + lambda/2.0);    
    }
    
    return ((this.mean() - a)*(2.0*c - a - b)/((c - this.mean())*(b - a)));
  }
  
  public BetaGeneral getBeta() {
    if (beta==null) {
      // Starts near alpha1 = 1 and alpha2 = 5, the shapes that the defaults a = 0, b = 1, c = 0
      // and lambda = 4 give, on [0, 1].
      beta = new BetaGeneral(1.0, 5.000000000000001, 0.0, 1.0);
    }

    return beta;
  }
    
  /**
   * Uses primitive doubles, so it relies on setPar having already checked a and b. With the
   * example above, alpha2 = 2*(2/3)/(1/3) = 4.
   */
  private double computeAlpha2() {
    double a = getDouble(PARAM_A);  
    double b = getDouble(PARAM_B);  
    
    return (this.computeAlpha1()*(b - this.mean())/(this.mean() - a));
  }
  
  private static final FunctionDistributionMetadata metadata = new PertMetadata();

  /**
    * Constructor of the PERT Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param a the value of the first scale parameter (min)
    * @param b the value of the second scale parameter (max)
    * @param c the value of the mode parameter
    * @param lambda the value of the scale parameter
    */
  public Pert(double a, double b, double c, double lambda) {
    super(new Object[] {a, b, c, lambda});
  }
  
  /**
    * Constructor of the PERT Distribution. This constructor 
    * assumes specified distribution parameters and default value 
    * of the scale parameter.
    *
    * @param a the value of the first scale parameter (min)
    * @param b the value of the second scale parameter (max)
    * @param c the value of the mode parameter
    */
  public Pert(double a, double b, double c) {
    this(a, b, c, DEFAULT_LAMBDA);
  }

  /**
    * Default constructor of the PERT Distribution. This constructor 
    * assumes default distribution parameters. See the static integer 
    * and double default values.
    */
  public Pert() {
  }
  
  /**
    * Constructor of the PERT Distribution. This constructor 
    * assumes specified distribution parameters.
    *
    * @param par the parameters of the PERT distribution, stored in an array   
    */
  public Pert(double[] par) {
    this(par[PARAM_A], par[PARAM_B], par[PARAM_C], par[PARAM_LAMBDA]);
  }
  
  /** {@inheritDoc} */
  @Override
  public void setPar(Object par, int i) {
    // Any parameter change recomputes both shapes. While c or lambda is unset they come out as
    // NaN.
    super.setPar(par, i);
    
    Double a = getDouble(PARAM_A);  
    Double b = getDouble(PARAM_B);

    if (a!=null && b!=null) {
      getBeta().setPars(new Object[] {this.computeAlpha1(), 
                                      this.computeAlpha2(), a, b});
    }
  }

  /** {@inheritDoc} */
  @Override
  public FunctionDistributionMetadata getMetadata() {
    return metadata;
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] pdf(double[] x) {
    return getBeta().pdf(x);
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] cdf(double[] x) {
    return getBeta().cdf(x);
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] inv(double[] p) {
    return getBeta().inv(p);
  }

  /** {@inheritDoc} */
  @Override
  public double max() {
    double b = getDouble(PARAM_B);
  
    return b;
  }
  
  /** {@inheritDoc} */
  @Override
  public double min() {
    double a = getDouble(PARAM_A);
  
    return a;
  }
  
  /** {@inheritDoc} */
  @Override
  public double mean() {
    Double a = getDouble(PARAM_A);
    Double b = getDouble(PARAM_B);
    Double c = getDouble(PARAM_C);
    Double lambda = getDouble(PARAM_LAMBDA);
  
    if (a==null || b==null || c==null || lambda==null) {
      return Double.NaN;
    }
    
    // With a = 0, b = 1, c = 0.25 and lambda = 4 this is 2/6 = 1/3.
    return ((a + b + lambda*c)/(lambda + 2.0));
  }
  
  /** {@inheritDoc} */
  @Override
  public double var() {
    return getBeta().var();
  }
  
  /** {@inheritDoc} */
  @Override
  public double skew() {
    return getBeta().skew();
  }
  
  /** {@inheritDoc} */
  @Override
  public double kurt() {
    return getBeta().kurt();
  }
  
  /** {@inheritDoc} */
  @Override
  public double mode() {
    double c = getDouble(PARAM_C);
  
    return c;
  }
  
  /** {@inheritDoc} */
  @Override
  public double[] mle(double[] x) throws SolverException {
    double min = Descriptive.min(x);
    double max = Descriptive.max(x);
    // The start widens the sample range by 1 on each side. The bounds keep a <= min, b >= max, c
    // within [min, max] and lambda >= 0.
    double[] start = new double[] {min-1.0, max+1.0, Descriptive.mean(x), DEFAULT_LAMBDA};
    double[] lb = new double[] {Double.NEGATIVE_INFINITY, min, min, 0.0};
    double[] ub = new double[] {max, Double.POSITIVE_INFINITY, max, Double.POSITIVE_INFINITY};
      
    return MLE.fit(this, x, start, lb, ub);
  }
  
  /** {@inheritDoc} */  
  @Override
  public double[] mom(double[] x) throws SolverException {
    double min = Descriptive.min(x);
    double max = Descriptive.max(x);
    // Same start and bounds as mle.
    double[] start = new double[] {min-1.0, max+1.0, Descriptive.mean(x), DEFAULT_LAMBDA};
    double[] lb = new double[] {Double.NEGATIVE_INFINITY, min, min, 0.0};
    double[] ub = new double[] {max, Double.POSITIVE_INFINITY, max, Double.POSITIVE_INFINITY};
        
    return MoM.fit(this, x, start, lb, ub);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isValidPars(double[] x) {
    // Indices 0 to 3 follow the PARAM constants. It requires a < b, a <= c <= b and lambda > 0.
    return super.isValidPars(x) && x[0] < x[1] && x[0] <= x[2] && 
           x[2] <= x[1] && x[3] > 0;
  }
    
  /**
   * Registered under key "pert" with the alias "betapert".
   */
  public static class PertMetadata extends FunctionDistributionMetadata {
    /**
      * Constant string value of the key.
      */
    public static final String KEY = "pert";
  
    public PertMetadata() {
      // Only lambda has a boundary condition here; the ordering of a, c and b is checked in test.
      super(KEY, new String[] {"betapert"}, "Beta-PERT", 
            "Specifies a beta-PERT distribution with scale a and b (min/max), shape c (most likely) and scale labmda.",
            new FunctionParameterMetadata("a", "First scale", new Double(DEFAULT_A), 
                                          "The first scale (min)"), 
            new FunctionParameterMetadata("b", "Second scale", new Double(DEFAULT_B), 
                                          "The second scale (max)"), 
            new FunctionParameterMetadata("c", "Shape", new Double(DEFAULT_C), 
                                          "The shape (most likely)"), 
            new FunctionParameterMetadata("lambda", "Third scale", new Double(DEFAULT_LAMBDA), 
                                          "The third scale", new BoundaryConditions("0<x")));
    }
    
    @Override
    public void test(Object... parameterValues) throws IllegalArgumentException {
      super.test(parameterValues);
      // Runs after the superclass checks. The values are cast to Double and compared in the order
      // mode vs lower, mode vs upper, then upper vs lower. The defaults 0, 1 and 0 pass.
      if ((Double) parameterValues[PARAM_C] < (Double) parameterValues[PARAM_A]) {
        throw new IllegalArgumentException("The mode must be greater or equal to the lower bound");
      } else if ((Double) parameterValues[PARAM_C] > (Double) parameterValues[PARAM_B]) {
        throw new IllegalArgumentException("The mode must be lower or equal to the upper bound");
      } else if ((Double) parameterValues[PARAM_B] <= (Double) parameterValues[PARAM_A]) {
        throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
      }
    }
  }   
}
