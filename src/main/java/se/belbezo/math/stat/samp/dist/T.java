/*
 * Student's t distribution with one parameter v, the degrees of freedom. The density is built from
 * a ratio of gamma functions taken through log-gamma. The cdf uses the closed form when v is 1,
 * the standard normal cdf when v is huge, and an incomplete beta function otherwise. The quantile
 * function uses the tangent when v is 1, a lazily created Beta(v/2, 1/2) helper when v is below
 * 1000, and a series in powers of 1/v around the normal quantile beyond that. Every parameter
 * change goes through setPar, which keeps the Beta helper's shape equal to v/2.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Student's t distribution.
 * 
 * f(x,v) = gamma((v+1)/2)/(sqrt(pi*v)*gamma(v/2)*(1 + x^2/v )^((v+1)/2))
 */
public class T extends AbstractContinuousDistribution {
    /**
     * Position of v in the parameter array read by getDouble.
     */
    private static final int PARAM_V = 0;
    /**
     * Default degrees of freedom, also used as the starting value for the maximum likelihood fit.
     */
    private static final double DEFAULT_V = 3;
    
    /**
     * Standard normal helper, created on first use; only the large-v branches of cdf and inv need
     * it.
     */
    private Norm norm;
    /**
     * Beta helper with shapes v/2 and 1/2, created on first use; its quantile is turned into a t
     * quantile in inv.
     */
    private Beta beta;
    
    private static final FunctionDistributionMetadata metadata = new TMetadata();
    
