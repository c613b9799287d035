/*
 * Trapezoidal distribution on [a, d] with a <= b <= c <= d. The density rises linearly on [a, b],
 * stays at height u = 2/(d+c-b-a) on [b, c], and falls linearly on [c, d]. cdf integrates each
 * piece, and inv inverts the matching piece. Mean and variance are closed forms. Both fits bound
 * the parameters by the sample extremes, and isValidPars and the metadata test enforce the
 * ordering.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Trapezoidal distribution. f(x,a,b,c,d)
 */
public class Tra extends AbstractContinuousDistribution{
    
    /**
     * Positions of a, b, c and d in the parameter array.
     */
    private static final int PARAM_A = 0;
    private static final int PARAM_B = 1;
    private static final int PARAM_C = 2;
    private static final int PARAM_D = 3;
    /**
     * The defaults 0, 2, 6 and 10 give a plateau height u = 2/14 = 1/7.
     */
    private static final double DEFAULT_A = 0;
    private static final double DEFAULT_B = 2;
    private static final double DEFAULT_C = 6;
    private static final double DEFAULT_D = 10;
    
    private static final FunctionDistributionMetadata metadata = new TraMetadata();
    /**
     * Default trapezoidal distribution.
     */
    public Tra(){
    }
    /**
     * Trapezoidal distribution with parameters.
     */
    public Tra(double a, double b, double c, double d){
        super(a, b, c, d);
    }
    public Tra(double[] par){
        this(par[0],par[1],par[2],par[3]);
    }
    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }
    @Override
    public double[] pdf(double[] x){
        final double a = getDouble(PARAM_A);
        final double b = getDouble(PARAM_B);
        final double c = getDouble(PARAM_C);
        final double d = getDouble(PARAM_D);
        double[] y = new double[x.length];
        for(int i=0;i<y.length;i++){
            // u makes the total area one: u(b-a)/2 + u(c-b) + u(d-c)/2 = u(d+c-b-a)/2 = 1.
            double u = 2/(d+c-b-a);
            if (x[i] < a){
                y[i] = 0;
            }else if (x[i] < b){
                y[i] = u*(x[i]-a)/(b-a);
            }else if (x[i] < c){
                y[i] = u;
            }else if (x[i] < d){
                y[i] = u*(d-x[i])/(d-c);
            }else{
                y[i] = 0;
            }
        }
        return y;
    }
    @Override
    public double[] cdf(double[] x){
        double[] p = new double[x.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);
        for(int i=0; i<p.length; i++){
            // Here u is half the plateau height, 1/(d+c-b-a).
            double u = 1/(d+c-b-a);
            if(x[i] < a){
                p[i] = 0;
            }else if(x[i] < b){
                // Area under the rising ramp; with the defaults, x = 1 gives 2*0.25/14, about
                // 0.036, and x = b gives 2/14.
                p[i] = u*(b-a)*Math.pow((x[i]-a)/(b-a),2);
            }else if(x[i] < c){
                // With the defaults, x = 4 gives (2 + 4)/14 = 6/14, and x = c gives 10/14, which
                // joins the next piece.
                p[i] = u*(b-a+2*(x[i]-b));
            }else if(x[i] < d){
                // One minus the area of the falling ramp beyond x; with the defaults, x = c gives
                // 1 - 4/14 = 10/14.
                p[i] = 1 - u*(d-c)*Math.pow((d-x[i])/(d-c),2);
            }else{
                p[i] = 1;
            }
        }
        return p;
    }
    @Override
    public double[] inv(double[] p){
        double[] r = new double[p.length];
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);
        for(int i=0; i<p.length; i++){
            // Interior probabilities are inverted piece by piece; 0 and 1 map to the ends;
            // anything else gives NaN.
            if(p[i] < 1 && p[i] > 0){
                // Inverse of the rising ramp, accepted only if it lands below b; with the
                // defaults, p = 0.1 gives 2*sqrt(0.7), about 1.67.
                if(b > Math.sqrt(p[i]*(d+c-b-a)/(b-a))*(b-a)+a){
                    r[i] = Math.sqrt(p[i]*(d+c-b-a)/(b-a))*(b-a)+a;
                }else if(c > (p[i]*(d+c-b-a)-(b-a))/2+b){
                    r[i] = (p[i]*(d+c-b-a)-(b-a))/2+b;
                }else{
                    // Inverse of the falling ramp, d - (d-c)*sqrt((1-p)(d+c-b-a)/(d-c)); with the
                    // defaults, p = 0.9 gives about 7.63.
                    r[i] = -(Math.sqrt((1-p[i])*(d+c-b-a)/(d-c))*(d-c)-d);
                }
            }else if(p[i] == 0){
                r[i] = a;
            }else if(p[i] == 1){
                r[i] = d;
            }else{
                r[i] = Double.NaN;
            }
        }
        return r;
    }
    @Override
    public double max(){
        double d = getDouble(PARAM_D);
        return d;
    }
    @Override
    public double min(){
        double a = getDouble(PARAM_A);
        return a;
    }
    @Override
    public double mean(){
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);
        // With the defaults, this gives (8 + 96 + 88)/42, about 4.57.
        return ((b-a)*(a+2*b)-3*(Math.pow(b,2)-Math.pow(c,2))+(d-c)*(2*c+d))/(3*(d+c-b-a));
    }
    @Override
    public double var(){
        double a = getDouble(PARAM_A);
        double b = getDouble(PARAM_B);
        double c = getDouble(PARAM_C);
        double d = getDouble(PARAM_D);
        // tmp is twice the reciprocal of the plateau height and scales each piece's share of the
        // second moment.
        double tmp = d+c-b-a;
        // second raw moment minus the squared mean
        return  (b-a)/tmp*(1/6d*Math.pow(a+b,2)+1/3d*Math.pow(b,2))+
                           1/tmp*(2/3d*(Math.pow(c,3)-Math.pow(b,3)))+
                           (d-c)/tmp*(1/3d*Math.pow(c,2)+1/6d*Math.pow(c+d,2))
                           - Math.pow(mean(),2);
    }
    @Override
    public double[] mle(double[] x) throws SolverException{
        // The start puts b and c at the sample extremes, with a and d one unit outside; for data
        // spanning 1 to 5, that is [0, 1, 5, 6].
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        double[] start = new double[]{min-1,min,max,max+1};
        // The bounds keep a <= min and d >= max, so every sample lies in the support and has
        // positive density.
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min,max};
        double[] ub = new double[]{min,max,max,Double.POSITIVE_INFINITY};
        return MLE.fit(this,x, start, lb, ub);
    }
    @Override
    public double[] mom(double[] x) throws SolverException{
        double min = Descriptive.min(x);
        double max = Descriptive.max(x);
        double[] start = new double[]{min-1,min,max,max+1};
        // The moment fit's bounds are looser: d only needs to reach the sample minimum and a only
        // stay below the maximum.
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min,min};
        double[] ub = new double[]{max,max,max,Double.POSITIVE_INFINITY};
        return MoM.fit(this,x, start, lb, ub);
    }
    @Override
    public boolean isValidPars(double[] x){
        // Strict a < d, together with the ordering, makes d+c-b-a at least d - a > 0, so u is
        // never divided by zero.
        return super.isValidPars(x) && x[0] < x[3] && x[0] <= x[1] && x[1] <= x[2] && x[2] <= x[3];
    }
    public static class TraMetadata extends FunctionDistributionMetadata{
        public static final String KEY = "tra";
        public TraMetadata(){
            super(KEY, new String[]{"trapezoidal","trap"},"Trapezoidal","Specifies a Trapezoidal distribution.",
                    new FunctionParameterMetadata("a","First",new Double(DEFAULT_A),"The first parameter"),
                    new FunctionParameterMetadata("b","Second",new Double(DEFAULT_B),"The second parameter"),
                    new FunctionParameterMetadata("c","Third", new Double(DEFAULT_C),"The third parameter"),
                    new FunctionParameterMetadata("d","Fourth",new Double(DEFAULT_D),"The fourth parameter")
            );
            setInformation("<p>Trapezoidal distributions may be appropriate for modeling processes that can be represented by the following three stages:</p>" +
                           "<ol><li>a growth stage</li>" +
                           "<li>a period of relative stability stage</li>" +
                           "<li>a decay stage</li></ol>" +
                           "<p>The trapezoidal model is probably the simplest model of this type (i.e., the growth and decline stages are linear and the stability stage is constant). The generalized trapezoidal distribution allows more flexibility in modeling these stages.</p>" +
                           "<p>The uniform (no growth or decay stages) and triangular (no stable stage) distributions are special cases of the trapezoidal distribution.</p>"+
                           "<p><tt>f(x,a,b,c,d) = <br>"+
                           "&nbsp;&nbsp;u(x-a)/(b-a), for a&lt;=x&lt;b<br>"+
                           "&nbsp;&nbsp;u, for b&lt;=x&lt;c<br>"+
                           "&nbsp;&nbsp;u(d-x)/(d-c), for c&lt;=x&lt;d<br>"+
                           "&nbsp;&nbsp;0 otherwise<br>"+
                           "where<br>"+
                           "&nbsp;&nbsp;u=2/(d+c-b-a).</tt></p>"
                           +"<p>support [a &lt;= x &lt;= d]</p><br>"
            );
        }
        @Override
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            // The values are cast to Double in the order a, b, c, d; each check mirrors one
            // ordering in isValidPars.
            if((Double)parameterValues[1] < (Double)parameterValues[0]){
                 throw new IllegalArgumentException("A cannot be larger than B");
            }
            if((Double)parameterValues[2] < (Double)parameterValues[1]){
                throw new IllegalArgumentException("B cannot be larger than C");
            }
            if((Double)parameterValues[3] < (Double)parameterValues[2]){
                throw new IllegalArgumentException("C cannot be larger than D");
            }
            // Equal ends are rejected so that the support has positive width.
            if((Double)parameterValues[3] <= (Double)parameterValues[0]){
                throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
            }
        }
    }
}
