/*
 * Student's t distribution shifted by mu and scaled by sigma, with nu degrees of freedom. pdf, cdf
 * and inv standardise to (x - mu)/sigma and delegate to a lazily created T whose v is kept equal
 * to nu by setPar. Mean and variance are closed forms that depend on nu. The maximum likelihood
 * fit minimises a negative log-likelihood with Fminsearch, starting from robust sample statistics.
 * The moment fit is handed to MoM.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Student's t location-scale distribution.
 * 
 * f(x,mu,sigma,nu) = gamma((nu+1)/2)/(sqrt(pi*nu)*gamma(nu/2))*sigma^(-1)*(1 + ((x-mu)/sigma)^2/nu )^(-(nu+1)/2)
 */
public class Tls extends AbstractContinuousDistribution {
    /**
     * Positions of mu, sigma and nu in the parameter array.
     */
    private static final int PARAM_MU = 0;
    private static final int PARAM_SIGMA = 1;
    private static final int PARAM_NU = 2;
    
    private static final double DEFAULT_MU = 0;
    private static final double DEFAULT_SIGMA = 1;
    private static final double DEFAULT_NU = 3;
    
    /**
     * Standard t helper, created on first use, that carries the current nu.
     */
    private T t;
    
    private static final FunctionDistributionMetadata metadata = new TlsMetadata();
    
