/*
 * Piecewise-constant density over [min, max] built from a vector of relative bin weights p spread
 * over equal-width bins. update turns p, min and max into three parallel arrays: grid points x,
 * densities pScaled and cumulative probabilities pCumSum. setPar reruns update after each
 * parameter change, so pdf, cdf, inv and mean read arrays built from the latest parameters. pdf
 * and cdf look values up on that grid through EcoMath, inv interpolates in the opposite direction,
 * and mean sums bin midpoints weighted by bin mass.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.EcoMath;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Histogrm extends AbstractContinuousDistribution {

    /**
     * Public positions of p, min and max in the parameter array.
     */
    public final static int PARAM_P = 0;
    public final static int PARAM_A = 1;
    public final static int PARAM_B = 2;
    private final static double[] DEFAULT_P = new double[]{};
    private final static double DEFAULT_A = -2.5;
    private final static double DEFAULT_B = 2.5;

    /**
     * Grid of length p.length+2: x[0] = min-1, then the bin edges from min to max in x[1] through
     * x[p.length+1].
     */
    private double[] x;
    /**
     * Density for each grid slot; slots 1 through n hold the bin densities, and the two end slots
     * stay 0.
     */
    private double[] pScaled;
    /**
     * Cumulative probability at each grid point: 0 up to min and 1 at max.
     */
    private double[] pCumSum;    
    
    private final static FunctionDistributionMetadata metadata = new HistogrmMetadata();

    public static class HistogrmMetadata extends FunctionDistributionMetadata {
        public static final String KEY="histogrm";

        public HistogrmMetadata(){
        	super(
        			KEY,
        			new String[]{"histogrm"},
        			"Histogrm",
        			"Specifies a Histogrm probability distribution with the entered minimum and maximum values.",
                    new FunctionParameterMetadata("p", "Probabilities", new double[]{}, "P"),                    
                    new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_A), "The minimum value", true),
                    new FunctionParameterMetadata("max", "Max", new Double(DEFAULT_B), "The maximum value", true)
        	);
            setInformation(
        	      "<p>The support is defined by the two parameters, a and b, which are its " +
        	      "minimum and maximum values.</p>" +
        	      "<p>support [a &lt;= x &lt;= b]</p><br>"        	      
        	);
        }

        /**
         * Validate values, throws IllegalArgumentException if something fails
         *
         * @param parameterValues array of parameters values
         * @throws java.lang.IllegalArgumentException
         *          in case of errors
         */
        public void test(Object... parameterValues) throws IllegalArgumentException{
            super.test(parameterValues);
            // Requires max to be strictly above min; both entries must be Double objects for the
            // casts to succeed.
            if( ((double)(Double) parameterValues[2]) <= ((double) (Double) parameterValues[1]) ){
                throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
            }
        }
    }

    public Histogrm(double[] p, double a, double b){
        super(new Object[]{p, a, b});
    }

    public Histogrm(){
        super();
    }

    public Histogrm( Object[] par ){
        // Expects a double[] followed by two Double values.
        this( (double[]) par[0], (double) (Double) par[1], (double) (Double) par[2]);
    }

    @Override
    public void setPar( Object par, int i ) {
        super.setPar( par, i );
        // Rebuilding after every change keeps x, pScaled and pCumSum consistent with the
        // parameters.
        update();
    }    

    @Override
    public FunctionDistributionMetadata getMetadata(){
        return metadata;
    }



    @Override
    public double[] pdf(double[] x){

        // Step lookup of pScaled on the grid this.x through EcoMath.useInputBelow; the argument x
        // holds the query points.
        return EcoMath.useInputBelow( this.x, pScaled, x );
    }

    @Override
    public double[] cdf(double[] x){
        // Interpolates the cumulative values over the grid.
        return EcoMath.interpolationUseEndValues(this.x,pCumSum,x);
    }


    @Override
    public double[] inv(double[] p) {
        double[] r = new double[p.length];
        for(int i=0;i<r.length;i++) {
            if(p[i] <= 1d && p[i]>= 0d) {
                // For p in [0,1] the roles of grid and cumulative values are swapped; other values
                // and NaN give NaN.
                r[i] = EcoMath.interpolationUseEndValues( pCumSum, x, p[i] );
            }else {
                r[i] = Double.NaN;
            }
        }
        return r;
    }

    @Override
    public double max(){
        double b = getDouble( PARAM_B );
        return b;
    }

    @Override
    public double min(){
        double a = getDouble( PARAM_A );
        return a;
    }

    /**
     * Mean as the sum of bin midpoints weighted by the bin probabilities.
     */
    public double mean() {
        double[] x=this.x;
        double mean=0;
        for(int i=1; i<x.length-1; i++) {
            // Bin i runs from x[i] to x[i+1], and its term is midpoint times density times width.
            // With p={1,1}, min 0 and max 2 this gives 0.5·0.5·1 + 1.5·0.5·1 = 1.0.
            mean += (x[i+1]+x[i])/2*pScaled[i]*(x[i+1]-x[i]);
        }
        return mean;
    }

    public static void main(String args[]) {
        // Ten symmetric weights over [-2.5, 2.5]; each output line prints the computed value next
        // to a reference value in parentheses.
        Histogrm foo = new Histogrm(
                new double[]{
                        0.023 ,
                        0.044 ,
                        0.092 ,
                        0.150 ,
                        0.191 ,
                        0.191 ,
                        0.150 ,
                        0.092 ,
                        0.044 ,
                        0.023 },-2.5,2.5
        );
        System.out.println(" mean="+foo.mean());
        System.out.println("pdf(matlab/@Risk): x=-1.693 ("+foo.pdf(-1.693)+",0.08?)");
        System.out.println("pdf(matlab/@Risk): x=0 ("+foo.pdf(0)+",0.38?)");
        System.out.println("pdf(matlab/@Risk): x=1.693 ("+foo.pdf(1.693)+",0.08?)");
        System.out.println("cdf(matlab/@Risk): x=-1.693 ("+foo.cdf(-1.693)+",0.05)");
        System.out.println("cdf(matlab/@Risk): x=0 ("+foo.cdf(0)+",0.5)");
        System.out.println("cdf(matlab/@Risk): x=1.693 ("+foo.cdf(1.693)+",0.95)");
        System.out.println("inv(matlab/@Risk): x=5% ("+foo.inv(0.05)+",-1.693)");
        System.out.println("inv(matlab/@Risk): x=50% ("+foo.inv(0.5)+",0)");
        System.out.println("inv(matlab/@Risk): x=95% ("+foo.inv(0.95)+",1.693)");
    }
    
    public void update() {
        double[] p=(double[]) getPar(PARAM_P);
        // Without weights nothing is rebuilt, and the arrays keep their previous contents, or
        // null.
        if(p==null) return;
        pScaled = new double[p.length+2];
        pCumSum = new double[p.length+2];
        x = new double[p.length+2];
        Double a= getDouble(PARAM_A);
        Double b=getDouble(PARAM_B);
        if (a!=null && b!=null){
            // floor(n+1)-1 equals n, so dt is the bin width (max-min)/n; n=2, min 0 and max 2 give
            // dt=1.
            double dt=(b-a)/(Math.floor(p.length+1)-1);

            // Fills x[1] through x[n+1] with min + dt·i, so the last of these lands on max.
            for(int i=0; i<x.length-1;i++) {
                x[i+1]=a+dt*i;
            }
            // x[0] is a point one unit below min, paired with zero density and zero cumulative
            // probability; x[n+1] is set to max exactly, so it does not depend on the rounding of
            // a+dt·n.
            x[0]=a-1;x[x.length-1]=b;
            // Sum probabilities and integrate.
            double integral=0;
            for (int i=0;i<p.length;i++) {
                // With equal widths the integral is dt times the sum of p; it is 2 in the p={1,1}
                // example.
                integral+=p[i]*(x[i+2]-x[i+1]);
            }

            for (int i=0;i<p.length;i++) {
                // Dividing by the integral makes the step density integrate to 1, so p only needs
                // to hold relative weights; the example gives 0.5 per bin.
                pScaled[i+1]=p[i]/integral;
            }

            // Cumulative distribution at the bin edges.
            for(int i=2; i<p.length+1; i++) {
                // Each edge adds one bin's mass to the value at the previous edge, and pCumSum[0]
                // and pCumSum[1] stay 0; the example yields [0, 0, 0.5, 1].
                pCumSum[i]=pScaled[i-1]*(x[i+1]-x[i])+pCumSum[i-1];
            }
            // The cdf at max is set to 1 directly rather than summed, so rounding in the sum
            // cannot leave the top value off 1.
            pCumSum[p.length+1]=1;
        }
    }
    
}
