/*
 * Models a normal distribution with parameters mu and sigma, cut to the interval [a, b] and
 * rescaled so its mass there is one. Each method reads the four parameters and standardizes the
 * bounds to A=(a-mu)/sigma and B=(b-mu)/sigma. It then evaluates a shared, lazily built Norm
 * object at standardized points. delta, the Norm mass between A and B, is the divisor that
 * rescales densities, probabilities and moments. Skewness and kurtosis are built from deltak, and
 * mle and mom pass the fitting to MLE and MoM with start values and limits taken from the sample.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class NormTrunc extends AbstractContinuousDistribution implements INormalDistribution{

    /**
     * Indices into the parameter array, in the order mu, sigma, a, b; the constructors, metadata
     * entries and fitting arrays all follow this order.
     */
    public static final int PARAM_MU = 0;
    public static final int PARAM_SIGMA = 1;
    public static final int PARAM_A = 2;
    public static final int PARAM_B = 3;

    private static final double DEFAULT_MU = 0.0;
    private static final double DEFAULT_SIGMA = 1.0;
    private static final double DEFAULT_A = -3.0;
    private static final double DEFAULT_B = 3.0;

    /**
     * Created on first use by getNorm and reused by every later call on this instance; the code
     * passes it only standardized arguments.
     */
    Norm norm;

    public NormTrunc(double mu, double sigma, double a, double b){
        super(new Object[]{mu,sigma,a,b});
    }

    public NormTrunc(){
        super();
    }

    /**
     * The array form needs at least four entries, in PARAM_ order; any extra entries are ignored.
     */
    public NormTrunc(double[] par){
        this(par[0],par[1],par[2],par[3]);
    }

    private Norm getNorm(){
        if(norm == null){
            norm = new Norm();
        }
        return norm;
    }


    /**
     * Registers the distribution under the key "normtrunc" with the alias "truncatednormal"; its
     * four parameter entries follow the PARAM_ order, and only sd has a bound, which requires it
     * to be positive.
     */
    public static class NormTruncMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "normtrunc";

        public NormTruncMetadata(){
            super(KEY,new String[]{"truncatednormal"},"Truncated normal","Specifies a truncated normal distribution with the entered mean and standard deviation.",
                    new FunctionParameterMetadata("mean",new String[]{"mu"},"Mean",new Double(DEFAULT_MU),"The mean value",true),
                    new FunctionParameterMetadata("sd",new String[]{"sigma"},"Std dev",new Double(DEFAULT_SIGMA),"The standard deviation",new BoundaryConditions("0<x"),true),
                    new FunctionParameterMetadata("a","Min",new Double(DEFAULT_A),"The minimum value"),
                    new FunctionParameterMetadata("b","Max",new Double(DEFAULT_B),"The maximum"));

            this.setInformation("<p>The normal distribution, also called the Gaussian distribution, is an important family of " +
                    "continuous probability distributions, applicable in many fields. Each member of the family may be " +
                    "defined by two parameters, location and scale: the mean (\"average\", <b>mu</b>) and variance (\"variability\", " +
                    "<b>sigma</b>^2), respectively. The standard normal distribution is the normal distribution with " +
                    "a mean of zero and a variance of one. Carl Friedrich Gauss became associated with this set of distributions " +
                    "when he analyzed astronomical data using them, and defined the equation of its probability density " +
                    "function. It is often called the bell curve because the graph of its probability density resembles a " +
                    "bell.</p>" +

                    "<p>The importance of the normal distribution as a model of quantitative phenomena in the natural " +
                    "and behavioral sciences is due to the central limit theorem. Many psychological measurements " +
                    "and physical phenomena (like noise) can be approximated well by the normal distribution. While " +
                    "the mechanisms underlying these phenomena are often unknown, the use of the normal model can " +
                    "be theoretically justified by assuming that many small, independent effects are additively contributing " +
                    "to each observation.</p>" +


                    "<p>The normal distribution also arises in many areas of statistics. For example, the sampling " +
                    "distribution of the sample mean is approximately normal, even if the distribution of the " +
                    "population from which the sample is taken is not normal. In addition, the normal distribution " +
                    "maximizes information entropy among all distributions with known mean and variance, which " +
                    "makes it the natural choice of underlying distribution for data summarized in terms of sample " +
                    "mean and variance. The normal distribution is the most widely used family of distributions " +
                    "in statistics and many statistical tests are based on the assumption of normality. In " +
                    "probability theory, normal distributions arise as the limiting distributions of several continuous " +
                    "and discrete families of distributions.</p>" +

                    "<p>The probability density function of the normal distribution is</p>" +
                    "<p><tt>f(x,mu,sigma) = exp(-0.5*((x-mu)/sigma)^2)/(sqrt(2*pi)*sigma)</tt></p>" +
                    "<p>support [-Inf &lt;= x &lt;= Inf]</p>" +
                    "<br>"

            );




        }

        public void test(Object... mu) throws IllegalArgumentException {
            super.test(mu);
        }
    }

    private static final FunctionDistributionMetadata metadata = new NormTruncMetadata();

    public FunctionDistributionMetadata getMetadata(){
        return metadata;
    }

    /**
     * The density is phi((x-mu)/sigma)/(sigma*delta) inside [a, b], both ends included, and zero
     * outside. Example: mu=2, sigma=0.5, a=1, b=4 give A=-2 and B=4, so x=2.5 is evaluated at the
     * standardized value 1 and divided by 0.5*delta.
     */
    public double[] pdf(double[] x){
        double[] y = new double[x.length];
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);

        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        // delta is the mass the untruncated normal puts on [a, b]; dividing by it makes the
        // truncated density integrate to one.
        double delta = getNorm().cdf(B) - getNorm().cdf(A);

        for(int i=0; i<y.length; i++){
            if((x[i] <= b) && (x[i] >= a)){
                y[i] =  1.0/(sigma*delta) * getNorm().pdf((x[i]-mu)/sigma);
            }else{
                y[i] = 0;
            }
        }
        return y;
    }

    /**
     * The probability is Phi(z) minus Phi(A), divided by delta, so it is exactly 0 at x=a and 1 at
     * x=b; points left of a give 0 and points right of b give 1.
     */
    public double[] cdf(double[] x){
        double[] p = new double[x.length];
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);

        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        double cdfA = getNorm().cdf(A);

        double delta = getNorm().cdf(B) - cdfA;

        for(int i=0; i<p.length; i++){
            if(x[i] < a){
                p[i] = 0;
            }else if(x[i] > b){
                p[i] = 1.0;
            }else{
                p[i] = 1.0/delta * (getNorm().cdf((x[i]-mu)/sigma) - cdfA);
            }
        }
        return p;
    }

    /**
     * Inverts cdf by mapping p linearly onto [Phi(A), Phi(B)], inverting Norm there and undoing
     * the standardization, so p=0 lands on a and p=1 on b. A probability outside [0, 1] gives NaN
     * rather than an exception.
     */
    public double[] inv(double[] p){
        double[] r = new double[p.length];
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);

        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        double cdfA = getNorm().cdf(A);

        double delta = getNorm().cdf(B) - cdfA;

        for(int i=0; i<r.length; i++){
            if((p[i] <= 1) && (p[i] >= 0)){
                r[i] = getNorm().inv(p[i]*delta+cdfA)*sigma+mu;
            }else{
                r[i] = Double.NaN;
            }
        }

        return r;
    }

    /**
     * Closed form mu + sigma*(phi(A)-phi(B))/delta. When the bounds are symmetric about mu the
     * density terms cancel and the mean is mu; cutting more off the lower side pushes it above mu.
     */
    public double mean(){
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);

        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        double delta = getNorm().cdf(B) - getNorm().cdf(A);

        return mu+(getNorm().pdf(A) - getNorm().pdf(B))/delta*sigma;
    }

    /**
     * sigma^2 times the bracket 1 + (A*phi(A) - B*phi(B))/delta - ((phi(A)-phi(B))/delta)^2, which
     * is evaluated in standardized units.
     */
    public double var(){
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);

        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        double delta = getNorm().cdf(B) - getNorm().cdf(A);

        return (1 + (A*getNorm().pdf(A)-B*getNorm().pdf(B))/delta - Math.pow((getNorm().pdf(A)-getNorm().pdf(B))/delta,2))*sigma*sigma;
    }

    /**
     * Returns (B^k*phi(B) - A^k*phi(A))/delta, the building block of the standardized moments.
     * Each call rereads the parameters and evaluates Norm again, so skew and kurt repeat that work
     * once per call.
     */
    private double deltak(int k){
        double mu = this.getDouble(PARAM_MU);
        double sigma = this.getDouble(PARAM_SIGMA);
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);
        // normalize boundaries
        double A = (a-mu)/sigma;
        double B = (b-mu)/sigma;

        double delta = getNorm().cdf(B) - getNorm().cdf(A);

        return Math.pow(B,k) * getNorm().pdf(B)/delta-Math.pow(A,k)*getNorm().pdf(A)/delta;
    }

    public double skew(){
        // V equals var() divided by sigma^2, since 1 - deltak(1) - deltak(0)^2 expands to the same
        // bracket; V^1.5 is the cubed standard deviation in standardized units.
        double V = 1-deltak(1)-Math.pow(deltak(0),2);
        return -1/Math.pow(V,1.5)*(2*Math.pow(deltak(0),3)+(3*deltak(1)-1)*deltak(0)+deltak(2));
    }

    public double kurt(){
        // Divided by V squared, so sigma cancels and the result depends only on A and B.
        double V = 1-deltak(1)-Math.pow(deltak(0),2);
        return 1/Math.pow(V,2)*(-3*Math.pow(deltak(0),4)-2*Math.pow(deltak(0),2)*(3*deltak(1)+1)-4*deltak(2)*deltak(0)-3*deltak(1)-deltak(3)+3);
    }

    /**
     * The density peaks at mu when mu lies in [a, b]; otherwise it peaks at the bound nearest mu,
     * e.g. mu=5 with [1, 4] gives 4.
     */
    public double mode(){
        double a = this.getDouble(PARAM_A);
        double b = this.getDouble(PARAM_B);
        double mu = this.getDouble(PARAM_MU);

        if(mu<a){
            return a;
        }else if(mu>b){
            return b;
        }else{
            return mu;
        }


    }

    public double max(){
        double b = this.getDouble(PARAM_B);
        return b;
    }

    public double min(){
        double a = this.getDouble(PARAM_A);
        return a;
    }

    /**
     * Starts from the sample mean and standard deviation, with bounds one unit outside the sample
     * range. The two limit arrays hold the lower and then the upper value of each parameter, and
     * infinities mean no limit. Here sigma stays at or above zero, a at or below the sample
     * minimum and b at or above the sample maximum, so every observation lies where the density is
     * nonzero.
     */
    public double[] mle(double[] x) throws SolverException{
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);

        return MLE.fit(this,x,new double[]{Descriptive.mean(x),Descriptive.std(x),min-1,max+1},
        		new double[]{Double.NEGATIVE_INFINITY,0,Double.NEGATIVE_INFINITY,max},
        		new double[]{Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,min,Double.POSITIVE_INFINITY});
    }

    /**
     * Uses the same start point as mle and passes it to the moment-matching fitter with its own
     * limit arrays, laid out lower then upper.
     */
    public double[] mom(double[] x) throws SolverException{
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);

        return MoM.fit(this,x,new double[]{Descriptive.mean(x),Descriptive.std(x),min-1,max+1},
        		new double[]{Double.NEGATIVE_INFINITY,0,Double.NEGATIVE_INFINITY,min},
        		new double[]{Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,max,Double.POSITIVE_INFINITY});
    }    
    
    /**
     * Returns the parent normal's parameters, not the truncated mean and spread, which come from
     * mean() and var().
     */
    public double[] getMuSigma(){
    	double mu = this.getDouble(PARAM_MU);
    	double sigma = this.getDouble(PARAM_SIGMA);
    	return new double[]{mu,sigma};
    }

    /**
     * Besides the base check, requires sigma > 0 and a < b, which make both sigma and delta
     * positive; every formula here divides by them.
     */
    public boolean isValidPars(double[] x){
        return super.isValidPars(x) && (0.0 < x[PARAM_SIGMA]) && (x[PARAM_A] < x[PARAM_B]);
    }

    /**
     * Fits four sample points by maximum likelihood and prints only the first two fitted values,
     * mu and sigma.
     */
    public static void main(String[] args) throws SolverException {
        double[] par = new NormTrunc().mle(new double[]{0.1,0.3,0.6,0.7});
        System.out.println(" ["+par[0]+","+par[1]+"]");
    }

}
