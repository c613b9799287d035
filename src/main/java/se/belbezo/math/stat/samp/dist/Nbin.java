/*
 * Implements the negative binomial distribution on the counts 0,1,2,..., with r > 0 and 0 < p < 1.
 * Density, CDF and moments use closed forms in r and p, while quantiles are found by summing the
 * mass upward from zero. mle starts from the method-of-moments estimate and refines it by
 * minimising a negative log-likelihood in r alone, with p then derived from r and the sample mean.
 */
package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Nbin extends AbstractDiscreteDistribution {

    private final static int PARAM_R=0;
    private final static int PARAM_P=1;
    private final static double DEFAULT_R =5.0;
    private final static double DEFAULT_P =0.5;

    private final static FunctionDistributionMetadata metadata=new NbinMetadata();

    public Nbin(double r, double p) {
        super(new Object[]{r, p});
    }

    public Nbin() {
    }

    public Nbin(double[] par){
        this(par[PARAM_R],par[PARAM_P]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {
		final double[] y=new double[x.length];
		final double p=getDouble(1);
		final double r=getDouble(0);
		for (int i = 0; i < y.length; i++) {
			// Negative, infinite and non-integer points carry no mass.
			if( x[i]<0 || x[i]>=Double.POSITIVE_INFINITY || x[i]!=Math.round(x[i]))
				y[i]=0;
			else{
        		// The coefficient Gamma(r+x)/(Gamma(x+1)Gamma(r)) is formed from log-gamma
        		// differences so that large arguments do not overflow. For r=5, p=0.5, x=0 it is 1
        		// and the mass is 0.03125.
        		double nk=Math.exp(DistUtil.lgammafn(r+x[i])-DistUtil.lgammafn(x[i]+1)-DistUtil.lgammafn(r));
				y[i]=nk * Math.pow(p,r) * Math.pow((1-p), x[i]);
			}
		}
		return y;
    }

    public double[] cdf(double[] x) {
		final double[] c = new double[x.length];
		final double p = getDouble(1);
		final double r = getDouble(0);
		for (int i = 0; i < x.length; i++) {
			if( x[i]<0 )
				c[i]=0;
			else if( x[i]<Double.POSITIVE_INFINITY )
				c[i]=Gamma.incompleteBeta(r, Math.floor(x[i]) + 1, p);
			else
				c[i]=1;
		}
		return c;
    }

    /**
     * Walks the counts once for the whole array with a running sum of mass. Each entry in (0,1)
     * advances while the sum is below its target, and the loop ends in the first pass where
     * nothing advanced. For r=5, p=0.5 and target 0.1, the sum 0.03125 moves the entry to 1, the
     * sum becomes 0.109375, and the next pass stops at 1.
     */
    public double[] inv(double[] p) {
		final double[] r = new double[p.length];
		Arrays.fill(r, 0);
		double cumdist=pdf(0);
		int count = 0;
		boolean finished;

		do {
			finished = true;
			for (int i = 0; i < r.length; i++) {
				if (p[i] < 1 && p[i] > 0) {
					// Continue counting
					if (cumdist < p[i] * (1 - 1e-12)) {
						r[i]++;
						finished = false;
					}
				} else if (p[i] == 0) {
					r[i] = 0;
				} else if (p[i] == 1) {
					r[i] = Double.POSITIVE_INFINITY;
				} else {
					r[i] = Double.NaN;
				}
			}
			count++;
			cumdist += pdf(count);
		} while (!finished);
		return r;
    }

    public double min() {
        return  0;
    }

    public double mode() {
		double p = getDouble(1);
		double r = getDouble(0);
		if( r>1){
			// z is (r-1)(1-p)/p minus one. A whole z means counts z and z+1 share the top mass,
			// and their midpoint is returned: r=5, p=0.5 gives z=3 and 3.5. Otherwise floor(z)+1
			// is returned: r=4, p=0.4 gives 4.
			double z=(r*(1-p)-1)/p;
			if( z==Math.floor(z) )
				return (z*2+1)/2;
			else
				return Math.floor(z)+1;
		}else{
			// With r at most 1 each mass is below the previous one, so zero is the mode.
			return 0;
		}
    }


    public double mean() {
		// mean
		double p=getDouble(1);
		double r=getDouble(0);
		return (1-p)/p*r;
    }

    public double var() {
		// variance
		double p=getDouble(1);
		double r=getDouble(0);
		return (1-p)/Math.pow(p,2)*r;
    }

    public double skew() {
		// skewness
		double p=getDouble(1);
		double r=getDouble(0);
		return (2-p)/Math.sqrt(r*(1-p));
	}

    public double kurt() {
		// kurtosis
		double p = getDouble(1);
		double r = getDouble(0);
		// Full kurtosis: the excess 6/r + p^2/(r(1-p)) plus 3.
		return 6 / r + Math.pow(p, 2) / (r * (1 - p)) + 3;
	}

    @Override
    public double[] mom(double[] x){
		// Method of moments
		// Extract the sample mean and the sample variance. The sample mean must be less than the sample variance.
		final double xbar = Descriptive.mean(x);
    	final double s2 = Descriptive.var(x);
		double[] pars = new double[2];
		if( s2<=xbar ){
			System.out.println("The sample mean exceeds the sample variance -- use POISSFIT instead.");
			// The moment equations have no valid solution; use the limiting Poisson case
			pars[0]=Double.POSITIVE_INFINITY;
			pars[1]=1;
		}else{
			// Solve the empirical mean and variance equations for the negative binomial
			pars[0]=xbar*xbar/(s2-xbar) ;
			pars[1]=xbar/s2;
		}
        return pars;
    }

	@Override
	public double[] mle(double[] x) throws SolverException {
		// The inherited isdiscrete check rejects non-integer data before any fitting.
		if (!isdiscrete(x))
			throw new SolverException("Negative-Binomial", "Maximum Likelihood", "Only integer data can be fitted.");
		if (Descriptive.min(x) < 0)
			throw new SolverException("Negative-Binomial", "Maximum Likelihood", "Negative data cannot be fitted.");

		final int n = x.length;
		double sumx = 0;
		for (int i = 0; i < n; i++) {
			sumx += x[i];
		}
		final double xbar = sumx / n;

		// Seed the maximum likelihood search with the moment estimate.
		double rhat = mom(x)[0];
		double phat;

		// An infinite moment estimate means the variance does not exceed the mean, so the Poisson
		// limit is returned without a search.
		if (rhat == Double.POSITIVE_INFINITY)
			return new double[]{rhat, 1};

		Lkeqn lkeqn=new Lkeqn(n, x, sumx);
		Fminsearch search=new Fminsearch(lkeqn, rhat);
		search.setTolX(1e-6);
		// Only exit flag 1 counts as converged; any other flag raises a SolverException with the
		// search's message.
		int eflag=search.solve();
		if( eflag==1){
			rhat=search.getX()[0];
			// For a fixed r the likelihood peaks at p = r/(r+mean), so r=2 with mean 2 gives 0.5.
			phat=rhat/(xbar+rhat);
			return new double[]{rhat, phat};
		}

		throw new SolverException("Negative-Binomial", "Maximum Likelihood", search.getMessage());
	}

	/**
	 * Negative log-likelihood of r with p replaced by r/(r+mean). The log Gamma(x_i+1) terms are
	 * dropped because they do not depend on r. Inside feval, x is the trial point and this.x is
	 * the data.
	 */
	private static class Lkeqn extends AbstractFun{
		int n;
		double[] x;
		double sumx;
		double xbar;

		public Lkeqn(int n, double[] x, double sumx) {
			this.n = n;
			this.x=x;
			this.sumx=sumx;
			this.xbar=sumx/n;
		}

		public double feval(double[] x) {
			// If the shape parameter estimate is zero, return +inf.
			if (x[0] < 1e-6)
				return Double.POSITIVE_INFINITY;

			// Compute the part of the NLL that is easy to compute.
			double nll= n * DistUtil.lgammafn(x[0])-n*x[0]*Math.log(x[0]/(xbar+x[0]))-sumx*Math.log(xbar/(xbar+x[0]) );
			// Add in the log-Gamma terms involving data.
			double sum=0;
			for (int i = 0; i < n; i++) {
				sum += DistUtil.lgammafn(x[0]+ this.x[i]);
			}

			return nll-sum;

		}
	}

    /**
     * Registers the key negbin with three alternative names. r must be positive, and p is stored
     * as scale with alternative key p, bounded to (0,1).
     */
    public static class NbinMetadata extends FunctionDistributionMetadata {

        public static final String KEY="negbin";

        public NbinMetadata(){
            super(KEY,new String[]{"negativebinomial","nbinomial","nbin"},"Negative binomial",
                    "Specifies an negative binomial distribution with the entered location r and scale p.", 
                      new FunctionParameterMetadata("r","Location",DEFAULT_R, "", new BoundaryConditions("0<x"))
                    , new FunctionParameterMetadata("scale","Scale",DEFAULT_P, "", new BoundaryConditions("0<x<1")).altKeys("p")
                    );

            setInformation("<p>In probability and statistics the negative binomial distribution is a discrete probability distribution. The Pascal distribution and the Polya distribution are special cases of the negative binomial. There is a convention among engineers, climatologists, and others to reserve \"negative binomial\" in a strict sense or \"Pascal\" (after Blaise Pascal) for the case of an integer-valued parameter r, and use \"Polya\" (for George Pelya) for the real-valued case, to the right. The Polya distribution more accurately models occurrences of \"contagious\" discrete events, like tornado outbreaks, than does the Poisson distribution.</p>" +
"<p>The family of negative binomial distributions is a two-parameter family; several parametrizations are in common use. One very common parameterization employs two real-valued parameters p and r with 0 < p < 1 and r > 0. Under this parameterization, the probability mass function of a random variable with a NegBin(r, p) distribution takes the following form:</p>" +
"<p><tt>f(x,r,p) = (x+r-1) \"over\" (x) * p^r*(1-p)^x<tt></p>"+
"<p>support [x = 0,1,2,3,...]</p><br>"                                         );
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }

    }

    /**
     * Prints the moment fit and then the maximum likelihood fit of fourteen counts.
     */
    public static void main(String[] args) throws SolverException {
		double[] x=new double[]{1,2,3,4,2,1,3,4,5,6,2,1,1,1};
		Nbin nbin = new Nbin();
		double[] pars=nbin.mom(x);
		for (int i = 0; i < pars.length; i++) {
			double par = pars[i];
			System.out.print(par+" ");
		}
		System.out.println("");
		pars=nbin.mle(x);
		for (int i = 0; i < pars.length; i++) {
			double par = pars[i];
			System.out.print(par+" ");
		}
		System.out.println("");
    }
}