    /**
     * Student's t distribution.
     * @param v The degrees of freedom
     */
    public T(double v){
        super(v);
        // Passing v through setPar again makes sure the Beta helper gets shape v/2 once v is
        // stored.
        setPar(v, PARAM_V);
    }
    /**
     * Student's t distribution with v = 3.
     */
    public T(){
        this(DEFAULT_V);
    }
    public T(double[] par){
        this(par[0]);
    }
    @Override
    public void setPar(Object par, int i) {
        super.setPar(par, i);
        Double v = getDouble(PARAM_V);
        // getDouble yields null while v is still unset, and the Beta update is then skipped.
        if(v != null){
            // If B follows Beta(v/2, 1/2), then sqrt(v/B - v) has the law of |T|, which inv relies
            // on; for example, v = 3 gives Beta(1.5, 0.5).
            getBeta().setPars(v/2d,0.5);
        }
    }
    private Beta getBeta(){
        if(beta == null){
            // The initial shapes match the default v = 3; setPar overwrites them with v/2 and 0.5.
            beta = new Beta(1.5,0.5);
        }
        return beta;
    }
    private Norm getNorm(){
        if(norm == null){
            norm = new Norm(0,1);
        }
        return norm;
    }
    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }
    @Override
    public double[] pdf(double x[]){
        double[] y = new double[x.length];
        double v = getDouble(PARAM_V);
        
        // The gamma ratio is taken as exp of a log-gamma difference, so large v does not overflow;
        // for v = 400 both gammas are far beyond double range, but the ratio is about 14.1.
        double term = Math.exp(DistUtil.lgammafn((v+1)/2d)-DistUtil.lgammafn(v/2d));
        
        for(int i=0;i<y.length;i++){
            // With v = 1 and x = 0, term is 1/sqrt(pi), so y = 1/pi, about 0.318, the Cauchy peak.
            y[i] = term/(Math.sqrt(v*Math.PI)*Math.pow(1+Math.pow(x[i],2d)/v,(v+1)/2d));
        }
        return y;
    }
    @Override
    public double[] cdf(double x[]){
        double v = getDouble(PARAM_V);
        // v = 1 is the Cauchy case, which has an exact arctangent cdf; only exact equality takes
        // this branch.
        if(v == 1){
            double[] p = new double[x.length];
            for(int i=0;i<x.length;i++){
                p[i] = 0.5 + Math.atan(x[i])/Math.PI;
            }
            return p;
        }else if(v > 10000000){
            return getNorm().cdf(x);
        }else{
            double[] p = new double[x.length];
            for(int i=0;i<x.length;i++) {
                // By symmetry, zero maps to exactly one half without calling the beta function.
                if(x[i] == 0){
                    p[i] = 0.5d;
                }else if(x[i] > 0){
                    // The incomplete beta term is the two-sided tail mass beyond |x|, so half of
                    // it is the upper tail; negative x below takes that half directly.
                    p[i] = 1 - DistUtil.betainc(v/(v+Math.pow(x[i],2d)),v/2d,.5)/2d;
                }else{
                    p[i] = DistUtil.betainc(v/(v+Math.pow(x[i],2d)),v/2d,.5)/2d;
                }
            }
            return p;
        }
    }
    @Override
    public double[] inv(double[] p){
        double v = getDouble(PARAM_V);
        double[] x = new double[p.length];
        if(v == 1){
            for(int i=0;i<p.length;i++){
                // Inverse of the Cauchy cdf; for example, p = 0.75 gives tan(pi/4) = 1.
                x[i] = Math.tan(Math.PI*(p[i]-0.5d));
            }
        }else if(v < 1000){
            for(int i=0;i<p.length;i++){
                // q is the signed distance from the median; 1 - 2|q| is the two-sided tail mass
                // beyond the wanted quantile.
                double q = p[i]-0.5d;
                double z = getBeta().inv(1-2*Math.abs(q));
                // Solving z = v/(v + x^2) for x gives sqrt(v/z - v), and signum restores the side;
                // p = 0.5 gives q = 0 and so x = 0.
                x[i] = Math.signum(q)*Math.sqrt(v/z-v);
            }
        }else{
            for(int i=0;i<x.length;i++){
                // For v of 1000 or more, the normal quantile is corrected by terms in 1/v up to
                // the fourth power.
                double xn = getNorm().inv(p[i]);
                x[i] = xn + (Math.pow(xn,3) + xn)/(4*v)
                           + (5*Math.pow(xn,5) + 16*Math.pow(xn,3) + 3*xn)/(96*Math.pow(v,2))
                           + (3*Math.pow(xn,7) + 19*Math.pow(xn,5) + 17*Math.pow(xn,3) - 15*xn)/(384*Math.pow(v,3))
                           + (79*Math.pow(xn,9) + 776*Math.pow(xn,7) + 1482*Math.pow(xn,5) - 1920*Math.pow(xn,3) - 945*xn)/(92160*Math.pow(v,4));
            }
        }
        
        return x;
    }
    @Override
    public double mean(){
        // The distribution is symmetric about zero.
        return 0;
    }
    @Override
    public double var(){
        double v = getDouble(PARAM_V);
        // The variance is finite only for v > 2; for example, v = 4 gives 2. Other v fall back to
        // the superclass.
        if(v > 2){
            return v/(v-2d);
        }
        return super.var();
    }
    @Override
    public double skew(){
        double v = getDouble(PARAM_V);
        // For v > 3, the third moment exists and is zero by symmetry.
        if(v > 3){
            return 0d;
        }
        return super.skew();
    }
    @Override
    public double kurt(){
        double v = getDouble(PARAM_V);
        if(v > 4){
            // This is the full, not the excess, kurtosis; for example, v = 5 gives 9.
            return 6d/(v-4d)+3d;
        }
        return super.kurt();
    }
    @Override
    public double mode(){
        return 0d;
    }
    @Override
    public double[] mle(double[] x) throws SolverException{
        // The search starts at v = 3, with 0 as the lower bound.
        return MLE.fit(this, x, new double[]{DEFAULT_V}, new double[]{0d});
    }
    @Override
    public double[] mom(double[] x) throws SolverException{
        // The moment fit starts at v = 5, with the same lower bound of 0.
        return MoM.fit(this, x, new double[]{5d}, new double[]{0d});
    }
    /**
     * Registers the key "t", two aliases and the single parameter v, bounded by 0 < v.
     */
    public static class TMetadata extends FunctionDistributionMetadata{
        public static final String KEY = "t";
        public TMetadata(){
            super(KEY,new String[]{"tdistribution","studentst"},"Student's t","specifies a Student's t distribution with v degrees of freedom.",
                    new FunctionParameterMetadata("v","Degrees freedom", new Double(DEFAULT_V),"The degrees of freedom",new BoundaryConditions("0<x"))
                );
            setInformation("<p>The Student's t-distribution (or also t-distribution), in probability and statistics, is a probability distribution that arises in the problem of estimating the mean of a normally distributed population when the sample size is small. It is the basis of the popular Student's t-tests for the statistical significance of the difference between two sample means, and for confidence intervals for the difference between two population means. The Student's t-distribution is a special case of the generalised hyperbolic distribution.</p>"
                    +"<p>The derivation of the t-distribution was first published in 1908 by William Sealy Gosset, while he worked at a Guinness Brewery in Dublin. He was not allowed to publish under his own name, so the paper was written under the pseudonym Student. The t-test and the associated theory became well-known through the work of R.A. Fisher, who called the distribution Student's distribution.</p>"
                    +"<p>Student's distribution arises when (as in nearly all practical statistical work) the population standard deviation is unknown and has to be estimated from the data. Textbook problems treating the standard deviation as if it were known are of two kinds: (1) those in which the sample size is so large that one may treat a data-based estimate of the variance as if it were certain, and (2) those that illustrate mathematical reasoning, in which the problem of estimating the standard deviation is temporarily ignored because that is not the point that the author or instructor is then explaining.</p>"
                    +"<p>support [-Inf &lt;= x &lt;= Inf]</p><br>"
                    );
        }
        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