    /**
     * Student's t location-scale distribution.
     * @param mu The location
     * @param sigma The scale
     * @param nu The degrees of freedom
     */
    public Tls(double mu, double sigma, double nu){
        super(mu,sigma,nu);
        // Passing nu through setPar after super pushes it into the t helper.
        setPar(nu, PARAM_NU);
    }
    /**
     * Student's t location-scale distribution with mu = 0, sigma = 1 and nu = 3.
     */
    public Tls(){
        this(DEFAULT_MU,DEFAULT_SIGMA,DEFAULT_NU);
    }
    public Tls(double[] par){
        this(par[0],par[1],par[2]);
    }
    @Override
    public void setPar(Object par, int i) {
        super.setPar(par, i);
        // On any parameter change, whichever index changed, nu is copied into the helper.
        Double nu = getDouble(PARAM_NU);
        
        getT().setPars(nu);
    }
    private T getT(){
        if(t == null){
            // The initial 3 is only a placeholder; setPar sets it to nu straight away.
            t = new T(3.0d);
        }
        return t;
    }
    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }
    @Override
    public double[] pdf(double x[]){
        double[] y = new double[x.length];
        double mu = getDouble(PARAM_MU);
        double sigma = getDouble(PARAM_SIGMA);
        for(int i=0;i<y.length;i++){
            // Dividing by sigma is the change-of-variables factor; for mu = 1, sigma = 2 and x =
            // 1, this gives the standard t density at 0, halved.
            y[i] = getT().pdf((x[i]-mu)/sigma)/sigma;
        }
        return y;
    }
    @Override
    public double[] cdf(double x[]){
        double[] p = new double[x.length];
        
        double mu = getDouble(PARAM_MU);
        double sigma = getDouble(PARAM_SIGMA);
        
        for(int i=0;i<x.length;i++) {
            p[i] = getT().cdf((x[i]-mu)/sigma);
        }
        return p;
    }
    @Override
    public double[] inv(double[] p){
        double mu = getDouble(PARAM_MU);
        double sigma = getDouble(PARAM_SIGMA);
        
        double[] x = new double[p.length];
        
        for(int i=0;i<p.length;i++){
            // The standard t quantile is mapped back by x = mu + sigma*t.
            x[i] = getT().inv(p[i])*sigma+mu;
        }
        
        return x;
    }
    @Override
    public double mean(){
        double nu = getDouble(PARAM_NU);
        // The mean exists only for nu > 1; otherwise NaN is returned.
        if(nu > 1){
            return getDouble(PARAM_MU);
        }
        return Double.NaN;
    }
    @Override
    public double var(){
        double nu = getDouble(PARAM_NU);
        if(nu > 2){
            // For example, sigma = 2 and nu = 4 give 4*4/2 = 8. nu of 2 or below is reported as
            // infinite.
            return Math.pow(getDouble(PARAM_SIGMA),2)*nu/(nu-2d);
        }
        return Double.POSITIVE_INFINITY;
    }
    
    @Override
    public double[] mle(double[] x) throws SolverException{
        // Kurtosis is floored at 4, so k - 3 is at least 1 and the starting nu stays finite and
        // positive.
        double k = Math.max(Descriptive.kurt(x),4);
        // The starting nu comes from inverting kurtosis 3 + 6/(nu - 4), which gives nu = 2(2k -
        // 3)/(k - 3); for example, k = 6 gives nu = 6. The location starts at the median and the
        // scale at a multiple of the MAD.
        double[] start = new double[]{Descriptive.median(x),1.253*Descriptive.mad(x),2*(2*k-3)/(k-3)};
        Fminsearch search = new Fminsearch(new tls_nloglf(x),start);
        search.setMaxFunEvals(400);
        search.setMaxIter(200);
        search.setTolFun(1e-6);
        search.setTolX(1e-6);
        // Any solver status other than 1 is treated as failure and reported with the solver's
        // message.
        if(search.solve() != 1){
            throw new SolverException("Tls","Maximum Likelihood",search.getMessage());
        }
        // The result is ordered mu, sigma, nu, like the start vector.
        return search.getX();
    }
    /**
     * Negative log-likelihood of the sample, as a function of [mu, sigma, nu], minimised by
     * Fminsearch.
     */
    private static class tls_nloglf extends AbstractFun{
        double tolBnd = 1e-6;
        double[] x;
        
        public tls_nloglf(double[] x) {
            this.x = x;
        }
        @Override
        public double feval(double[] params){
            
            double mu = params[0];
            double sigma = params[1];
            double nu = params[2];
            
            // Points with sigma or nu below 1e-6 get infinite cost, which keeps the minimiser in
            // the valid region without bounds.
            if(sigma < tolBnd || nu < tolBnd){
                return Double.POSITIVE_INFINITY;
            }
            
            double sumL = 0;
            for(int i=0;i<x.length;i++){
                double t = (x[i]-mu)/sigma;
                
                // The term -(nu+1)/2*log(nu + t^2) + nu/2*log(nu) equals the usual -(nu+1)/2*log(1
                // + t^2/nu) - log(nu)/2.
                double w = nu + t*t;
                double logw = Math.log(w);
		
		sumL += -0.5*(nu+1)*logw + DistUtil.lgammafn( .5*(nu+1) ) - DistUtil.lgammafn( .5*nu ) 
                        + 0.5*nu*Math.log(nu) - Math.log(sigma) - .5*Math.log(Math.PI);
            }
            // The sum is negated, so minimising the cost maximises the likelihood.
            return -sumL;
        }
    }
    @Override
    public double[] mom(double[] x) throws SolverException{
        double mean = Descriptive.mean(x);
        double var = Descriptive.var(x);

        // The fit starts at the sample mean with nu = 3; the bounds leave mu free and keep sigma
        // and nu at zero or above.
        return MoM.fit(
                this, 
                x, 
                new double[]{mean,Math.sqrt(Math.sqrt(var/3.0)),3.0},
                new double[]{Double.NEGATIVE_INFINITY,0.0,0.0}
                );
    }
    /**
     * Registers the key "tls"; sigma and nu are bounded by 0 < x, and mu is unbounded.
     */
    public static class TlsMetadata extends FunctionDistributionMetadata{
        public static final String KEY = "tls";
        public TlsMetadata(){
            super(KEY,new String[]{"tlocationscale"},
                         "t location-scale","T location-scale",
                         new FunctionParameterMetadata("mu","Location",new Double(DEFAULT_MU),"Location"),
                         new FunctionParameterMetadata("sigma","Scale", new Double(DEFAULT_SIGMA),"Scale",new BoundaryConditions("0<x")),
                         new FunctionParameterMetadata("nu","Shape", new Double(DEFAULT_NU),"Shape",new BoundaryConditions("0<x"))
                );
            setInformation("<p>T location-scale<br>");
        }
        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }
}
