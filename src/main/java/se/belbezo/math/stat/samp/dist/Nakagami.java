/*
 * Implements the Nakagami distribution with parameters m and w on x >= 0. The square of a Nakagami
 * value is gamma distributed with shape m and scale w/m, and most methods rely on that. The CDF
 * evaluates an incomplete gamma, and the quantile takes the square root of a cached gamma
 * quantile. mle and mom square the data, fit a gamma, and map the result back to m and w.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Nakagami extends AbstractContinuousDistribution {

    private final static int PARAM_M = 0;

    private final static int PARAM_W = 1;

    private final static double DEFAULT_M = 1.0;

    private final static double DEFAULT_W = 1.0;

    /**
     * Cached gamma law of the squared variable, created lazily by getGam and re-parameterised by
     * setPar; inv reads the current m and w only through it.
     */
    Gam gam;

    private static final FunctionDistributionMetadata metadata=new NakagamiMetadata();

    public Nakagami(double m,double w){
        super(new Object[]{m,w});
    }

    public Nakagami(){
    }

    public Nakagami(double[]par){
        this(par[PARAM_M],par[PARAM_W]);
    }

    /**
     * Built with default values on first use, so inv answers with those defaults until setPar has
     * seen both m and w.
     */
    private Gam getGam(){
        if(gam==null){
            gam=new Gam(DEFAULT_M,DEFAULT_W);
        }
        return gam;
    }

    /**
     * Once both parameters are present, pushes m and w/m into the cached gamma, so m=2, w=1 gives
     * 2 and 0.5. While either is null, the gamma is left unchanged.
     */
    public void setPar(Object par,int i) {
        super.setPar(par,i);
        Double m=getDouble(PARAM_M);
        Double w=getDouble(PARAM_W);
        if(m!=null && w!=null){
            getGam().setPars(new Object[]{m,w/m});
        }
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    public double[] pdf(double[] x) {
        double[] y=new double[x.length];
        double m=getDouble(PARAM_M);
        double w=getDouble(PARAM_W);
        for (int i = 0; i < y.length; i++) {
            if( x[i]>0  ){
                // For m=1, w=1 and x=1 this gives 2*exp(-1), about 0.736.
                y[i]=((2*Math.pow(m,m))/(DistUtil.gamma_cody(m)*Math.pow(w, m)))*Math.pow(x[i],(2*m-1))*Math.exp(-m/w*Math.pow(x[i], 2));
            }else{
                y[i]=0;
            }
        }
        return y;
    }

    public double[] cdf(double[] x) {
        double[] p=new double[x.length];
        double m=getDouble(PARAM_M);
        double w=getDouble(PARAM_W);
        for (int i = 0; i < p.length; i++) {
            if( x[i]==Double.POSITIVE_INFINITY )
                p[i]=1;
            else if( x[i]>0 )
                p[i]= DistUtil.gammainc(m/w*Math.pow(x[i],2),m,1);
            else
                p[i]=0;
        }
        return p;
    }

    public double[] inv(double[] p) {
        double[] r=new double[p.length];
        for (int i = 0; i < p.length; i++) {
            if( p[i]<1 && p[i]>0 ){
                // Square root of the gamma quantile, because X is the root of the gamma variable.
                r[i]=Math.sqrt(getGam().inv(p[i]));
            }else if( p[i]==0 ){
                r[i]=0;
            }else if( p[i]==1 ){
                r[i]=Double.POSITIVE_INFINITY;
            }else{
                r[i]= Double.NaN;
            }
        }
        return r;
    }

    public double min() {
        return 0;
    }

    public double mean() {
        double m=getDouble(PARAM_M);
        double w=getDouble(PARAM_W);
        // For m=1, w=1 this reduces to Gamma(1.5), about 0.886.
        return DistUtil.gamma_cody(m+0.5)/DistUtil.gamma_cody(m)*Math.pow(w/m, 0.5);
    }

    public double var() {
        double m=getDouble(PARAM_M);
        double w=getDouble(PARAM_W);
        return w*(1-1/m*Math.pow(DistUtil.gamma_cody(m+0.5)/DistUtil.gamma_cody(m),2));
    }

    public double mode() {
        double m=getDouble(PARAM_M);
        double w=getDouble(PARAM_W);
        // Equal to sqrt((2m-1)w/(2m)), about 0.707 for m=1, w=1; for m below 0.5 the root is of a
        // negative number and gives NaN.
        return Math.sqrt(2)/2*Math.pow((2*m-1)*w/m,0.5);
    }

    /**
     * Moment fit from raw moments: w is the mean of x^2 and m is w^2 over the variance of x^2.
     * Data {1,3} give w=5 and a mean of x^4 of 41, so m=25/16. Constant data give m infinite.
     */
    public double[] fit(double[] x) {
        double w=0;
        double m=0;

        for (int i = 0; i < x.length; i++) {
            w+=Math.pow(x[i],2);
            m+=Math.pow(x[i],4);
        }

        w/=x.length;
        m/=x.length;
        m=Math.pow(w,2)/(m-Math.pow(w,2));

        return new double[]{m,w};

    }

    /**
     * Fits the parameters by maximum likelihood on the squared data, which is gamma distributed.
     *
     * @throws SolverException if there were problems fitting the data
     */
    public double[] mle(double[] x) throws SolverException {
        int n=x.length;
        if( Descriptive.min(x)<0 )
            throw new SolverException("Nakagami", "Maximum Likelihood", "Non-positive data cannot be fitted.");
        // Cloned so that squaring leaves the caller's array untouched.
        x=x.clone();
        for (int i = 0; i < n; i++) {
            x[i]*=x[i];
        }
        double[] phat = new Gam().mle(x);
        // Multiplies the second gamma estimate by the first, m, to recover w; 2 and 0.5 give w=1.
        phat[1]=phat[0]*phat[1];
        return phat;
    }

    /**
     * Fits the parameters by the method of moments on the squared data, which is gamma distributed.
     *
     * @throws SolverException if there were problems fitting the data
     */
    public double[] mom(double[] x) throws SolverException {
        int n=x.length;
        if( Descriptive.min(x)<0 )
            throw new SolverException("Nakagami", "Method of Moments", "Non-positive data cannot be fitted.");
        x=x.clone();
        for (int i = 0; i < n; i++) {
            x[i]*=x[i];
        }
        double[] phat = new Gam().mom(x);
        phat[1]=phat[0]*phat[1];
        return phat;
    }

    /**
     * Registers the key nakagami with default 1 for both parameters and bounds only w to be
     * positive.
     */
    public static class NakagamiMetadata extends FunctionDistributionMetadata {

        public static final String KEY="nakagami";

        public NakagamiMetadata(){
            super(KEY,null,"Nakagami",
                    "Specifies a nakagami distribution with location m and scale w.", 
                      new FunctionParameterMetadata("m","Location",1d, "Location parameter")
                    , new FunctionParameterMetadata("w","Scale",1d, "Scale parameter",
                                    new BoundaryConditions("0<x")
                                    )
                    );

            setInformation("<p>The Nakagami distribution or the Nakagami-m distribution is a probability distribution related to the gamma distribution. It has two parameters: a shape parameter <b>m</b> and a second parameter controlling spread, <b>w</b>.</p>" +
                    "<p>The probability density function is</p><p><tt>f(x,m,w) = 2/gamma(m)*(m/w)^m*x^(2*m-1)*exp(-m*x^2/w)</tt></p>"+
                    "<p>support [0 &lt;= x &lt;= Inf]</p><br>"                                         );
        }

        public void test(Object ... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
        }
    }

    public static void main(String[] args) throws SolverException {
        double[] par=new Nakagami().mle(new double[]{0.1,0.3,0.6,0.7});
        System.out.println(" ["+par[0]+","+par[1]+"]" );
    }

}
