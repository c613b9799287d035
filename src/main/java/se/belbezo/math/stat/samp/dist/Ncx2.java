/*
 * Provides the non-central chi-square distribution with degrees of freedom v and non-centrality
 * delta: density, cumulative probability, quantiles, moments and fitting. The density and the
 * cumulative probability are both Poisson-weighted series. Each series is summed outward from its
 * largest term in both directions until the terms drop below a relative rounding threshold.
 * Quantiles start from a lognormal-style guess and are refined by damped Newton steps that call
 * cdf and pdf. A private adaptive quadrature serves only to locate the largest cdf term when
 * incomplete gamma values would underflow. The Chi2, Poiss and Norm helpers are created on first
 * use and reparameterized in place, so calls on one instance share that mutable state.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.IFun;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**<strong>Ncx2</strong> is the Non-central Chi-Square distribution.
 */
public class Ncx2 extends AbstractContinuousDistribution {
	
	/**
	 * Indices into the parameter array: v at 0 and delta at 1, in the order the constructors and
	 * metadata use.
	 */
	public static final int PARAM_V = 0;
	public static final int PARAM_DELTA = 1;
	
	private static final double DEFAULT_V = 2;
	private static final double DEFAULT_DELTA = 2;
	
	/**
	 * Lazily created helpers reached through the getters below; pdf and inv overwrite the Chi2
	 * degrees of freedom before each use, and setPar keeps the Poiss mean at delta/2.
	 */
	Chi2 chi2;
	Poiss poiss;
	Norm norm;
	private static final FunctionDistributionMetadata metadata = new Ncx2Metadata();
	public Ncx2(double v, double delta) {
		super(new Object[] {v, delta});
		// Passes delta through setPar once more so the Poisson helper has mean delta/2 before pdf
		// runs.
		setPar(delta, PARAM_DELTA);
	}
	public Ncx2() {
		this(DEFAULT_V, DEFAULT_DELTA);
	}
	public Ncx2(double[] par) {
		// Expects at least two entries, v then delta; any further entries are ignored.
		this(par[0], par[1]);
	}

