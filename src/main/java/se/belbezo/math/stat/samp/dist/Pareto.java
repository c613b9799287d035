/*
 * Models a Pareto distribution with lower bound a and shape s. The density, distribution function
 * and quantile are closed forms valid from a upward. The moment methods return NaN when the shape
 * is too small for that moment to exist. All three fitting routes take a as the sample minimum;
 * fit and mle compute s in closed form, and mom seeds the MoM fitter from the sample mean.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Pareto extends AbstractContinuousDistribution{

    /**
     * Parameter 0 is a and parameter 1 is s, matching both constructors and the metadata order.
     */
    private static final int PARAM_A = 0;
    private static final int PARAM_S = 1;

    private static final double DEFAULT_A = 1.0;
    private static final double DEFAULT_S = 3.0;

    /**
     * Registers the distribution under the key "pareto"; the bounds on both parameter entries
     * require positive values.
     */
    public static class ParetoMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "pareto";

        public ParetoMetadata(){
            super(KEY,null,"Pareto","pareto","Pareto","specifies an pareto distribution with location parameter mode and shape parameter shape.",
                    new FunctionParameterMetadata("a","Location",new Double(DEFAULT_A),"The location parameter (specifying the location of the peak of the distribution)", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("c","Shape",new Double(DEFAULT_S),"The shape parameter", new BoundaryConditions("0<x")));

            this.setInformation("<p>The Pareto distribution, named after the Italian economist Vilfredo Pareto, " +
                    "is a power law probability distribution that coincides with social, scientific, geophysical, " +
                    "actuarial, and many other types of observable phenomena. Outside the field of economics it " +
                    "is at times referred to as the Bradford distribution.</p><p>Pareto originally used this distribution to describe " +
                    "the allocation of wealth among individuals since it seemed to show rather well the way that a " +
                    "larger portion of the wealth of any society is owned by a smaller percentage of the people in " +
                    "that society. This idea is sometimes expressed more simply as the Pareto principle or the " +
                    "\"80-20 rule\" which says that 20% of the population owns 80% of the wealth. It can be seen " +
                    "from the probability density function (PDF) graph on the right, that the \"probability\" or " +
                    "fraction of the population f(x) that owns a small amount of wealth per person (x) is rather " +
                    "high, and then decreases steadily as wealth increases. This distribution is not limited to " +
                    "describing wealth or income distribution, but to many situations in which an equilibrium is " +
                    "found in the distribution of the \"small\" to the \"large\". The following examples are sometimes " +
                    "seen as approximately Pareto-distributed:</p>" +

                    "<ul>" +
                    "<li>Frequencies of words in longer texts (a few words are used often, lots of words are used infrequently)</li>" +
                    "<li>The sizes of human settlements (few cities, many hamlets/villages)</li>" +
                    "<li>File size distribution of Internet traffic which uses the TCP protocol (many smaller files, few larger ones)</li>" +
                    "<li>Clusters of Bose-Einstein condensate near absolute zero</li>" +
                    "<li>The values of oil reserves in oil fields (a few large fields, many small fields)</li>" +
                    "<li>The length distribution in jobs assigned supercomputers (a few large ones, many small ones)</li>" +
                    "<li>The standardized price returns on individual stocks</li>" +
                    "<li>Sizes of sand particles</li>" +
                    "<li>Sizes of meteorites</li>" +
                    "<li>Numbers of species per genus (There is subjectivity involved: The tendency to divide a genus into two or more increases with the number of species in it)</li>" +
                    "<li>Areas burnt in forest fires</li>" +
                    "<li>Severity of large casualty losses for certain lines of business such as general liability, commercial auto, and workers compensation.</li>" +
                    "</ul>" +
                    
                    "<p>The probability distribution function of this distribution is</p>" +
                    "<p><tt>f(x,a,s) = s*a^s/x^(s+1)<tt></p>" +
                    "<p>support [a &lt;= x &lt;= inf]</p>" +
                    "<br>");
        }

        public void test(Object... mu) throws IllegalArgumentException {
            super.test(mu);
        }

    }
    
    private static final FunctionDistributionMetadata metadata = new ParetoMetadata();

    public FunctionDistributionMetadata getMetadata(){
    	return metadata;
    }

    public Pareto(double a, double s){
        super(new Object[]{a,s});
    }

    public Pareto(){
        super();
    }

    public Pareto(double[] par){
        this(par[0],par[1]);
    }

    /**
     * s*a^s/x^(s+1) at or above a and zero below; with a=1 and s=3, x=2 gives 3/16 = 0.1875.
     */
    public double[] pdf(double[] x){
        double[] y = new double[x.length];
        double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);

        for(int i=0; i<y.length; i++){
            if(x[i]>=a){
                y[i] = s*Math.pow(a,s)/Math.pow(x[i],s+1);
            }else{
                y[i] = 0;
            }
        }
        return y;
    }

    /**
     * 1-(a/x)^s from a upward, so it starts at 0 at x=a; with a=1 and s=3, x=2 gives 1-1/8 =
     * 0.875.
     */
    public double[] cdf(double[] x){
        double[] p = new double[x.length];
        double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);

        for(int i=0; i<p.length; i++){
            if(x[i]>=a){
                p[i] = 1-Math.pow(a/x[i],s);
            }else{
                p[i] = 0;
            }
        }

        return p;
    }

    /**
     * Solves p = 1-(a/x)^s for x; with a=1 and s=3, p=0.875 gives 1/0.125^(1/3) = 2. p=1 maps to
     * positive infinity, and a negative p or one above 1 gives NaN.
     */
    public double[] inv(double[] p){
        double[] r = new double[p.length];
        double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);

        for(int i=0; i<r.length; i++){
            if(p[i]<1 && p[i]>=0){
                r[i] = a/Math.pow(1-p[i],1/s);
            }else if(p[i]==1){
                r[i] = Double.POSITIVE_INFINITY;
            }else{
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    public double min(){
        double a = this.getDouble(PARAM_A);
        return a;  
    }

    /**
     * Finite only for s>1, where it is a*s/(s-1), e.g. 1.5 for a=1 and s=3.
     */
    public double mean(){
    	double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);
    	if(s>1){
    		return a*s/(s-1);
    	}else{
    		return Double.NaN;
    	}
    }

    /**
     * Finite only for s>2; a=1 and s=3 give 3/(4*1) = 0.75.
     */
    public double var(){
    	double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);
        if(s>2){
        	return Math.pow(a,2)*s/(Math.pow(s-1,2)*(s-2));
        }else{
        	return Double.NaN;
        }
    }

    /**
     * Needs s>3, so the default shape of 3 returns NaN.
     */
    public double skew(){
        double s = this.getDouble(PARAM_S);
    	if(s>3){
    		return 2*Math.sqrt((s-2)/s)*(s+1)/(s-3);
    	}else{
    		return Double.NaN;
    	}
    }

    /**
     * Needs s>4; the returned value includes the added 3.
     */
    public double kurt(){
    	double s = this.getDouble(PARAM_S);
    	if(s>4){
            return 3+6*(Math.pow(s,3)+Math.pow(s,2)-6*s-2) / (s*(s-3)*(s-4));
        }else{
            return Double.NaN;
        }
    }

    public double mode(){
    	double a = this.getDouble(PARAM_A);
        return a;
    }

    /**
     * ln(a/s)+1/s+1; a=1 and s=3 give about -1.0986+0.3333+1 = 0.2347.
     */
    public double entropy(){
    	double a = this.getDouble(PARAM_A);
        double s = this.getDouble(PARAM_S);
        return Math.log(a/s)+1/s+1;
    }

    /**
     * Takes a as the sample minimum and s as n divided by the sum of ln(x/min). x={1,2,4} gives a
     * sum of ln2+ln4 ≈ 2.079 and s ≈ 1.443. Returns {a, s} without changing this instance's
     * parameters.
     */
    public double[] fit(double[] x){
    	double a = Descriptive.min(x);
        double s = 0;
        double logm = Math.log(a);
        for(int i=0; i<x.length; i++){
            s+=Math.log(x[i])-logm;
        }
        s = x.length/s;

        return new double[]{a, s};
    }

    /**
     * Gives the same estimate as fit, averaging ln(x/a) and inverting the result, but first
     * rejects any sample whose minimum is not positive, because the logarithms need positive
     * values.
     */
    public double[] mle(double[] x) throws SolverException{
        if(Descriptive.min(x)<=0){
            throw new SolverException("Pareto","Maximum Likelihood","Non-positive data cannot be fitted.");
        }
        double c = 0.0;
        double a = Descriptive.min(x);
        for(int i=0; i<x.length; i++){
            c+=Math.log(x[i]/a);
        }
        c/=(double)x.length;
        return new double[]{a,1/c};
    }
    
    public double[] mom(double[] x) throws SolverException{
    	if(Descriptive.min(x)<=0){
            throw new SolverException("Pareto","Method of Moments","Non-positive data cannot be fitted.");
        }
        double mean = Descriptive.mean(x);
        double min = Descriptive.min(x);
        // The starting shape comes from solving mean = a*s/(s-1) for s with a set to the sample
        // minimum, which gives s = mean/(mean-min); a sample whose values are all equal makes the
        // divisor zero.
        double[] start = new double[]{min,mean/(mean-min)};
        // Both parameters get a lower limit of zero, and no upper limits are passed.
        double[] lb = new double[]{0,0};
        return MoM.fit(this, x, start, lb);
    }

}
