/*
 * Gompertz distribution on x ≥ 0 with shape parameters c > 1 and b > 0 and density
 * b·c^x·exp(-b·(c^x-1)/log c). pdf, cdf and inv are closed forms built on log c, and inv is the
 * algebraic inverse of cdf. mean uses the exponential integral, computed by a private power
 * series, and mle passes strictly positive data to MLE.fit.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Gompertz distribution.
 */
public class Gom extends AbstractContinuousDistribution {
    /**
     * Positions of c and b in the parameter array.
     */
    private final static int PARAM_C = 0;
    private final static int PARAM_B = 1;
    private final static double DEFAULT_C = 2.0;
    private final static double DEFAULT_B = 1.0;

    private static final FunctionDistributionMetadata metadata = new GompertzMetadata();

    public static class GompertzMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "gom";

        public GompertzMetadata() {
        	// Key "gom" with two aliases; c is bounded below by 1 so that log c stays positive,
        	// and b must be positive.
        	super(
        			KEY,
        			new String[]{"gompertz", "gomp"},
        			"Gompertz",
        			"Specifies a gompertz distribution with shape parameters b and c.",
                    new FunctionParameterMetadata("c", "First shape", new Double(DEFAULT_C), "First shape", new BoundaryConditions("1<x")),
                    new FunctionParameterMetadata("b", "Second shape", new Double(DEFAULT_B), "Second shape", new BoundaryConditions("0<x"))
        	);
            setInformation(
        	      "<p>Gompertz Distribution. " +
        	      "The Gompertz distribution is a theoretical distribution of survival times. " +
        	      "Gompertz (1825) proposed a probability model for human mortality, based on the assumption that the \"average " +
        	      "exhaustion of a man's power to avoid death to be such that at the end of equal infinetely small intervals of time " +
        	      "he lost equal portions of his remaining power to oppose destruction which he had at the commencement of these " +
        	      "intervals\" (Johnson, Kotz, Blakrishnan, 1995, p. 25).</p>" +
        	      "<p>There are several forms given for the Gompertz distribution in the literature. " +
        	      "In particular, one common form uses the parameter alpha where " +
        	      "alpha=log(c).</p>" +
        	      "<p>The Gompertz distribution is frequently used by actuaries as a distribution of length of life.</p>" +
        	      "<p>The probability density function of the Gompertz distribution is:</p>" +
        	      "<p><tt>f(x,c,b) = b*c^x*exp(-b*(c^x-1)/log(c))</tt></p>" +
        	      "<p>support [0 &lt;= x &lt;= Inf]</p><br>"
        	);        	   
        }

        /**
         * Validate values, throws IllegalArgumentException if something fails
         * @param parameterValues array of parameters values
         * @throws IllegalArgumentException in case of errors
         */
        public void test(Object... parameterValues) throws IllegalArgumentException {
        	super.test(parameterValues);
        }         
    }

    /**
     *
     * @param c Shape parameter. Must be a real number larger than 1.
     * @param b Second shape parameter. Must be a positive real number.
     */
    public Gom(double c, double b){
        super(new Object[]{c, b});
    }

    public Gom(){
        // Defaults c=2 and b=1.
        this(DEFAULT_C, DEFAULT_B);
    }

    public Gom(double[] par) {
        this(par[0], par[1]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(final double[] x){
        double c = getDouble(PARAM_C);
        double b = getDouble(PARAM_B);
        double[] y = new double[x.length];

        // log c is positive only for c>1; at c=1 it is zero and the exponent would divide by zero.
        double logc = Math.log(c);
        for(int i=0; i<y.length; i++) {
            // Density is 0 at x=0 itself and below it.
            if(x[i] >0 ) {
                double cx = Math.pow(c,x[i]);
                y[i] = b*cx*Math.exp(-b*(cx-1)/logc);
            }else {
                y[i] = 0.0;
            }
        }
        return y;
    }


    @Override
    public double[] cdf(final double[] x){
        double[] p = new double[x.length];
        double c = getDouble(PARAM_C);
        double b = getDouble(PARAM_B);

        for(int i=0; i<p.length; i++) {
            if(x[i] >=0 ) {
                // At x=0, c^0 = 1 so p=0. Example c=e, b=1, x=1: 1-exp(-(e-1)) ≈ 1-0.179 = 0.821.
                p[i] = 1.0-Math.exp(-b*(Math.pow(c,x[i])-1)/Math.log(c));
            }else {
                p[i] = 0.0;
            }
        }
        return p;
    }

    @Override
    public double[] inv(final double[] p){
        double[] r = new double[p.length];
        double c = getDouble(PARAM_C);
        double b = getDouble(PARAM_B);

        double logc = Math.log(c);
        for(int i=0; i<r.length; i++) {
            if(p[i] <1 && p[i] >0 ) {
                // Solves the cdf for x through c^x = 1 - log(1-p)·log c/b. With c=e, b=1 and
                // p=0.821 this gives log(1+1.72) ≈ 1, reversing the cdf example.
                r[i] = Math.log(1-Math.log(1-p[i])*logc/b)/logc;
            }else if(p[i]==0.0) {
                // p=0 maps to the lower end of the support, p=1 to infinity, and p outside [0,1]
                // or NaN to NaN.
                r[i] = 0.0;
            }else if(p[i]==1.0) {
                r[i] = Double.POSITIVE_INFINITY;
            }else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double min(){
        return 0.0;
    }

    /**
     * Mean.
     */
    @Override
    public double mean(){
        double c = getDouble(PARAM_C);
        double b = getDouble(PARAM_B);

        // The two minus signs cancel: mean = exp(b/log c)·E1(b/log c)/log c, where E1 is the
        // exponential integral from expint.
        return Math.exp(b/Math.log(c))*(-1/Math.log(c))*(-expint(b/Math.log(c)));
    }

    /**
     * Exponential integral by series expansion. Assume x>0.
     * @param x argument
     * @return exponential integral
     */
    private double expint(double x) {
        // Euler–Mascheroni constant.
        double egamma= 5.772156649015329e-01;
        // Series E1(x) = -γ - ln x - Σ (-x)^n/(n·n!) for n from 1; y starts with the first two
        // parts, so x must be positive for the log.
        double y = -egamma-Math.log(x);
        int j=1;
        double pterm = x;
        // pterm holds -(-x)^j/j! and term divides it by j; for j=1 both equal x.
        double term = x;
        // Stops once the next term is at most one ulp of the running sum, so adding it would no
        // longer change the result.
        while (Math.abs(term) > Math.ulp(y)) {
            y+=term;
            j++;
            pterm = -x*pterm/j;
            term=pterm/j;
        }
        return y;
    }

    @Override
    public double[] mle( final double[] x ) throws SolverException {
        // Every observation must be strictly positive; otherwise a SolverException is thrown. The
        // fit starts at c=2, b=1, with c ≥ 1 and b ≥ 0.
        if( Descriptive.min( x ) > 0 ){
            double[] start = new double [] { 2.0, 1.0 };
            double[] lb = new double[]{1,0};
            return MLE.fit( this, x, start, lb );
        }
        else {
            throw new SolverException("Gompertz", "Maximum Likelihood", "Negative data cannot be fitted.");
        }
    }
}
