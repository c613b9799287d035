/*
 * Evaluates a discrete distribution on the non-negative integers with a single rate lambda, which
 * is both its mean and its variance. The mass function works in log space through a log-factorial,
 * and the CDF uses the incomplete gamma identity for Poisson sums. The quantile walks upward
 * through the integers, adding mass through the scalar pdf overload, and moves every requested
 * probability in the same pass. The maximum-likelihood fit validates the data and returns the
 * sample mean directly, with no solver. The metadata holds the key, an alias, a positive bound on
 * lambda and an HTML description.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.Arithmetic;
import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

/**
 * Poisson distribution.
 * 
 */
public class Poiss extends AbstractDiscreteDistribution {

  /**
   * Position of lambda in the base-class parameter array; it is public, unlike the indices in the
   * sibling distributions.
   */
  public static final int PARAM_LAMBDA = 0;

  private static final double DEFAULT_LAMBDA = .5;
  
  private static final FunctionDistributionMetadata metadata = new PoissMetadata();

  public Poiss(double lambda) {
    super(new Object[] { new Double(lambda) });
  }

  public Poiss() {
    super();
  }
  
  public Poiss(double[] par) {
    // Only the first element is used.
    this(par[0]);
  }
  
  public FunctionDistributionMetadata getMetadata(){
	  return metadata;
  }

  public double[] pdf( double[] x ) {
    double[] y = new double[x.length];
    double lambda = getDouble(PARAM_LAMBDA);

    for (int i = 0; i < y.length; i++) {

      // Only whole numbers from zero up count, and only when lambda is positive. Taking
      // lambda^x/x! in logs keeps the power and the factorial from overflowing at large x. For
      // lambda=0.5 and x=2: exp(2 ln 0.5 - ln 2 - 0.5) = 0.125*0.607, about 0.076.
      if ( ( x[i] >= 0 ) && x[i] == Math.round(x[i]) && lambda > 0 ) {
        y[i] = Math.exp( x[i] * Math.log( lambda ) - Arithmetic.logFactorial((int) x[i] ) - lambda);
      } else {
        // With lambda zero all mass is at zero; non-integers, negatives and negative lambda fall
        // through to 0.
        if(x[i] == 0 && lambda == 0)
          y[i] = 1;
        else
          y[i] = 0;
      }
      
    }
    return y;
  }

  public double[] cdf( double[] x ) {

    double[] p = new double[x.length];
    double lambda = getDouble(PARAM_LAMBDA);

    for (int i = 0; i < x.length; i++) {

      if (x[i] < 0) {
        p[i] = 0;
      } else if (x[i] < Double.POSITIVE_INFINITY) {
        // P(X <= k) with k = floor(x) equals the regularized upper incomplete gamma Q(k+1,
        // lambda), so the call receives k+1 and lambda. Flooring gives a non-integer x the value
        // of the integer below it.
        p[i] = Gamma.incompleteGammaComplement(Math.floor(x[i]) + 1, lambda);
      } else {
        // Reached for positive infinity, and also for NaN, since both comparisons above are false
        // for NaN.
        p[i] = 1;
      }

    }

    return p;
  }

  public double[] inv(double[] p) {

    double[] r = new double[p.length];
    // Cumulative mass up to the current candidate count, starting with pdf(0). It is shared by all
    // entries because they step over the same integers together.
    double cumdist = pdf(0);
    boolean finished = false;
    int count = 0;

    do {
      // A sweep is treated as the last one unless some entry still has to step.
      finished = true;
      for (int i = 0; i < r.length; i++) {
        if (p[i] < 1 && p[i] > 0) {
          // An entry steps while its target lies above the cumulative mass; the 1-1e-12 factor
          // lets a sum that lands a hair under p by rounding stop instead of overshooting by one.
          // For lambda=0.5 and p=0.7: pdf(0) is about 0.607, below 0.7, so r becomes 1; cumdist
          // then reaches about 0.910 and the entry stays at 1.
          if( cumdist < p[i]*(1-1e-12) ) { 
          // r starts at 0 from array initialization, so it equals the number of steps taken.
          r[i] += 1;
          finished = false;}
        } else {
          // Entries outside (0,1) are reassigned on every sweep but never keep the loop going.
          if (p[i] == 0)
            r[i] = 0;
          else if (p[i] == 1)
            r[i] = Double.POSITIVE_INFINITY;
          else
            r[i] = Double.NaN;
        }
      }
      count++;
      // Adds the mass of the next integer, so during the next sweep cumdist covers 0..count.
      cumdist += pdf(count);
    } while (!finished);

    return r;
  }
  
  public double min () {return 0;}
 
  public double mean () {

    double lambda = getDouble(PARAM_LAMBDA);

    return (lambda);

  }

  public double var () {

    double lambda = getDouble(PARAM_LAMBDA);

    return (lambda);

  }

  public double skew () {
    double lambda = getDouble(PARAM_LAMBDA);
    // 1/sqrt(lambda), which is infinite when lambda is zero.
    return (Math.pow(lambda, -0.5));
  }

