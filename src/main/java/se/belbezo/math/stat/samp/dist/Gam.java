package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fzero;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Gam extends AbstractContinuousDistribution {


	/**
	 * This is the index for the shape parameter of the Gamma distribution
	 */
    public static final int PARAM_A = 0;



    /**
     * This is the index for the scale parameter of the Gamma distribution
     */
    public static final int PARAM_B = 1;


    /**This is the default value for the shape parameter.*/
	private static final double DEFAULT_A = new Double(1D);
	/**This is the default value for the scale parameter.*/
	private static final double DEFAULT_B = new Double(1D);

    
    private static final FunctionDistributionMetadata metadata = new GamMetadata();
	
	/**
	 * This is the constructor of the gamma distribution with
	 * a user specified shape and scale. 
	 * 
	 * @param a - the shape parameter of the gamma 
	 *        distribution.	 
	 * @param b - the scale parameter of the gamma 
	 *        distribution.
	 */
	public Gam(double a, double b) {        
		super(new Object[]{ Double.valueOf(a), Double.valueOf(b)});
	}
	

	/**
	 * This is the default constructor for this class.
	 */
	public Gam() {
		
	}


	/**
	 * @inheritDoc
	 */
	public Gam(Object[] par) {
		this(((Double)par[PARAM_A]).doubleValue(), ((Double)par[PARAM_B]).doubleValue());
	}


	/**
	 * @returns the metadata
	 */
	public FunctionDistributionMetadata getMetadata(){
		return metadata;
	}
	
	
	/**
	 * Returns the probability density.
	 * 
	 * @param x - an array of quantiles.
	 */
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
				
        for (int i=0;i<y.length;i++) {
            if (x[i] < 0)
                y[i] = 0;
            else if (x[i] == 0) {
                // At x = 0 the density is 0 for a > 1, otherwise 1/b, the exact value when a = 1.
                if (a > 1)
                    y[i] = 0;
                else
                    y[i] = 1 / b;
            }
            else      /* x > 0 */ {
                y[i] = x[i] / b; 
	            // Evaluated in log space so x^(a-1) and Gamma(a) cannot overflow on their own. For
	            // a = 2, b = 1, x = 1: exp(0 - 0 - 1) ≈ 0.368.
	            y[i] = Math.exp((a - 1) * Math.log(y[i]) - DistUtil.lgammafn(a) - y[i]) / b; 
            }
        }
		 return y;
	}
	
	/**
	 * Returns the cumulative probability density.
	 * 
	 * @param x - an array of quantiles.
	 */
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);				
			
		for (int i=0;i<p.length;i++) {
			if (x[i]>0) {
				p[i] = DistUtil.gammainc(x[i], a, b);
			}
			else {
				p[i] = 0;
			}
		
		}
	    return p;
	}
	
	/**
	 * Returns the inverse of the cumulative gamma density,
	 * computed by Newton iterations on a unit-scale gamma distribution.
	 * 
	 * @param p - an array of probabilities. 
	 */
	public double[] inv(double[] p) {
		double[] x = new double[p.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);

		// Newton runs at scale 1 so the relative tolerance and the step clamp do not depend on b;
		// the root is multiplied by b when stored.
		Gam gam = new Gam(a,1D);
		
		/* 
		 * Parameters of a lognormal approximation used as the
		 * initial guess, avoiding very small or large values.
		 * */
		double loga = Math.log(a);
		// These fit a lognormal to the unit-scale gamma's mean and variance, both equal to a:
		// exp(mu + sigsq/2) = a and a^2*(exp(sigsq) - 1) = a^2*(1/a) = a.
		double sigsq = Math.log((1D+a)) - loga;
		double mu = loga - 0.5*sigsq;

		int maxiter = 500;	
		// eps^0.75, about 1.8e-12 with eps = 2.2e-16.
		double reltol = Math.pow(Math.ulp(1.0),.75); 
		
		for (int i=0;i<x.length;i++) {
			// Only 0 < p < 1 is iterated; p = 1 gives +infinity, p = 0 gives 0, and anything else,
			// NaN included, gives NaN.
			if ((0 < p[i]) && (p[i] < 1)) {
				// Initial guess is the lognormal quantile exp(mu + sqrt(2*sigsq)*erfinv(2p-1)),
				// written with erfcinv(2p) since erfinv(2p-1) = -erfcinv(2p). For a = 1: sigsq =
				// ln 2 ≈ 0.693, mu ≈ -0.347, and p = 0.5 gives erfcinv(1) = 0, so q = exp(-0.347)
				// ≈ 0.707.
				double q = Math.exp( mu - Math.sqrt(2*sigsq) * DistUtil.erfcinv(2*p[i]));
				double F = gam.cdf(q);
			    double dF = F - p[i];
			  
		 	    for (int iter = 0; iter < maxiter; iter++) {
			        double f = gam.pdf(q);
			        double h = dF/f;
			        // Clamping the step to [q/10, 10q] keeps every iterate positive and stops a
			        // huge step where the density is tiny.
			        double qNew = Math.max((q/10), Math.min(10*q, (q-h)));

			        // Accept current iterate if the next step is small
			        boolean done = (Math.abs(h) <= reltol*q);
			        if (done) {
			            q = qNew;
			            break;
			        }
			        
			        // Compute CDF at the new point, and backtrack until |dF| is
			        // smaller than at the current iterate.
			        double dFold = dF;
			        // Halve the step toward q, at most 25 times, until |F - p| is no larger than
			        // before; after 25 halvings the last qNew is taken anyway.
			        for (int j = 0; j < 25; j++) {
			        	F = gam.cdf(qNew);
			        	dF = F-p[i];
		                if ((Math.abs(dF) > Math.abs(dFold)) && !done) {
		                	qNew = (q + qNew)/2;
		                }
		                else {  
		                    break;
		                }
		            };
		            
		            // If all maxiter rounds pass without a small step, the last iterate is used as
		            // is.
		            q = qNew;
			    }
			    
			   x[i] = q*b;
			}
			else if (p[i] == 1D) {
				x[i] = Double.POSITIVE_INFINITY;
			}
			else if (p[i] == 0D) {
				x[i] = 0D;
			}
			else {
				x[i] = Double.NaN;
			}
			
		}
		
		
		return x;

	}
	
	/**
	 * @inheritDoc
	 */
	public double getPlotMin() {
		return inv(0.00005);
	}
	
	/**
	 * @inheritDoc
	 */
	public double min() {
		return 0D;
	}
	
	/**
	 * @inheritDoc
	 */
	public double mean() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		return a*b;
	}
	
	/**
	 * @inheritDoc
	 */
	public double var() {
		double b = getDouble(PARAM_B);
		return mean()*b;
	}
	
	

	/**
	 * @inheritDoc
	 */
	public double skew() {
		double a = getDouble(PARAM_A);
		return  2D/Math.sqrt(a);
	}
	
	/**
	 * @inheritDoc
	 */
	public double kurt() {
		double a = getDouble(PARAM_A);
		// Full kurtosis, not excess: 9 for a = 1.
		return 3D+6D/a;
	}

	/**
	 * @inheritDoc
	 */
	public double mode() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		
		if (a<1) {
			return 0D;
		}
		else {
			return b*(a-1D);
		}
	}

	/**
	 * @inheritDoc
	 */
	public double entropy() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		
		// For a = 1, b = 1 this gives 1, the entropy of the unit exponential.
		return a+Math.log(b)+Math.log(DistUtil.gamma_cody(a))+(1D-a)*
				DistUtil.digamma(a);
		
		
	}
	
	
	
	/**
	 * @inheritDoc
	 */
	public double[] fit(double[] x) {
		// estimate a first
		double s =0;
		for (int i=0;i<x.length;i++) {
			s+=Math.log(x[i]);
		}
		double m = Descriptive.mean(x);
		// For positive data s is never negative; equal values give s = 0 and a division by zero
		// below, while a zero or negative value makes s infinite or NaN.
		s = Math.log(m)-s/x.length;
		
		
		// Closed-form approximation of the maximum-likelihood shape. For s = 0.1: (2.9 +
		// sqrt(10.81))/1.2 ≈ 5.16; the scale is then mean/a.
		double a = (3-s+Math.sqrt(Math.pow(s-3,2) + 24*s))/(12*s);
		return new double[]{a,m/a};
	}
	
	

	/**
	 * This function fits a gamma distribution using maximum likelihood.
	 * 
	 * @param xin  A vector of data to fit (0 <= X < inf)
     * @throws SolverException if the data cannot be fitted.
	 *
	 */
	public double[] mle(double[] xin) throws SolverException {
		double [] x = xin.clone(); 
		int n = x.length;
		
		// Check if any values are negative.
		if (Descriptive.min(x) < 0) {
			throw new SolverException("Gamma","Maximum Likelihood","Negative data cannot be fitted.");
		}
		
		// calculate initial moment estimates.
		double s2 = 0;
		double scalex = Descriptive.mean(x);
		double xbar = 1;
		double sumx = n;
		
		for (int i=0;i<n;i++) {
			// Data are divided by their mean so xbar and sumx/n are 1; scalex restores the scale
			// in each returned estimate.
			x[i]/=scalex;
			s2+=Math.pow((x[i]-1),2);
		}
		
		
		s2 = s2/n;
		
		
		if (s2 <= 100*Math.ulp(xbar*xbar)) {
			// If the variance is virtually zero then the distribution
			// approaches the limiting gamma distribution, a degenerate distribution at b=Inf.
			double b = Double.POSITIVE_INFINITY;
			double a = 0;
			return new double[] {b,a};
			
		}
		
		
		/* s2 =  unbiased var est */
		s2 = s2*n/(n-1);
		// With mean 1 the moment estimates are shape 1/s2 and scale s2.
		double  ahat = (xbar*xbar)/s2;
		double  bhat = s2/xbar;
		
		// No closed solution of max likelihood equations
		//  return the moment estimates
		if (Descriptive.min(x) == 0) {
			System.out.println("Warning:Zeros in data -- returning method of moments estimates.");
			return new double[] {ahat,bhat*scalex};
		}
		
		// calculate sums for the likelihood equation.
		double sumlogx = 0;
		for (int i=0;i<n;i++) {
			sumlogx +=Math.log(x[i]);
		}
		
		// With the mean scaled to 1 the log term is 0, so constant is mean(ln x), at most 0.
		double constant = sumlogx/n - Math.log(sumx/n);
		
		// Bracket the root of the likelihood equation for the shape parameter.
		Lkeqn lkeqn = new Lkeqn(constant);
		double upper;
		double lower; 
		if (lkeqn.feval(ahat)>0) {
			upper = ahat;
			lower = .5*upper;
			while (lkeqn.feval(lower) >0) {
				upper = lower;
				lower = .5*upper;
				// Further halving would underflow toward 0.
				if (lower < Double.MIN_VALUE) {
					throw new SolverException("Gamma","Maximum Likelihood","NoSolution:Unable to reach a maximum likelihood solution..");			
				}
			}			
		}
		else {
			lower = ahat;
			upper = 2D*lower;
			while (lkeqn.feval(upper) < 0) {
				lower = upper;
				upper = 2D*lower;
				if (upper > Double.MAX_VALUE) {
					throw new SolverException("Gamma","Maximum Likelihood","NoSolution:Unable to reach a maximum likelihood solution.");									
				}
			}
		}
		double[] bnds = new double[] {lower,upper};
		Fzero search = new Fzero(lkeqn,bnds);
		search.setTolX(1e-08);
		// 1 signals that the root search succeeded
		if (search.solve()==1) {
			
			ahat  = search.getB();
			// In scaled units the scale is xbar/ahat = 1/ahat; scalex returns it to data units.
			return new double[] {ahat,xbar/ahat*scalex};					
		}
		else {
			throw new SolverException("Gamma","Maximum Likelihood",search.getMessage());
		}
		
	
	}	
	
	/**
	 * f(a) = psi(a) - ln a - constant. psi(a) - ln a rises toward 0 as a grows, so f has one sign
	 * change, which the bracketing in mle finds by halving or doubling ahat.
	 */
	private static class Lkeqn extends AbstractFun {
		double constant; 
		Lkeqn(double constant) {
			this.constant = constant;
		}
		public double feval(double[] a) {
			return -constant-Math.log(a[0])+DistUtil.digamma(a[0]);
		}	
	}

	/**
	 * This function fits a gamma distribution using method of moments.
	 * 
	 * @param x  A vector of data to fit (0 <= X < inf)
     *
     * @throws SolverException
     *             if the data contains negative values.
	 */
	public double[] mom(double[] x) throws SolverException {
		
		// Check if any values are negative.
		if (Descriptive.min(x) < 0) {
			throw new SolverException("Gamma","Method of Moments","Non-positive data cannot be fitted.");	
		}
		
		// calculate mean and variance.
		double mean = Descriptive.mean(x);
		double var = Descriptive.var(x);

		// Method of moment estimates.
		return new double[] {mean*mean/var,var/mean};		
		
	}

    public static class GamMetadata extends FunctionDistributionMetadata {
        
        public static final String KEY = "gam";

        public GamMetadata() {
        	
            super(KEY, new String[]{"gamma"}, "Gamma", "Specifies a gamma distribution with scale parameter a and shape parameter b. ",
            		new FunctionParameterMetadata[] {
                    		new FunctionParameterMetadata("a", "Shape",new Double(DEFAULT_A), "The shape parameter", new BoundaryConditions("0<x"),new Double[] {}),
                    		new FunctionParameterMetadata("b", "Scale",new Double(DEFAULT_B), "The scale parameter", new BoundaryConditions("0<x"),new Double[] {}),                    		
                    });
            
            setInformation("<p>"
					+ "In probability theory and statistics, the gamma distribution is a two-parameter family of continuous probability distributions. "
    				+ "It has a scale parameter <b>a</b> and a shape parameter <b>b</b>. If <b>b</b> is an integer then the distribution represents the sum of <b>b</b> "
    				+ "exponentially distributed random variables, each of which has parameter <b>a</b>.</p>"
    				+ "<p>The probability density function of the gamma distribution is</p>"
    				+ "<p><tt>"
    				+ "f(x,a,b) = exp((a-1)*log(x/b)-x/b-log(gamma(a)))/b"
    				+ "<br>"
    				+ "where<br>"
    				+ "&nbsp;&nbsp;gamma(x) = integral from 0 to inf of t^(x-1) exp(-t) dt."
    				+ "</tt></p>"
    				+ "<p>support [-Inf &lt;= x &lt;= Inf]</p>"
                    );
      
            
        }
        
        public void test(Object ... parameterValues) throws IllegalArgumentException{     
        	super.test(parameterValues);
        }
        
    }
    
	
	
    public static void main(String[] args) throws SolverException {
    
    	double par[] = (new Gam()).mle(new double[]{.1,0.3,0.6,0.7});
    	System.out.println(" ["+par[0]+","+par[1]+"]");
    
    
    
    }


}