	@Override
	public void setPar(Object par, int i) {
		super.setPar(par, i);
		// Re-read after every parameter change, whichever index changed, so the Poisson weights
		// always follow the current delta.
		Double delta = getDouble(PARAM_DELTA);
		if (delta != null)
			this.getPoiss().setPars(new Object[]{delta/2});
	}
	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}
	private Chi2 getChi2(){
		if (chi2 == null)
			chi2 = new Chi2(DEFAULT_DELTA);
		return chi2;
	}
	private Poiss getPoiss(){
		// Mean 1 is a placeholder that setPar replaces with delta/2.
		if (poiss == null)
			poiss = new Poiss(1);
		return poiss;
	}
	private Norm getNorm(){
		if (norm == null)
			norm = new Norm();
		return norm;
	}
	@Override
	public double[] pdf(double[] x) {
		//Evaluate non-central chi-square density.
		double delta = getDouble(PARAM_DELTA);
		double v = getDouble(PARAM_V);
		
		// hdelta is the Poisson mean; the density is the sum over j of Poisson(j; hdelta) times
		// the chi-square density with v + 2j degrees of freedom.
		double hdelta = delta/2;
		double[] y = new double[x.length];
	    double s = Math.ulp(1.0);
	    // Sum upward from the largest Poisson term until the terms become negligible
		    int peakloc;
		    for (int i=0;i<y.length; i++){
		    	// Non-positive x never enters the sums, so its density stays 0.
		    	if (x[i] > 0){
		    		// Starts at the index of the largest term. For v = 4, delta = 10, x = 5:
		    		// sqrt(4 + 200) ≈ 14.28, (14.28 - 6)/4 ≈ 2.07, so peakloc is 3.
		    		peakloc = (int) Math.max(0.0, Math.ceil((-(v + 2) + Math.sqrt((v - 2)*(v - 2) + 4*delta*x[i]))/4));
		    		double counter = peakloc;
		            double P = this.getPoiss().pdf(counter);
		    		getChi2().setPar(v + 2*counter,0);

		    		// Only this term is evaluated directly; every other term comes from ratio
		    		// recurrences on P and C.
		    		double C = getChi2().pdf(x[i]);

		            // Kept so the downward pass can restart from the peak after the upward pass
		            // has moved P and C.
		            double P0 = P;
		            double C0 = C;
		            boolean notnan;
		            
		            boolean notsmall = true;
		            while (notsmall){
		            	double yplus = P*C;
			    		
		            	notnan = !Double.isNaN(yplus);
		            	if (notnan){
		            		y[i] += yplus;
		            		// Stops once a term adds less than one ulp of 1.0 relative to the
		            		// running sum; the extra s keeps the threshold positive while y is
		            		// still 0.
		            		notsmall = yplus > s*(y[i] + s);
		            		counter++;
		            		// Poisson ratio P(j+1)/P(j) = hdelta/(j+1) and chi-square ratio
		            		// f(v+2j+2)/f(v+2j) = x/(v+2j); counter was already incremented, hence
		            		// the - 2.
		            		P *= hdelta/counter;
		            		C *= x[i]/(v + 2*counter - 2);
		                
		            	}
		            	
		            }
		            // Sum from the largest term down to the smallest allowable term.
		            counter = peakloc - 1;
		            if (counter >= 0.0) {
		                P = P0;
		                C = C0;
		                while(counter >= 0.0){
			                // Inverse recurrences, stepping from index counter + 1 down to
			                // counter.
			                P *= (counter + 1.0)/hdelta;
			                C *= (v + 2*counter)/x[i];
			                double yplus = P*C;
				    		
			            	notnan = !Double.isNaN(yplus);
			            	if (notnan){
				                y[i] += yplus;
		                
				                // Stops after index 0 or once a term is negligible.
				                if ((yplus > s*(y[i] + s)) & (counter > 0))
				                    counter--;
				                else break;
			            	}
		                } // while
		            } // if peakloc
		            
		    	}
		    }
	    

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		//Evaluate cumulative distribution function of non-central chi-square distribution.
		double deltaOrig = getDouble(PARAM_DELTA);
		double vOrig = getDouble(PARAM_V);
		double[] p = new double[x.length] ;
		double hdelta = deltaOrig/2;
		// Local helpers shadow the fields, so cdf leaves the shared Chi2 and Poiss untouched.
		Chi2 chi2 = new Chi2(vOrig);
	    Poiss poiss = new Poiss(deltaOrig/2);
	    double eps1 = Math.ulp(1.0);
	    double eps = Double.MIN_VALUE;
	    double v, delta, xx;
	    double e0,e1,t, q;
	    int k1,k;
	    double pois, full, sumK;
	    double fullterm, poisterm, kk;
	    boolean keep;
	    for (int i=0;i<x.length;i++){
	    	// Inputs that match no branch, such as x at or below 0 with v > 0, or NaN, keep p at
	    	// 0.
	    	if (x[i] == Double.POSITIVE_INFINITY)
	    		p[i] = 1;
	    	else if ((vOrig == 0) & (x[i] == 0) &  (deltaOrig > 0))
	    		p[i] = Math.exp(-hdelta);
	    	else if ((vOrig >= 0) & (x[i] > 0) & (deltaOrig == 0)){
	    		p[i] = chi2.cdf(x[i]);
	    	}else if ((vOrig >= 0) & (x[i] > 0) & (deltaOrig > 0)){
	    		// Halving delta, v and x puts the series in incomplete-gamma scale: term k is
	    		// Poisson(k; delta) times Gamma.incompleteGamma(v + k, xx).
	    		delta = deltaOrig/2;
	    		v = vOrig/2;
	    		xx = x[i]/2;
	    		e0 = Math.log(eps);
	    		e1 = Math.log(eps1/4);
	    		
	    		// Check if the probability is negligible or indistinguishable from 1
	    		t = 1 - (v + Math.sqrt(v*v + 4*delta*xx))/(2*xx);
	    		// q is tested against log(Double.MIN_VALUE) ≈ -744.4 below the halved mean delta +
	    		// v and log(ulp(1)/4) ≈ -37.4 above it. For v = 4, delta = 10, x = 800: xx = 400,
	    		// t ≈ 0.886, q ≈ -311, so p is 1.
	    		q = delta*t/(1-t) - v*Math.log(1 - t) - t*xx;
	    		if ((xx < delta + v) & (q < e0)){
	                //negligible probability, p stays 0
	            }else if ((xx > delta + v) & (q < e1)){
	                //probability indistinguishable from 1
	                p[i] = 1;
	            }else{
	    		//sum the series
	    		    //Determine what series we should calculate
	    		    k1 = (int) Math.ceil((Math.sqrt(Math.pow(v + xx, 2) + 4*xx*delta) - (v + xx))/2);
	    		    
	    		    // k stays 0 when k1 is at most 1, and the downward pass is then skipped. For v
	    		    // = 4, delta = 10, x = 5: v + xx = 4.5, sqrt(20.25 + 50) ≈ 8.38, so k1 =
	    		    // ceil(1.94) = 2.
	    		    k = 0;
	    		    if (k1 > 1)
	    		    	k = (int) Math.floor(delta*gammaincratio(xx, k1)); //this is the greatest term
	    		    		
	    		    // Sum downward from the largest term
	    		    pois = poiss.pdf(k);
	    		    // full is the peak term; sumK collects everything else from both passes.
	    		    full = pois*Gamma.incompleteGamma(v + k, xx);
	    		    sumK = 0;
	    		    poisterm = pois;
	    		    fullterm = full;
	    		    keep = (k > 0) && (fullterm > 0);
	    		    kk=k ;
	    		    while (keep){
	    		    	// Poisson(k - 1) = Poisson(k) * k / delta.
	    		    	poisterm = poisterm*kk/delta; //Update the poisson term 
	    		        kk = kk-1; 
	    		        fullterm = poisterm*Gamma.incompleteGamma(v + kk, xx);
	    		        sumK += fullterm;
	    		        // Stops at index 0 or when a term no longer changes sumK by one ulp.
	    		        keep = (kk > 0) && (fullterm > Math.ulp(sumK));
	    		    }
	    		    // Sum upward from the largest term
	    		    poisterm = pois;
	    		    fullterm = full;
	    		    // Terms above the peak use the forward ratio Poisson(k + 1) = Poisson(k) *
	    		    // delta / (k + 1).
	    		    keep = fullterm > 0;
	    		    kk = k;
	    		    while (keep){
	    		    	kk= kk+1;
	    		    	poisterm = poisterm*delta/kk;
	    		    	fullterm = poisterm*Gamma.incompleteGamma(v + kk, xx); 
	    		    	sumK += fullterm;
	    		    	keep = keep && (fullterm > Math.ulp(sumK));
	    		    }
	    		    p[i] = full + sumK;
	    		    // Result cannot be greater than 1
	    		    p[i] = Math.min(1,p[i]);
	    		}
	    	}
	    }
		return  p;
		
	}
	/**
	 * Returns the ratio of Gamma.incompleteGamma at s and at s - 1; cdf scales delta by it to get
	 * the index of the largest term.
	 */
	private double gammaincratio(double x, double s) {
		double r = 0;
		boolean smalls = s < 2 || s <= x;
		if (!smalls){
			 // For larger s, checks that x^s / Gamma(s+1) stays above Double.MIN_VALUE; otherwise
			 // the direct incomplete gamma values would underflow.
			 smalls = s*Math.log(x) - Gamma.logGamma(s+1) > Math.log(Double.MIN_VALUE);	
		}
		if (smalls){
			r = Gamma.incompleteGamma(s, x)/Gamma.incompleteGamma(s-1, x);
		}else{
			// Writes both values as integrals over [0, 1] with the factor x^s e^-x taken out, so
			// the parts that underflow cancel; x/s times this ratio equals x/(s-1) times the ratio
			// of the plain t-power integrals.
			r = x/s * quadl(new GammaRatioIntegrand(x, s),0,1)/quadl(new GammaRatioDerivative(x, s), 0, 1);
		}
		return r;
	}
	class GammaRatioIntegrand extends AbstractFun{
		double s,x;
		public GammaRatioIntegrand(double x, double s){
			this.x=x;
			this.s=s;
		}
		@Override
		public double feval(double t) {
			return s*Math.pow(t, s-1)*Math.exp(x*(1 - t));

		}
		
	}
	/**
	 * Used only when s is at least 2, so the t^(s-2) factor stays finite at t = 0.
	 */
	class GammaRatioDerivative extends AbstractFun{
		double s,x;
		public GammaRatioDerivative(double x, double s){
			this.x=x;
			this.s=s;
		}
		@Override
		public double feval(double t) {
			return (s-1)*Math.pow(t, s-2)*Math.exp(x*(1 - t));

		}
		
	}
	/**
	 * Integrates funfcn over [a, b]; the whole-interval estimates Q0, Q1 and Q2 only set the
	 * tolerance, and quadlstep computes the returned value.
	 */
	private double quadl(IFun funfcn, double a, double b) {
		double tol = 1.0e-6;
		//Gauss-Lobatto formulas
		double c = (a+b)/2;
		double h = (b-a)/2;
		double[] s = new double[] {0.94288241569548, Math.sqrt(2/3D), 0.641853342345781, 1/Math.sqrt(5),0.236383199662150}; 
		double[] x = new double[13];
		double[] y = new double[13];
		x[0]=a; x[s.length+1]=c; x[12]=b;
		for(int i=0;i<s.length;i++){
			x[i+1]  = c - h*s[i];
			x[12-i] = c + h*s[i];
		}
		for(int i=0;i<y.length;i++){
			y[i] = funfcn.feval(x[i]);
		}
	    if (!Double.isFinite(y[0])) //only fixing end points once.
	        y[0] = funfcn.feval(a + (Math.ulp(1.0))*(b-a));
	    if(!Double.isFinite(y[12]))
	        y[12] = funfcn.feval(b - (Math.ulp(1.0))*(b-a));
	    // Four point Lobatto quadrature
	    double Q1 = (h/6)*(y[0] + 5*y[4] + 5*y[8] + y[12]);

	    // Seven point Kronrod quadrature
	    double Q2 = (h/1470)*(77*y[0] + 432*y[2] + 625*y[4] + 672*y[6]+ 625*y[8] + 432*y[10] + 77*y[12]);
	    
	    s = new double[] {0.0158271919734802, 0.0942738402188500, 0.155071987336585, 0.188821573960182 ,0.199773405226859,0.224926465333340};
	    double Q0 = 0.242611071901408*y[6];
	    for(int i=0; i< 6; i++)
	        Q0 += s[i]*y[i] + s[5-i]*y[7+i];
	    Q0 = h*Q0;
	    
	    // estimate the error and adjust tolerance
	    double r = Math.abs(Q2-Q0)/Math.abs(Q1-Q0 + Double.MIN_VALUE);
	    if ((r > 0) && (r < 1))
	        tol = tol/r;
	    
	    // recursive call: no test for funfcn failure
	    double hmin = Math.ulp(b - a)/1024; // Don't assign to zero or make negative.

	    int fcnt = 0;
        // fcnt is an int passed by value, so each chain of nested quadlstep calls counts its own
        // evaluations.
        double Q = quadlstep(funfcn, a, b, y[0], y[12], tol, fcnt, hmin);

	    return Q;
	    
	}
	/**
	 * Compares four-point Lobatto (Q1) and seven-point Kronrod (Q2) estimates on [a, b] and
	 * returns Q2 when they agree within tol; otherwise it splits at the seven nodes into six
	 * pieces and sums them, passing endpoint values down so they are not recomputed.
	 */
	private double quadlstep(IFun funfcn, double a, double b, double fa,
			double fb, double tol, int fcnt, double hmin) {
		int maxfcnt = 10000;
		double Q=0, Qk;
	    double c = (a + b)/2,
	            h = (b - a)/2;
	    // When the interval can no longer be halved in doubles, the trapezoid value h*(fa + fb) is
	    // returned.
	    if ((Math.abs(h) < hmin) | (c == a) | (c == b)){
	        Q = h*(fa + fb);
	        return Q;
	    }
	    
	    double alpha = Math.sqrt(2.0/3.0);
	    double beta = 1/Math.sqrt(5.0);
	    double[] x = new double[] {a, c - alpha*h, c - beta*h, c, c + beta*h, c + alpha*h, b};
	    double [] y = new double[7];
	    for(int i=1;i < 6;i++)
	        y[i] = funfcn.feval(x[i]);
	    fcnt = fcnt + 5;
	    // Past the evaluation cap, the trapezoid value is returned instead of refining.
	    if (fcnt>maxfcnt){
	        Q = h*(fa + fb);
	        return Q;
	    }
	    
	    y[0] = fa; y[6] = fb;
	    double Q1 = h/6*(y[0] + 5*y[2] + 5*y[4] + y[6]);;
	    double	Q2 = h/1470*(77*y[0] + 432*y[1] + 625*y[2] + 672 * y[3] + 625*y[4] + 432*y[5] + 77 * y[6]);
	    Q = Q2;
	    // Return in case of IntInf or Infinite integrand.
	    if (!Double.isFinite(Q))
	    	return Q;
	    
	    // Quit if the two estimates agree within the tolerance.
	    if (Math.abs(Q1 - Q2) <= tol)
	        return Q;
	    else{
	        // Each of the six pieces is checked against the same absolute tol.
	        Q = 0;
	        for(int k=0;k<6;k++){
	            Qk = quadlstep(funfcn, x[k], x[k+1], y[k], y[k+1], tol, fcnt, hmin);
	            Q = Q + Qk;
	        }
	    }
		
		return Q;
	}
	@Override
	public double[] inv(double[] p) {
		double delta = getDouble(PARAM_DELTA);
		double v = getDouble(PARAM_V);
		// With delta 0 the distribution is central chi-square, so the shared Chi2 helper gets v
		// and answers directly.
		if (delta == 0){
			getChi2().setPar(v, 0);
			return getChi2().inv(p);
		}else{
			
			double[] x = new double[p.length];
	        double crit = Math.ulp(1.0);
	        double h,F,f,newF;
	        double xnew;
			for (int i=0;i<x.length; i++){
				// Only the open interval (0, 1) needs the iterative search; endpoints and invalid
				// p are handled below.
				if (p[i]<1 & p[i] > 0){
					boolean changesmall,mask;
					boolean worse;
					int count_limit = 100;
	                int count=0;
					
	                //Initial guess
	                double mn = v + delta;
	                double variance = 2*(v+2*delta);
					double temp = Math.log(variance + mn*mn);
					// mu and sigma come from mean and variance by the lognormal moment formulas,
					// and exp of the Norm quantile is the start. For v = 4, delta = 10: mn = 14,
					// variance = 48, temp = ln 244 ≈ 5.497, mu ≈ 2.530, sigma ≈ 0.219.
					double mu = 2*Math.log(mn) - 0.5*temp;
					double sigma = -2*Math.log(mn) + temp;;
					getNorm().setPars(new Object[]{mu, sigma});
					double xk = Math.exp(getNorm().inv(p[i]));
					h = 1;
					F = cdf(xk);
					changesmall = true;
					while (count < count_limit & changesmall){
						count=count+1;
						//Newton-Rhapson iteration
						f = pdf(xk);
						// Newton step on cdf(x) - p, with pdf as the derivative.
						h = (F-p[i])/f;
						xnew = Math.max(xk/5, Math.min(5*xk, xk-h)); //Limit the step to a factor of five either way.
						newF = cdf(xnew);
						// A step is worse when its residual exceeds the old one by more than a
						// relative ulp while still moving x by more than ulp(1)*xk; halving toward
						// xk repeats until that no longer holds.
						worse = (Math.abs(newF-p[i]) > Math.abs(F-p[i])*(1+crit)) & (Math.abs(xk-xnew) > crit*xk);
						while (worse){
							// If the new estimate is worse than the previous estimate, move the 	new estimate halfway back.
							xnew = 0.5*(xnew + xk);
							newF = cdf(xnew); 
							worse = (Math.abs(newF-p[i]) > Math.abs(F-p[i])*(1+crit)) & (Math.abs(xk-xnew) > crit*xk);
						}
						h = xk-xnew;
						// Converged once the step is below ulp(1) both relative to xk and
						// absolutely; that last step is not taken, and count_limit caps the search
						// at 100 steps.
						mask = (Math.abs(h) > crit * Math.abs(xk)) & (Math.abs(h) > crit);
						changesmall = mask;
						if (mask){
							xk = xnew;
							F = newF;
						}
					}
					x[i] = xk;
					
				}else if (p[i]==0){
					x[i]=0; 
				}else if (p[i] == 1){
					x[i] = Double.POSITIVE_INFINITY; 
				}else // (p<0, p > 1 or NaN)
					x[i] = Double.NaN; 
			}				
			return x;			
		}
		
	}
	@Override
	public double min() {
		return 0;
	}
	@Override
	public double mean() {
		double v = getDouble(PARAM_V);
		double delta = getDouble(PARAM_DELTA);
		return delta+v;
	}
	@Override
	public double var() {
		double v = getDouble(PARAM_V);
		double delta = getDouble(PARAM_DELTA);
		return 2*(v + 2*delta);
	}
	@Override
	public double skew() {
		double v = getDouble(PARAM_V);
		double delta = getDouble(PARAM_DELTA);
		return Math.pow(2, 1.5)*(v + 3*delta)/Math.pow(v + 2*delta,1.5);
	}
	@Override
	public double kurt() {
		double v = getDouble(PARAM_V);
		double delta = getDouble(PARAM_DELTA);
		// Returns kurtosis including the normal's 3, not the excess.
		return 3 + (12*(v + 4*delta))/Math.pow(v + 2*delta,2);
	}
			
	@Override
	public double getPlotMin() {
		// The plot starts at the 5e-5 quantile.
		return inv(5e-5);
	}
	@Override
	public double[] mle(double[] x) throws SolverException {
		// All data must be positive; MLE.fit starts from the moment estimates, with both
		// parameters bounded below by 0.
		if (Descriptive.min(x)>0){
			double[] lb = new double[]{0,0};
			return se.belbezo.math.fit.MLE.fit(this, x, mom(x), lb);
		}else{
			throw new SolverException("NCX2","Maximum Likelihood","Non-positive data cannot be fitted.");
		}
	}
	@Override
	public double[] mom(double[] x) throws SolverException {
		if (Descriptive.min(x)>0){
			double m = Descriptive.mean(x);
			double v = Descriptive.var(x);
			// Solves mean = v + delta and variance = 2v + 4 delta. For mean 14 and variance 48: v
			// = 28 - 24 = 4, delta = 24 - 14 = 10. A sample variance below twice the mean gives a
			// negative delta.
			return new double[]{2*m - v/2, v/2 - m};
		}else{
			throw new SolverException("NCX2","Method of Moments","Non-positive data cannot be fitted.");
		}
	}
	
	public static class Ncx2Metadata extends se.belbezo.math.common.FunctionDistributionMetadata {
		public static final String KEY = "ncx2";
		public Ncx2Metadata() {
			// Declared bounds are v > 0 and delta >= 0.
			super(	KEY, new String[]{"ncx2"}, "Noncentral Chi-Square", "specifies a Noncentral Chi-Square distribution with v degrees of freedom and noncentrality parameter, DELTA.",
					new se.belbezo.math.common.FunctionParameterMetadata("v", "Degrees freedom", new Double(DEFAULT_V), "Degrees of freedom", new se.belbezo.math.common.BoundaryConditions("0<x")),
					new se.belbezo.math.common.FunctionParameterMetadata("delta", "Noncentrality", new Double(DEFAULT_DELTA), "Noncentrality parameter", new se.belbezo.math.common.BoundaryConditions("0<=x"))
			);		
			setInformation("<p><br>");

		}
		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
			// After the base bounds check, rejects any v with a fractional part.
			if (((Double)parameterValues[Ncx2.PARAM_V]).doubleValue() != Math.floor(((Double)parameterValues[Ncx2.PARAM_V]).doubleValue() ))
				throw new IllegalArgumentException("Parameter V must be an Integer larger than 1");
		}
	}
	public static void main(String[] args) {
		// With v = 4, delta = 10, both -1 and 0 give p = 0 and map back to 0, while 800 gives p =
		// 1 through the tail test, so inv returns infinity for it.
		Ncx2 ncx2 = new Ncx2(4,10);
		double[] x = new double[]{-1, 0, 0.1, 0.2, 3, 5, 800 };
		for(int i=0; i<x.length; i++)
			System.out.print(" " + x[i]);
		System.out.println("");

		double[] y = ncx2.pdf(x);
		for (int i=0; i<y.length; i++)
			System.out.print(" " + y[i]);
		System.out.println("");
		
		double p[] = ncx2.cdf(x);
		for (int i=0; i<p.length; i++)
			System.out.println(" " + p[i]);	
		System.out.println("");
		
		x = ncx2.inv(p);
		for (int i=0; i<x.length; i++)
			System.out.print(" " + x[i]);		
		System.out.println("");
		
		System.out.println(" " + ncx2.inv(5e-7) + " " + ncx2.inv(0.9));	
		System.out.println(" " +  ncx2.cdf(5e-7) + " "  + ncx2.cdf(10));
	    System.out.println(" " + ncx2.cdf(new double[]{0.2})[0]) ;
	    System.out.println(" " + ncx2.cdf(5e-7));
	}
}