  public double kurt () {

    double lambda = getDouble(PARAM_LAMBDA);

    // 3 + 1/lambda, the plain kurtosis rather than the excess form.
    return (Math.pow(lambda, -1) + 3);
  }

  public double mode () {

    double lambda = getDouble(PARAM_LAMBDA);

    // For whole-number lambda, both lambda-1 and lambda are modes and this returns their midpoint:
    // lambda=3 gives 2.5, while lambda=0.5 gives floor 0.
    if(Math.floor(lambda) == lambda)
      return (2 * lambda - 1) / 2;
    else
      return Math.floor(lambda);
  }

  public double[] mle (double[] data) throws SolverException {
    // isdiscrete comes from the base class; each validation failure raises SolverException before
    // anything is computed.
    if(!isdiscrete(data))
      throw new SolverException("Poisson","Maximum Likelihood","Only integer data can be fitted.");
    if(Descriptive.min(data) < 0)
      throw new SolverException("Poisson","Maximum Likelihood","Negative data cannot be fitted.");
    // The Poisson likelihood peaks at the sample mean, so no iteration is needed; {1,2,3} gives
    // lambda 2.
    return new double[]{ Descriptive.mean( data )};
    
  }
  
  /**
   * Metadata description
   */
  public static class PoissMetadata extends FunctionDistributionMetadata {

		public static final String KEY = "poiss";
		
		public PoissMetadata() {
	           super(
	        		   KEY, 
	        		   new String[] { "poisson" }, 
	                   "Poisson",
	                   "Specifies an Poisson distribution expected number of occurrences that occur during the given interval lambda.",
		                   new FunctionParameterMetadata(
		                       "lambda", 
		                       "Number occurances", 
		                       new Double(DEFAULT_LAMBDA), 
		                       "Expected number of occurrences",
		                       new BoundaryConditions("0<x"),
		                       new Double[] { } ) );
	           
		    setInformation(
		    		"<p>" +
		    		"In probability theory and statistics, the Poisson distribution is a discrete probability distribution that expresses " +
		    		"the probability of a number of events occurring in a fixed period of time if these events occur with a known average rate, " +
		    		"and are independent of the time since the last event. The Poisson distribution can also be used for other specified intervals such as: " +
		    		"distance, area or volume. A classic example is the nuclear decay of atoms. " +
		    		"The Poisson distribution can be applied to systems with a large number of discrete states and a small number of favorable outcomes. " +
		    		"If n&lt;&lt;N, then the probability p=n/N approaches 0. Such is the case in the nuclear decay of atoms. " +
		    		"In such a case the poisson distribution can be used to analyze the following problem: " +
		    		"Assume that in 1 minute, a sample exhibits 100 radioactive decays. Calculate the probability of finding 0, 1, 2, 3 and 4 decays in any 1-second interval." +
		    		"</p>" +
		    		"<p>" +
		    		"The distribution was discovered by Simeon-Denis Poisson (1781-1840) and published, together with his probability theory, " +
		    		"in 1838 in his work Recherches sur la probabilite des jugements en matieres criminelles et matiere civile (\"Research on the Probability of Judgments in Criminal and Civil Matters\"). " +
		    		"The work focused on certain random variables N that count, among other things, a number of discrete occurrences (sometimes called \"arrivals\") that take place during a time-interval " +
		    		"of given length. If the expected number of occurrences in this interval is <b>lambda<\b>, then the probability that there are exactly k occurrences (k being a non-negative integer, k = 0, 1, 2, ...) is equal to" +
		    		"</p>" +
		    		"<p>" +
		    		"<tt>f(x,lambda) = (lambda^x*e^(-lambda))/x!</tt>" +
		    		"</p>" +
		    		"<p>" +
		    		"where" +
		    		"</p>" +
		    		"<ul>" +
		    		"<li><i>e</i> is the base of the natural logarithm (<i>e</i> = 2.71828...)</li>" +
		    		"<li><i>x</i> is the number of occurrences of an event - the probability of which is given by the function</li>" +
		    		"<li><i>x</i>! is the factorial of <i>x</i></li>" +
		    		"<li>" +
		    		"lambda is a positive real number, equal to the expected number of occurrences that occur during the given interval. " +
		    		"For instance, if the events occur on average every 4 minutes, and you are interested in the number of events occurring in a 10 minute interval, " +
		    		"you would use as model a Poisson distribution with lambda&#160;=&#160;10/4&#160;=&#160;2.5." +
		    		"</li>" +
		    		"</ul>" +
		    		"<p>" +
		    		"As a function of x, this is the probability mass function. The Poisson distribution can be derived as a limiting case of the binomial distribution." +
		    		"</p>" +
		    		"<p>" +
		    		"The Poisson distribution is sometimes called a Poissonian, analogous to the term Gaussian for a Gauss or normal distribution." +
		    		"</p>" +
		    		"<p>" +
		    		"support [x = 0,1,2,3,...]" +
		    		"</p>" +
		    		"<br>"); 
		}
		
	    /**
	     * Adds no check of its own beyond the superclass validation.
	     */
	    public void test(Object... parameterValues) throws IllegalArgumentException {
	    	super.test(parameterValues);
	    }


	}

	
}
